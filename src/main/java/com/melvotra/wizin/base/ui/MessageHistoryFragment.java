/*
 * Shows the message history as a list and switches the same ListView between two modes: the list
 * of all entries, and one conversation picked from it. The field _conversationRefMsg is the mode
 * flag: null means the history list, and non-null holds a message whose alias selects the open
 * conversation. The list click handler, the write button and the context menu all branch on that
 * flag. onCreateView wires the buttons, loads the entries once and either opens a conversation for
 * a pending outgoing message on MainActivity or shows the history. Erase actions change
 * MessageHistory, reload _entries and rebuild the adapters, while the voice-messaging buttons hand
 * off to MsgActivity or start a call through SipStackWrapper.
 */
package com.melvotra.wizin.base.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.m5000.MsgActivity;
import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.call.CallActivity;

import java.util.LinkedList;

public class MessageHistoryFragment extends Fragment {
	
	private final static String	TAG = "MessageHistoryFragment";
	
	private ListView 			_listview = null;
	/**
	 * Adapter over all entries that onResume notifies, so it must be set before the fragment
	 * resumes; both paths at the end of onCreateView set it, through displayHisory or
	 * displayConversation(String).
	 */
	private MessageConversationAdapter _adap=null;
	private SipStackWrapper 	_sipstack = null;

	/**
	 * Entries taken from MessageHistory; the null check in onCreateView keeps them across view
	 * recreation, and they are reloaded after each erase and in refreshConversation.
	 */
	private LinkedList<MessageEntry> _entries = null;
	/**
	 * Null in history mode; in conversation mode, a message of the open conversation whose alias
	 * is used to fetch that conversation and to address replies.
	 */
	private MessageEntry 		_conversationRefMsg = null;
	
	private TextView			_title = null;
	private ImageButton 		_button_backToHist=null;
	private ImageButton 		_button_writemsg=null;
	private ImageButton 		_button_voicemassaging=null;
	private ImageButton 		_button_callmsg = null;
	
