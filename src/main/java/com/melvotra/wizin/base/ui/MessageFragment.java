/*
 * Composes an outgoing text message: the user writes text, builds a recipient list and sends it
 * through the SIP stack wrapper, and a sent message is added to the message history. The draft is
 * not kept in the fragment but in the pending outgoing message object returned by the parent
 * MainActivity, so every listener reads and changes that shared object and then calls displayList
 * to rebuild the recipient list view. onResume enables or disables the send button through
 * onStatusChange based on the stack status. Two extra buttons open the call history or the message
 * history when there is something new to show.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.sip.SipStackWrapper;

import brariTra.JSC_Config;

public class MessageFragment extends Fragment
{
	private static final String TAG = "MessageFragment";

	private EditText _editText_msgWrite = null;

	private EditText _editText_msgDest = null;

	private ListView _list_msgDest = null;

	private ImageButton _button_msgSend = null;

	private LinearLayout _layoutBottom = null;

	private LinearLayout _layoutSend = null;

	/**
	 * Filled in onCreateView; onResume and onStatusChange use it without a null check, so they
	 * rely on the view having been created first.
	 */
	private SipStackWrapper _sipstack = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept final so the anonymous listeners can use it; they all cast it to MainActivity, so
		// the fragment must be hosted by that activity.
		final Activity parent = this.getActivity();

		Log.v(TAG, "onCreateView()");

		_sipstack = SipStackWrapper.getInstance();

		View view = inflater.inflate(R.layout.message_layout, container, false);

		_editText_msgWrite = (EditText) view.findViewById(R.id.editText_msgWrite);

		((ImageButton) view.findViewById(R.id.button_msgClear)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Clearing resets both the draft text and the recipient list, then the list view
				// is rebuilt so it no longer shows removed recipients.
				_editText_msgWrite.setText("");
				((MainActivity) parent).getNewMessageOut().clearDestList();
				displayList();
			}
		});

		_editText_msgDest = (EditText) view.findViewById(R.id.editText_msgDest);

		((ImageButton) view.findViewById(R.id.button_msgAddDest)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				String dest = _editText_msgDest.getEditableText().toString().trim();

				// The input is trimmed first, so an entry like "  " is ignored. Duplicates are not
				// checked here.
				if (dest.length() == 0) return;

				((MainActivity) parent).getNewMessageOut().addDest(dest);
				displayList();

				_editText_msgDest.setText("");

				// Hides the keyboard after adding; if no view has focus there is no window token,
				// so the method just returns.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				View focus = getActivity().getCurrentFocus();
				if (focus == null || imm == null) return;
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});

		_list_msgDest = (ListView) view.findViewById(R.id.list_msgDest);
		_list_msgDest.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// A tap does not remove the recipient at once; a yes/no dialog asks first.
				createSuppressDialog(pos);
			}
		});

		_button_msgSend = (ImageButton) view.findViewById(R.id.button_call);
		_button_msgSend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				String msg = _editText_msgWrite.getEditableText().toString();
				// The text is not trimmed, so a message made only of spaces passes this check.
				if (msg.length() == 0)
				{
					Toast.makeText(AppContext.get(), R.string.message_is_empty, Toast.LENGTH_SHORT).show();
					return;
				}

				// At least one recipient is required; the first one is then used as the alias.
				if (((MainActivity) parent).getNewMessageOut().getDest().size() == 0)
				{
					Toast.makeText(AppContext.get(), R.string.no_recipient, Toast.LENGTH_SHORT).show();
					return;
				}

				((MainActivity) parent).getNewMessageOut().setAlias(((MainActivity) parent).getNewMessageOut().getDest().elementAt(0));
				((MainActivity) parent).getNewMessageOut().setDisplay(((MainActivity) parent).getNewMessageOut().getFullDisplay());
				((MainActivity) parent).getNewMessageOut().setText(msg);
				((MainActivity) parent).getNewMessageOut().setTime();

				// Sends the draft text to every recipient, passing the same hasSmsHeader value for
				// both flags. Whether or not an id comes back, the view switches to the message
				// history and the draft text is cleared.
				String msgId = _sipstack.sendMessage(((MainActivity) parent).getNewMessageOut().getText(), ((MainActivity) parent).getNewMessageOut().getDest(), MainActivity.hasSmsHeader(), MainActivity.hasSmsHeader());
				if (msgId != null)
				{
					((MainActivity) parent).getNewMessageOut().setMsgId(msgId);
					// The message is added to the history only when the stack returned an id.
					MessageHistory.addEntry(((MainActivity) parent).getNewMessageOut());
				}
				((MainActivity) parent).getHomeTabFragment().gotoMessageHistoryView();

				// clear the pending message text and flag an outgoing request
				((MainActivity) parent).getNewMessageOut().setText("");
				((MainActivity) parent).getNewMessageOut().setOutRequest(true);

				// Hide the software keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Same early return as in the add-recipient listener when no view has focus.
				View focus = getActivity().getCurrentFocus();
				if (focus == null || imm == null) return;
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		_layoutBottom = (LinearLayout) view.findViewById(R.id.layoutMessageBottom);
		_layoutSend = (LinearLayout) view.findViewById(R.id.layoutMessageSend);

		// Restores the draft text from the activity, so it comes back when the view is created
		// again.
		_editText_msgWrite.setText(((MainActivity) parent).getNewMessageOut().getText());

		displayList();

		Button btnMissed = (Button) view.findViewById(R.id.btnMissed);
		btnMissed.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (CallHistory.hasNewMissedCall())
				{
					((MainActivity) getActivity()).setCallMode(MainActivity.CM_PHONE);
					((MainActivity) parent).getHomeTabFragment().gotoHistoryView();
				}
				else Toast.makeText(getActivity(), R.string.no_new_missed_call, Toast.LENGTH_SHORT).show();
			}
		});

		Button btnMwi = (Button) view.findViewById(R.id.btnMwi);
		btnMwi.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the message history if there are unread messages or the stack reports a
				// message waiting indicator; otherwise a toast says there is nothing new.
				if (MessageHistory.getNbNewMessage() > 0 || (_sipstack != null && _sipstack.getCurrentVMWI()))
				{
					((MainActivity) getActivity()).setCallMode(MainActivity.CM_MESSAGE);
					((MainActivity) parent).getHomeTabFragment().gotoMessageHistoryView();
				}
				else Toast.makeText(getActivity(), R.string.no_new_message, Toast.LENGTH_SHORT).show();
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.v(TAG, "onResume");

		onStatusChange(_sipstack.getStatus());

		// When the activity reports a screen height under 400, both bars get a fixed height of 40
		// pixels.
		if (MainActivity.getScreenHeight() < 400)
		{
			_layoutBottom.getLayoutParams().height = 40;
			_layoutBottom.requestLayout();
			_layoutSend.getLayoutParams().height = 40;
			_layoutSend.requestLayout();
		}

		// LED handling is skipped while a call is in progress.
		if (_sipstack.getStatus() != SipStackWrapper.INCALL) ((MainActivity) this.getActivity()).processLeds();
	}

	protected void onStatusChange(int status)
	{
		// Calls made before the view exists are ignored.
		if (_button_msgSend == null) return;

		switch (status)
		{
			// With IDLE and any registration mode other than REG_PTTOPT, the case falls through to
			// REGISTERING and sending is disabled. With REG_PTTOPT it breaks early with sending
			// enabled.
			case SipStackWrapper.IDLE:
				// sending stays possible in registration mode 2
				if (_sipstack.getRegistrationMode() == JSC_Config.REG_PTTOPT)
				{
					_button_msgSend.setEnabled(true);
					break;
				}
			case SipStackWrapper.REGISTERING:
				_button_msgSend.setEnabled(false);
				break;
			case SipStackWrapper.REGISTERED:
				_button_msgSend.setEnabled(true);
				break;
			// Any other status keeps the button in its current state.
			default:
				break;
		}
	}

	protected void displayList()
	{
		// Returns early when AppContext.get() returns null.
		if (AppContext.get() == null) return;

		Activity parent = this.getActivity();

		// A new adapter is built on every call, so the view always shows the recipient list in its
		// current order.
		ArrayAdapter<String> adapterSelect = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, ((MainActivity) parent).getNewMessageOut().getDest());
		_list_msgDest.setAdapter(adapterSelect);
	}

	protected void createSuppressDialog(final int pos)
	{
		if (AppContext.get() == null) return;

		final Activity parent = this.getActivity();
		if (parent == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(parent, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.remove_recipient);

		// pos comes from the list click, which matches the index in the recipient list because the
		// adapter shows that list in order.
		builder.setMessage(((MainActivity) parent).getNewMessageOut().getDest().elementAt(pos));

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			// No action is needed; the dialog closes.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				((MainActivity) parent).getNewMessageOut().delDest(pos);
				// The list is rebuilt after deletion so later positions again match the recipient
				// list.
				displayList();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// The message view is looked up only after show(), once the dialog content exists, to
		// shrink its text size.
		TextView t = (TextView) alertDialog.findViewById(android.R.id.message);
		t.setTextSize(14);
	}

}
