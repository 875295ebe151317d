/*
 * Shows a searchable, optionally paged business directory and lets the user call or message a
 * contact's number. refresh runs a lookup on the UI thread through BusinessContactGrabber, taking
 * the directory URL and password from SipStackWrapper under DATA_LOCK and the search text from the
 * edit box. The grabber then calls onPostLookup, which fills ContactListAdapter, sets the empty or
 * no-response placeholder and enables the paging buttons. Tapping a row opens a dialog of that
 * contact's numbers, and choosing one goes to callNumber, which either adds it to the outgoing
 * message or starts a call.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.contacts.BusinessContactGrabber;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.PagedPhoneBook;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.call.CallActivity;

import java.util.ArrayList;

public class BusinessContactFragment extends Fragment implements BusinessContactGrabber.Listener{

    private static final String TAG="BusinessContactFragment";
    private EditText _searchEditText=null;
    private LinearLayout _navLayout=null;
    private ImageButton _navPrevButton, _navNextButton;
    private ContactListAdapter _adap=null;
    private BusinessContactGrabber _grabber=null;
    private SipStackWrapper _sipstack=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.wcontacts_layout, container,false);

        ListView list=(ListView)view.findViewById(R.id.wcontacts_list);
        // Row clicks go to onListItemClick with the ListView and position, so it can read the
        // Contact from the adapter.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            BusinessContactFragment.this.onListItemClick((ListView) parent, position);
                                        }
                                    }
        );
        _searchEditText=(EditText)view.findViewById(R.id.wcontacts_search);
        // Every edit of the search text starts a new lookup through refresh, so the list follows
        // the pattern as it is typed.
        _searchEditText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }

            @Override
            public void beforeTextChanged(CharSequence s,int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s,int start, int before, int count) {
            }
        });

        _navLayout=(LinearLayout)view.findViewById(R.id.wcontacts_nav_layout);
        _navPrevButton=(ImageButton)view.findViewById(R.id.wcontacts_nav_prev);
        _navPrevButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Paging is ignored while the grabber reports empty.
                                                  // Otherwise the query moves one page back, and both
                                                  // arrows stay disabled until onPostLookup sets them
                                                  // from the new result.
                                                  if(!_grabber.isEmpty()) {
                                                      _grabber.preparePrevPageQuery();
                                                      _navPrevButton.setEnabled(false);
                                                      _navNextButton.setEnabled(false);
                                                      refresh();
                                                  }
                                              }
                                          }
        );
        _navNextButton=(ImageButton)view.findViewById(R.id.wcontacts_nav_next);
        _navNextButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Same as the previous-page handler, but moves the
                                                  // query one page forward.
                                                  if(!_grabber.isEmpty()) {
                                                      _grabber.prepareNextPageQuery();
                                                      _navPrevButton.setEnabled(false);
                                                      _navNextButton.setEnabled(false);
                                                      refresh();
                                                  }
                                              }
                                          }

        );

        ImageButton reload=(ImageButton)view.findViewById(R.id.wcontacts_nav_reload);
        reload.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Reload reruns refresh without preparing another page,
                                          // so it repeats the current page with the current search
                                          // text.
                                          if(!_grabber.isEmpty())
                                              refresh();
                                      }
                                  }
        );

        ImageButton btn=(ImageButton)view.findViewById(R.id.button_pcontacts_w);
        btn.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       ((MainActivity)getActivity()).getHomeTabFragment().gotoPContactsView();
                                   }
                               }
        );

        // The grabber must exist and have this fragment as its listener before onResume calls
        // refresh, because launchLookup and onPostLookup depend on both.
        _sipstack=SipStackWrapper.getInstance();
        _adap = new ContactListAdapter(getActivity());
        list.setAdapter(_adap);
        _grabber=new BusinessContactGrabber();
        _grabber.setListener(this);

        return view;
	}

    @Override
    public void onResume()
    {
        synchronized(SipStackWrapper.DATA_LOCK) {
            super.onResume();
            Log.v(TAG, "onResume");
            refresh();
        }
    }

    public void refresh()
    {
        Log.v(TAG, "refresh");
        // Returns without doing anything when the fragment is detached. The activity is fetched
        // again inside the Runnable because it may have detached by the time the UI thread runs
        // it.
        final Activity activity=getActivity();
        if(activity==null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity=getActivity();
                if(activity==null) return;
                // Before the lookup, the placeholder shows the loading text with the spinner
                // visible; onPostLookup later replaces both.
                TextView emptyText=(TextView)activity.findViewById(R.id.wcontacts_list_empty_text);
                emptyText.setText(R.string.loading);
                activity.findViewById(R.id.wcontacts_list_progress).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.wcontacts_list_empty).setVisibility(View.VISIBLE);
                String url;
                String directoryPwd;
                // URL and password are read in one locked block so both come from the same stack
                // state. For an https URL the stack builds its HTTPS context first, so the context
                // exists before the lookup starts.
                synchronized(SipStackWrapper.DATA_LOCK) {
                    url = _sipstack.getDirectoryURL();
                    directoryPwd = _sipstack.getDirectoryPwd();
                    if (url.startsWith("https://"))
                        _sipstack.buildHTTPSContext();
                }
                String pattern=_searchEditText.getText().toString();
                _grabber.launchLookup(url,directoryPwd,pattern);
            }
        });
    }

    @Override
    public void onPostLookup(PagedPhoneBook res)
    {
        final Activity activity=getActivity();
        if(activity==null) return;
        // A null result is treated as no answer from the directory: the list is cleared, the
        // spinner hidden and the noResponse text shown.
        if(res==null) {
            _adap.setEntries(new ArrayList<Contact>());
            TextView emptyText=(TextView)activity.findViewById(R.id.wcontacts_list_empty_text);
            emptyText.setText(R.string.noResponse);
            activity.findViewById(R.id.wcontacts_list_progress).setVisibility(View.GONE);
            activity.findViewById(R.id.wcontacts_list_empty).setVisibility(View.VISIBLE);
        } else {
            _adap.setEntries(res.contacts);
            // For a paged result the arrows are shown. Previous is enabled only when range() is
            // above zero, and next only when hasMenuItems is set; unpaged results hide the arrows.
            if(res.isPaged()) {
                _navLayout.setVisibility(View.VISIBLE);
                if(res.range()>0)
                    _navPrevButton.setEnabled(true);
                else
                    _navPrevButton.setEnabled(false);
                if(res.hasMenuItems)
                    _navNextButton.setEnabled(true);
                else
                    _navNextButton.setEnabled(false);
            } else {
                _navLayout.setVisibility(View.GONE);
            }

            // An empty page shows the noEntryFound text with the spinner hidden; otherwise the
            // whole placeholder is hidden.
            if(res.contacts.size()==0) {
                TextView emptyText=(TextView)activity.findViewById(R.id.wcontacts_list_empty_text);
                emptyText.setText(R.string.noEntryFound);
                activity.findViewById(R.id.wcontacts_list_progress).setVisibility(View.GONE);
                activity.findViewById(R.id.wcontacts_list_empty).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.wcontacts_list_empty).setVisibility(View.GONE);
            }
        }
        // setEntries only swaps the adapter's list, so this notify is what redraws the rows in
        // every branch.
        _adap.notifyDataSetChanged();
    }

    public void callNumber(String number)
    {
        final FragmentActivity activity=getActivity();
        if(activity==null) return;
        MainActivity ma=(MainActivity)activity;

        // In message mode the number becomes a destination of the outgoing message and the view
        // switches to messages. None of the call checks below run, so an empty number is accepted
        // here.
        if (ma.getCallMode() == MainActivity.CM_MESSAGE) {
            ma.getNewMessageOut().addDest(number);
            ((MainActivity) activity).getHomeTabFragment().gotoMessageView();
        } else {
            synchronized (SipStackWrapper.DATA_LOCK) {
                // Checks run in a fixed order under DATA_LOCK: an empty number is refused, a
                // pending blind transfer takes the number as its target, a ringing outgoing or
                // incoming call blocks, then the license limit applies, and only then is makeCall
                // tried.
                if (number.length() == 0) {
                    Toast.makeText(activity, R.string.cant_call_anonymous, Toast.LENGTH_SHORT).show();
                    return;
                }
                // When a transfer or a new call goes ahead, MainActivity is removed as stack
                // listener before CallActivity starts.
                if (_sipstack.getLineManager().getBXferCall() != null) {
                    _sipstack.unsetListener((MainActivity) activity);
                    _sipstack.doBXfer(number);
                    Intent i = new Intent(activity, CallActivity.class);
                    startActivity(i);
                } else if (_sipstack.getLineManager().getOutgoingCall() != null) {
                    Toast.makeText(activity, R.string.you_already_have_an_outgoing_ringing_call, Toast.LENGTH_SHORT).show();
                } else if (_sipstack.getLineManager().getIncomingCall() != null) {
                    Toast.makeText(activity, R.string.you_already_have_an_incoming_ringing_call, Toast.LENGTH_SHORT).show();
                } else if (_sipstack.isMaxCallReached()) {
                    Toast.makeText(activity, R.string.sorry_license_call_limit_is_reached, Toast.LENGTH_SHORT).show();
                } else if (_sipstack.makeCall(number) != null) {
                    _sipstack.unsetListener((MainActivity) activity);
                    Intent i = new Intent(activity, CallActivity.class);
                    startActivity(i);
                } else {
                    // makeCall returned null: a status at or below REGISTERING gets the
                    // cannot-call-in-this-state text, and any higher status gets the stack error
                    // text.
                    int status = _sipstack.getStatus();
                    if (status <= SipStackWrapper.REGISTERING) {
                        Toast.makeText(activity, R.string.cant_call_in_this_state, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.sip_stack_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void onListItemClick(ListView l, int position) {
        final FragmentActivity activity=getActivity();
        if(activity==null) return;
        final Contact contact=(Contact)l.getItemAtPosition(position);
        // The dialog's rows come from ContactNumberListAdapter, and which, the tapped row's index,
        // is passed to getNumber, so the two must list the contact's numbers in the same order.
        AlertDialog.Builder builder=new AlertDialog.Builder(l.getContext());
        builder.setTitle(contact.name())
                .setAdapter(new ContactNumberListAdapter(activity, contact), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Contact.PhoneNumber number=contact.getNumber(which);
                        callNumber(number.number);
                    }
                }).show();
    }
}