	/**
	 * Hosting activity, cast in onCreateView, so the fragment can only be attached to a
	 * MainActivity.
	 */
	private MainActivity		_parent=null;
	
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.history_layout, container, false);

        // Shared SIP stack, used for the voicemail indicator, the registration state and outgoing
        // calls.
        _sipstack = SipStackWrapper.getInstance();
        _parent = (MainActivity)getActivity();
        
        _title = (TextView) view.findViewById(R.id.hist_title);       
        _title.setText(R.string.messageHistory);
        
	    _listview = (ListView) view.findViewById(R.id.history_list);
	    _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
				// Taps only open a conversation from the history list and do nothing in
				// conversation mode. The tapped position indexes the conversations list built from
				// _entries, so row 3 opens getConversationsList(_entries).get(3).
				if(_conversationRefMsg==null){
					displayConversation(pos);
					// After opening, it jumps to the message view only when the home tab's right
					// state is positive and the call mode is CM_MESSAGE.
					if( (_parent.getHomeTabFragment().getTabStateRight() > 0)&&(_parent.getCallMode() == MainActivity.CM_MESSAGE) ){
						_parent.getHomeTabFragment().gotoMessageView();
					}
				}
			}
		});

		
	    _button_backToHist = (ImageButton) view.findViewById(R.id.button_backtohistory);
	    _button_backToHist.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	_parent.getHomeTabFragment().gotoMessageHistoryView();
	        }
	    });
	    
	    _button_writemsg = (ImageButton) view.findViewById(R.id.button_writemsg);
	    _button_writemsg.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Writing needs an open conversation: its alias becomes a destination of
	        	// MainActivity's outgoing message before the view switches to the message view.
	        	if(_conversationRefMsg !=null){ 
		        	_parent.getNewMessageOut().addDest(_conversationRefMsg.getAlias());
		        	_parent.getHomeTabFragment().gotoMessageView();
	        	}
	        }
	    });
	    
	    _button_voicemassaging = (ImageButton) view.findViewById(R.id.button_voicemessaging);
		// Shows the new-voicemail icon when the stack reports the indicator set; otherwise the
		// layout's own icon stays.
		if (_sipstack.getCurrentVMWI() == true)
			_button_voicemassaging.setImageResource(R.drawable.voicemailnew_ico);
		
		_button_voicemassaging.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	String vms=MainActivity.getMsgServerAddr();
	        	String vml=MainActivity.getMsgLogin();
	        	
	        	// Both the server address and the login must be non-empty before MsgActivity
	        	// opens; a set address with an empty login gives only the not-configured toast.
	        	if ( (vms!=null) && (vms.length()>0) &&
	        		 (vml!=null) && (vml.length()>0) ) {
		        	Intent intent = new Intent(_parent, MsgActivity.class);
					startActivity(intent);
	        	} else {
	                Toast.makeText( getContext(),
                            		R.string.voice_messaging_not_configured, 
                            		Toast.LENGTH_SHORT)
                     .show();
	        	}
	        }
	    });
	    
	    _button_callmsg = (ImageButton) view.findViewById(R.id.button_callmsg);
	    _button_callmsg.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
                String dest = _sipstack.getVoiceMessagingNumber();
                // An empty number counts as unset, so both null and an empty string lead to the
                // not-configured toast.
                if (dest != null && dest.length() == 0) {
                    dest = null;
                }
                if (dest == null) {
                    Toast.makeText(
                            getActivity(),
                            R.string.voice_msg_num_not_conf,
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // A call is tried only while registered and below the call limit, and each
                    // refusal ends in its own toast.
                    if (_sipstack.getStatus() == SipStackWrapper.REGISTERED) {                  	
                        if (_sipstack.isMaxCallReached()) {
                            Toast.makeText(
                                    getActivity(),
                                    R.string.sorry_license_call_limit_is_reached,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // A null result from makeCall is treated as a failed call. On success
                            // the app switches to phone mode and MainActivity is removed as the
                            // stack's listener before CallActivity starts.
                            if (_sipstack.makeCall(_sipstack.getVoiceMessagingNumber()) != null) {
                                _parent.setCallMode(MainActivity.CM_PHONE);
                                _sipstack.unsetListener(_parent);
                                Intent intent = new Intent(_parent, CallActivity.class);                                
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.call_to_messaging_server_failed,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } else {
                        Toast.makeText(
                                getActivity(),
                                R.string.cant_call_in_this_state,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
	    });
	    
	    // Entries load only for the first view; a recreated view reuses the cached list.
	    if(_entries == null)
	    	_entries = MessageHistory.getEntries();
	    
    	MessageEntry newmsg = _parent.getNewMessageOut();
    	// A pending outgoing message with at least one destination opens the conversation of its
    	// first destination. Its request flag and destinations are cleared first, so a later
    	// onCreateView falls through to the history list.
    	if( (newmsg!=null) && (newmsg.isOutRequest()) && (newmsg.getDest().size()>0)) {
    		String dest = newmsg.getDest().get(0);
    		newmsg.setOutRequest(false);
    		newmsg.clearDestList();
    		displayConversation(dest);
    	} else {
    		displayHisory();
    	}

	    // Long presses on rows open the menu built in onCreateContextMenu.
	    registerForContextMenu(_listview);
	    
	    return view;
    }
    
    @Override
    public void onResume() {
    	try {
    		// The adapter refresh runs under the stack's shared data lock; any exception,
    		// including one from super.onResume, is only logged.
    		synchronized(SipStackWrapper.DATA_LOCK){
    		
	    		super.onResume();
	    		Log.v(TAG, "onResume()");
	    		
		    	_adap.notifyDataSetChanged();
    		}
    	} catch(Exception e) {
    		Log.v(TAG, "MessageHistroryFragment.onResume exception : " + e);
	    }
    }
    
    /**
     * Returns to history mode: it clears the flag, shows the voicemail buttons in place of back
     * and write, and rebinds all entries with the conversation flag false.
     */
    public void displayHisory() {
    	_conversationRefMsg = null;
    	_button_backToHist.setVisibility(ImageButton.GONE);
    	_button_writemsg.setVisibility(ImageButton.GONE);
    	_button_voicemassaging.setVisibility(ImageButton.VISIBLE);
    	_button_callmsg.setVisibility(ImageButton.VISIBLE);
    	_title.setText(R.string.messageHistory);
    	_adap=new MessageConversationAdapter(getActivity(), _entries,false);
	    _listview.setAdapter(_adap);	    
    }

    /**
     * Opens the conversation at position pos of the conversations list; _adap keeps whatever
     * adapter it held before.
     */
    private void displayConversation(int pos) {
    	_button_backToHist.setVisibility(ImageButton.VISIBLE);
    	_button_writemsg.setVisibility(ImageButton.VISIBLE);
    	_button_voicemassaging.setVisibility(ImageButton.GONE);
		_button_callmsg.setVisibility(ImageButton.GONE);
    	LinkedList<MessageEntry> convslist = MessageHistory.getConversationsList(_entries);
    	
    	_conversationRefMsg = convslist.get(pos);
    	String displayname = _conversationRefMsg.getFullDisplay();
    	_title.setText(displayname);
    	// Titles longer than 25 characters drop to 14dip, so a 30-character name is shrunk and a
    	// 25-character one is not.
    	if(displayname.length()>25)
    		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    	
    	// Every message of the conversation is marked read when it is shown.
    	LinkedList<MessageEntry> conv = MessageHistory.getConversation(_entries, _conversationRefMsg.getAlias());
    	
		/* update message readstate */
		for(int i=0;i<conv.size();i++)
			conv.get(i).setRead();
    	
    	MessageConversationAdapter conv_adap = new MessageConversationAdapter(getActivity(), conv, true);
	    _listview.setAdapter(conv_adap);
	    // Selects the last row so the list opens at its end.
	    _listview.setSelection(conv_adap.getCount() - 1);
    }
    
    /**
     * Opens a conversation by alias, as done for a pending outgoing message and after erasing one
     * message. An alias with no messages falls back to the history list, and the first message of
     * the conversation becomes the reference message.
     */
    protected void displayConversation(String alias) {
		LinkedList<MessageEntry> conv = MessageHistory.getConversation(_entries, alias);
		if( (conv==null) || (conv.size()==0)) {
			displayHisory();
			return;
		}
	    
    	// _adap is set over all entries before the conversation adapter replaces it on the list,
    	// so onResume has an adapter to notify even when the view opens straight into a
    	// conversation.
    	_adap=new MessageConversationAdapter(getActivity(), _entries,false);
	    _listview.setAdapter(_adap);
	    _conversationRefMsg = conv.get(0);
	    _button_backToHist.setVisibility(ImageButton.VISIBLE);
    	_button_writemsg.setVisibility(ImageButton.VISIBLE);
    	_button_voicemassaging.setVisibility(ImageButton.GONE);
		_button_callmsg.setVisibility(ImageButton.GONE);
	    String displayname = _conversationRefMsg.getFullDisplay();
    	_title.setText(displayname);
    	if(displayname.length()>25)
    		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    	/* update message readstate */
		for(int i=0;i<conv.size();i++)
			conv.get(i).setRead();
    	MessageConversationAdapter conv_adap = new MessageConversationAdapter(getActivity(), conv, true);
	    _listview.setAdapter(conv_adap);
	    _listview.setSelection(conv_adap.getCount() - 1);
    }

    /**
     * Redraws the conversation of ref from freshly loaded entries and marks its messages read;
     * button visibility is not changed here.
     */
    public void refreshConversation(MessageEntry ref) {
    	
    	_conversationRefMsg = ref;
    	String displayname = _conversationRefMsg.getFullDisplay();
    	_title.setText(displayname);
    	if(displayname.length()>25)
    		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    	_entries = MessageHistory.getEntries();
    	LinkedList<MessageEntry> conv = MessageHistory.getConversation(_entries, ref.getAlias());
    	
    	/* update message readstate */
		for(int i=0; i<conv.size(); i++)
			conv.get(i).setRead();
		
    	MessageConversationAdapter conv_adap = new MessageConversationAdapter(getActivity(), conv, true);
	    _listview.setAdapter(conv_adap);
	    _listview.setSelection(conv_adap.getCount() - 1);
    }
    
    /**
     * Null means the history list is shown.
     */
    public MessageEntry getConversationRefMsg() {
    	return _conversationRefMsg;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu depends on the mode. Item ids 0 to 2 follow the order of the titles, and
		// onContextItemSelected reads the same ids in the same mode.
		if(_conversationRefMsg == null) {
			String[] menuItems = { 	getString(R.string.open_conversation),
					getString(R.string.erase_conversation),
					getString(R.string.clear_full_history) };
		
			for (int i = 0; i < menuItems.length; i++)
				menu.add(1, i, i, menuItems[i]);
		} else {
			String[] menuItems = { 	getString(R.string.copy_text),
					getString(R.string.erase_message),
					getString(R.string.erase_conversation) };
		
			for (int i = 0; i < menuItems.length; i++)
				menu.add(1, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// info.position is the long-pressed row: an index into the conversations list in history
		// mode, or into the open conversation otherwise.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		
		if(_conversationRefMsg == null) {
			switch(menuItemIndex) {
				case 0:
					displayConversation(info.position);
					if( (_parent.getHomeTabFragment().getTabStateRight() > 0)&&(_parent.getCallMode() == MainActivity.CM_MESSAGE) ){
						_parent.getHomeTabFragment().gotoMessageView();
					}
					break;
				case 1: {
					/* Ask for confirmation */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
					// The conversation is looked up before the dialog opens, so the name shown is
					// that of the conversation erased on confirmation.
					final MessageEntry msg = MessageHistory.getConversationsList(_entries).get(info.position);
					builder.setTitle(getString(R.string.erase_conversation) + " ...");
					builder.setMessage(msg.getFullDisplay() + "\n\n" + getString(R.string.do_you_confirm))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MessageHistory.eraseConversation(_entries, msg.getAlias());
							// After erasing, the entries reload from MessageHistory before the
							// list is rebuilt from them.
							_entries = MessageHistory.getEntries();
							displayHisory();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					} break;
				case 2: {
					/* Ask for confirmation */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
					
					builder.setTitle(getString(R.string.clear_full_history));
					builder.setMessage(getString(R.string.do_you_confirm))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MessageHistory.eraseHistory();
							_entries = MessageHistory.getEntries();
							displayHisory();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					} break;
			}
		} else {
			// The open conversation is rebuilt from _entries to find the pressed row's message.
			// Both values are final so the dialog callbacks can use them.
			final LinkedList<MessageEntry> msgList = MessageHistory.getConversation(_entries, _conversationRefMsg.getAlias());
			final MessageEntry e = msgList.get(info.position);			
			switch(menuItemIndex) {
			case 0:
				ClipboardManager clipboard = (ClipboardManager) _parent.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip has no label, and the toast shows even when no clipboard service is
				// returned.
				ClipData clip = ClipData.newPlainText(null,e.getText());
				if (clipboard != null) {
					clipboard.setPrimaryClip(clip);
				}
				Toast.makeText(getContext(),
							   R.string.text_copied_to_clipboard, 
							   Toast.LENGTH_SHORT).show();
				break;
			case 1: {
					/* Ask for confirmation */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
					
					builder.setTitle(R.string.erase_message);
					builder.setMessage(e.getFullDisplay() + "\n" + e.getTime() + "\n" + getString(R.string.do_you_want_to_erase_this_message_from_history))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// With a conversation size of 1, erasing the message removes the whole
							// conversation and returns to history. Otherwise only this message
							// goes and the conversation is redrawn by alias.
							if(msgList.size()==1) {
								MessageHistory.eraseConversation(_entries, _conversationRefMsg.getAlias());
								_entries = MessageHistory.getEntries();
								displayHisory();
							} else {
								MessageHistory.eraseMessage(_entries, e);
								_entries = MessageHistory.getEntries();
								displayConversation(_conversationRefMsg.getAlias());
							}
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} break;
			case 2: {
					// The pressed row's message supplies the display name for the dialog and the
					// alias of the conversation to erase.
					final MessageEntry msg = msgList.get(info.position);
					/* Ask for confirmation */
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(getString(R.string.erase_conversation) + " ...");
					builder.setMessage(msg.getFullDisplay() + "\n\n" + getString(R.string.do_you_confirm))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MessageHistory.eraseConversation(_entries, msg.getAlias());
							_entries = MessageHistory.getEntries();
							displayHisory();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} break;
			}
		}
		// Every selection is reported as handled, including ids that match no case.
		return true;
	}

}
