/*
 * Lists the stored call history and dials an entry's alias on tap, with a long-press menu to dial,
 * erase one entry or clear the whole history. The rows come from CallHistoryListAdapter, which
 * rereads CallHistory.getEntries on each notifyDataSetChanged, so every change to the store here
 * is followed by that call to redraw. Dialing checks the SIP stack's line state under DATA_LOCK in
 * the same order as BusinessContactFragment.callNumber.
 */
package com.melvotra.wizin.base.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.call.CallActivity;

import java.util.LinkedList;

public class CallHistoryFragment extends Fragment {

	private static final String TAG="CallHistoryFragment";
    private CallHistoryListAdapter _adap;
    private SipStackWrapper _sipstack;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.history_layout, container,
				false);
        // The title is set here and the buttons layout is hidden below, so this screen shows the
        // history only, with no extra buttons.
        TextView histTitle=(TextView)view.findViewById(R.id.hist_title);
        histTitle.setText(R.string.callHistory);

        ListView list=(ListView)view.findViewById(R.id.history_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // The alias comes from the row's ViewHolder, where the
                                            // adapter stores the full alias, not the shortened one
                                            // shown for unknown callers.
                                            CallHistoryListAdapter.ViewHolder holder=(CallHistoryListAdapter.ViewHolder)view.getTag();
                                            CallHistoryFragment.this.dial(holder.alias);
                                        }
                                    }
        );
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        _sipstack=SipStackWrapper.getInstance();
        _adap = new CallHistoryListAdapter(getActivity());
        list.setAdapter(_adap);

        LinearLayout layout=(LinearLayout)view.findViewById(R.id.buttonslayout);
        layout.setVisibility(View.GONE);

		return view;
	}

    @Override
    public void onResume() {
        synchronized(SipStackWrapper.DATA_LOCK) {
            super.onResume();
            Log.v(TAG, "onResume()");
            // The adapter's notifyDataSetChanged reloads the list from CallHistory, so returning
            // to this screen shows calls logged meanwhile.
            _adap.notifyDataSetChanged();
        }
    }

	// # ACTIONS

    public void dial(String alias) {
        // Does nothing when detached. The checks and the resulting call or transfer all happen
        // while DATA_LOCK is held.
        final FragmentActivity activity=getActivity();
        if(activity==null) return;
        synchronized(SipStackWrapper.DATA_LOCK) {
            // An empty alias is refused with the cannot-call-anonymous text before any stack call.
            if(alias.length()==0) {
                Toast.makeText(activity, R.string.cant_call_anonymous, Toast.LENGTH_SHORT).show();
                return;
            }
            // A pending blind transfer takes priority: the alias becomes the transfer target
            // instead of a new call.
            if(_sipstack.getLineManager().getBXferCall()!=null) {
                _sipstack.unsetListener((MainActivity)activity);
                _sipstack.doBXfer(alias);
                Intent i=new Intent(activity,CallActivity.class);
                startActivity(i);
            } else if(_sipstack.getLineManager().getOutgoingCall()!=null) {
                Toast.makeText(activity, R.string.you_already_have_an_outgoing_ringing_call, Toast.LENGTH_SHORT).show();
            } else if(_sipstack.getLineManager().getIncomingCall()!=null) {
                Toast.makeText(activity, R.string.you_already_have_an_incoming_ringing_call, Toast.LENGTH_SHORT).show();
            } else if(_sipstack.isMaxCallReached()) {
                Toast.makeText(activity, R.string.sorry_license_call_limit_is_reached, Toast.LENGTH_SHORT).show();
            } else if(null!=_sipstack.makeCall(alias)) {
                _sipstack.unsetListener((MainActivity)activity);
                Intent i=new Intent(activity,CallActivity.class);
                startActivity(i);
            } else {
                // makeCall returned null: REGISTERING or below gets the cannot-call-in-this-state
                // text, and anything higher gets the stack error text.
                int status=_sipstack.getStatus();
                if(status<=SipStackWrapper.REGISTERING) {
                    Toast.makeText(activity, R.string.cant_call_in_this_state, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.sip_stack_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo e) {
        // Item ids are the array indexes 0, 1 and 2, which onContextItemSelected switches on.
        // Adding or reordering entries here must match the cases there.
        final String[] menus = new String[]{getString(R.string.dial), getString(R.string.erase_call), getString(R.string.clear_full_history)};
        for (int i = 0; i < menus.length; i++) {
            menu.add(1, i, i, menus[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes straight into CallHistory's list, which relies on the adapter
        // showing that same list in the same order.
        final LinkedList<CallHistory.Entry> entries = CallHistory.getEntries();
        final CallHistory.Entry entry = entries.get(info.position);
        AlertDialog d;
        switch (id) {
            case 0: //dial
                dial(entry.alias);
                break;

            case 1: //remove
                d = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.erase_call)
                        .setMessage(entry.display + "\n" + entry.time + "\n" + "\n" + getString(R.string.do_you_want_to_clear_this_vall_from_history) + " ?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The entry is removed from the list read when the menu item was
                                // chosen, then the adapter rereads the store.
                                CallHistory.delEntry(entries, entry);
                                _adap.notifyDataSetChanged();
                            }
                        }
                        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                d.show();
                break;

            case 2: //clear everything
                d = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.clear_full_history)
                        .setMessage(R.string.do_you_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // After cleanPref, the notify rereads CallHistory.getEntries to
                                // redraw.
                                CallHistory.cleanPref();
                                _adap.notifyDataSetChanged();
                            }
                        }
                        ).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

                // The message view only exists once the dialog is shown, so the text size is set
                // after show.
                d.show();
                TextView message=(TextView)d.findViewById(android.R.id.message);
                message.setTextSize(14);
                break;
        }
        // Every item is reported as handled, including ids outside 0 to 2.
        return true;
    }

}
