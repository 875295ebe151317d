/*
 * Shows four tab buttons and swaps child fragments into a main container, and also into a
 * right-hand container when the activity layout has one (dual pane). The fields _tabState and
 * _tabStateRight record what each pane shows. Every goto method sets them, replaces a fragment,
 * then calls updateHighlights, which picks each button's icon from both fields and from the host
 * activity's call mode. Every click handler first passes a license check. The dialpad button also
 * toggles the activity between phone and message modes, and the history button follows that mode.
 */
package com.melvotra.wizin.base.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.about.AboutActivity;

import brariTra.JSC_Config;

public class HomeTabFragment extends Fragment {
	
	/**
	 * Values for _tabState and _tabStateRight; the right-pane state uses 0, which matches none of
	 * them, so no button is highlighted on its behalf.
	 */
	public static final int HISTORY_STATE = 1;
	public static final int DIALPAD_STATE = 2;
	public static final int CONTACTS_STATE = 3;
	public static final int DISCOVER_STATE = 4;
	
	/**
	 * Starts on the dialpad, so the first dialpad click switches the call mode instead of
	 * returning to the dialpad.
	 */
	private int _tabState = DIALPAD_STATE;
	private int _tabStateRight = 0;
	/**
	 * Last fragment placed in each pane; getCurrentMsgConversation and hasActiveMsgConversation
	 * inspect them.
	 */
	private Fragment _curFrag = null;
	private Fragment _curFragRight = null;
	
	private ImageButton _historyTab = null;
	private ImageButton _dialpadTab = null;
	private ImageButton _contactsTab = null;
	private ImageButton _discoverTab = null;

	protected SipStackWrapper _sipstack = null;
	
	public HomeTabFragment() {
	}
	
	public int getTabState(){
		return _tabState;
	}
	
	public int getTabStateRight(){
		return _tabStateRight;
	}
	
	public Fragment getCurrentFragment(){
		return _curFrag;
	}
	
	public Fragment getCurrentFragmentRight(){
		return _curFragRight;
	}
	
	/**
	 * Every handler casts getActivity() to MainActivity, so this fragment must be hosted by that
	 * activity.
	 */
	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {
		
        // Inflate tab icons view      
        View v = inflater.inflate(R.layout.home_tab, container, false);

        _dialpadTab = (ImageButton) v.findViewById(R.id.button_dialpadTab);
        _historyTab = (ImageButton) v.findViewById(R.id.button_historyTab);
        _contactsTab = (ImageButton) v.findViewById(R.id.button_contactsTab);
        _discoverTab = (ImageButton) v.findViewById(R.id.button_discov);
        
        _dialpadTab.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlLicOk()){
					if(((MainActivity) getActivity()).getCallMode() == MainActivity.CM_MESSAGE){
						// A click while the dialpad tab is already selected flips the call mode; a
						// click from another tab returns to the screen of the current mode. For
						// example, in message mode with contacts showing, it opens the message
						// screen and stays in message mode.
						if(_tabState==DIALPAD_STATE){
							// au premier clic, cela bascule en état de CALL_MODE_PHONE en affichant l'écran phone
							((MainActivity) getActivity()).setCallMode(MainActivity.CM_PHONE);
							// Runs before the view switch so the icons reflect the new call mode
							// at once; the goto call below refreshes them again.
							updateHighlights();
							gotoDialpadView();
							// Keeps the right pane in step with the mode: call history for phone,
							// message history for messages.
							if(_tabStateRight == HISTORY_STATE){
								gotoHistoryView();
							}
						}
						else{
							// à un clic suivant, ça affiche l'écran message
							updateHighlights();
							gotoMessageView();
							if(_tabStateRight == HISTORY_STATE){
								gotoMessageHistoryView();
							}
						}
					}
					else{
						if(_tabState==DIALPAD_STATE){
							// au premier clic, cela bascule en état de CALL_MODE_MSG en affichant l'écran message
							((MainActivity) getActivity()).setCallMode(MainActivity.CM_MESSAGE);
							updateHighlights();
							gotoMessageView();
							if(_tabStateRight == HISTORY_STATE){
								gotoMessageHistoryView();
							}
						}
						else{
							// à un clic suivant, ça affiche l'écran phone
							updateHighlights();
							gotoDialpadView();
							if(_tabStateRight == HISTORY_STATE){
								gotoHistoryView();
							}
						}
					}
				}
			}
		}));
        _historyTab.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlLicOk()){
					// The same button opens call history or message history, depending on the
					// current call mode.
					if(((MainActivity) getActivity()).getCallMode() == MainActivity.CM_MESSAGE){
						gotoMessageHistoryView();
					}
					else{
						gotoHistoryView();
					}
				}
			}
		}));
        _contactsTab.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlLicOk()){
					gotoPContactsView();
				}
			}
		}));
        _discoverTab.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlLicOk()){
					// Discover opens only when the protocol is UDP and either the stack is past
					// REGISTERING or registration mode is REG_PTTOPT. For example, UDP while still
					// registering in another mode shows the toast.
					if((_sipstack.getStatus() <= SipStackWrapper.REGISTERING && _sipstack.getRegistrationMode() != JSC_Config.REG_PTTOPT) || _sipstack.getProtocol() != JSC_Config.PROTO_UDP){
						Context context = getActivity();
						// getActivity() returns null once the fragment is detached; the toast is
						// skipped then.
						if(context != null){
							Toast.makeText(context,
										   R.string.discover_allowed_on_udp,
										   Toast.LENGTH_LONG)
								 .show();
						}
					}
					else{
						gotoDiscoverView();
					}
				}
			}
		}));

        // Assigned after the listeners are set; the discover handler reads it only on a click,
        // after this line has run.
        _sipstack = SipStackWrapper.getInstance();
        
		return v;
	}
	
	/**
	 * Each tab action runs only when this returns true. An expired license opens the about screen
	 * instead.
	 */
	private boolean ctrlLicOk(){
		if(MainActivity.isLicExpired()){
			startActivity(new Intent(AppContext.get(), AboutActivity.class));
			return false;
		}
		return true;
	}

	/**
	 * The history icon is highlighted when either pane shows history. In phone mode, showing it
	 * also clears the missed-call flag.
	 */
	public void updateHistoryTab(){
		if(((MainActivity) getActivity()).getCallMode() == MainActivity.CM_MESSAGE){
			if(_tabState==HISTORY_STATE || _tabStateRight == HISTORY_STATE){
				_historyTab.setImageResource(R.drawable.historyb_ico);
			}
			else{
				_historyTab.setImageResource(R.drawable.history_ico);
			}
		}
		else{ // CALL_MODE_PHONE
			if(_tabState==HISTORY_STATE || _tabStateRight == HISTORY_STATE){
				_historyTab.setImageResource(R.drawable.historyb_ico);
				CallHistory.setNewMissedCall(false);
			}
			else{
				_historyTab.setImageResource(R.drawable.history_ico);
			}
		}
	}
	
	/**
	 * Called after every view change. Hides the soft keyboard first, then sets each button's icon.
	 */
	public void updateHighlights(){
		//Hide keypad on returning on Home
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if(view!=null && mgr != null) 
		    mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		updateHistoryTab();
		
		// The dialpad button uses a different pair of icons in each call mode, so it also signals
		// the mode.
		if(((MainActivity) getActivity()).getCallMode() == MainActivity.CM_MESSAGE){
			if(_tabState==DIALPAD_STATE || _tabStateRight == DIALPAD_STATE){
				_dialpadTab.setImageResource(R.drawable.mode_msg_ico);
			}
			else{
				_dialpadTab.setImageResource(R.drawable.email_ico);
			}
		}
		else{
			if(_tabState==DIALPAD_STATE || _tabStateRight == DIALPAD_STATE){
				_dialpadTab.setImageResource(R.drawable.mode_phone_ico);
			}
			else{
				_dialpadTab.setImageResource(R.drawable.dialpad_ico);
			}
		}
		
		if(_tabState==CONTACTS_STATE || _tabStateRight == CONTACTS_STATE){
			_contactsTab.setImageResource(R.drawable.contactsb_ico);
		}
		else{
			_contactsTab.setImageResource(R.drawable.contacts_ico);
		}
		
		if(_tabState==DISCOVER_STATE || _tabStateRight == DISCOVER_STATE){
			_discoverTab.setImageResource(R.drawable.discovb_ico);
		}
		else{
			_discoverTab.setImageResource(R.drawable.discov_ico);
		}
			
	}
	
	/**
	 * Single pane: replaces the main content and resets the right state to 0. Dual pane: changes
	 * only the right pane, so _tabState keeps its value.
	 */
	public void gotoHistoryView(){
		if(getActivity().findViewById(R.id.home_right_content) == null){ // single pane
			_tabState = HISTORY_STATE;
			_tabStateRight = 0;
			
			_tabState = HISTORY_STATE;
	
			FragmentManager fm = getFragmentManager();
			// With no FragmentManager, such as when the fragment is not attached, no fragment is
			// swapped, but the state fields and icons still update.
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new CallHistoryFragment();
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
		else{ // dual pane
			_tabStateRight = HISTORY_STATE;

			FragmentManager fm = getFragmentManager();
			if ( fm != null ){
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFragRight = new CallHistoryFragment();
		        fragmentTransaction.replace(R.id.home_right_content, _curFragRight);
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
	}
	
	/**
	 * In dual pane this also puts a fresh MessageFragment in the main pane, in a second
	 * transaction, so both panes show messaging.
	 */
	public void gotoMessageHistoryView(){
		if(getActivity().findViewById(R.id.home_right_content) == null){ // single pane
			_tabState = HISTORY_STATE;
			_tabStateRight = 0;

			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new MessageHistoryFragment();
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
		else{ // dual pane
			_tabStateRight = HISTORY_STATE;

			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFragRight = new MessageHistoryFragment();
		        fragmentTransaction.replace(R.id.home_right_content, _curFragRight);
		        fragmentTransaction.commit();
		        
		        fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new MessageFragment();
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		        fragmentTransaction.commit();
			}
			updateHighlights();
		}
	}
	
	/**
	 * Returns the conversation reference message of a MessageHistoryFragment only if its alias
	 * equals display, and null otherwise. The main pane is checked first; the right pane is
	 * checked only when the main pane does not hold a MessageHistoryFragment.
	 */
	public MessageEntry getCurrentMsgConversation(String display){
		if(_curFrag!=null && _curFrag instanceof MessageHistoryFragment){
			MessageHistoryFragment msgFrag = (MessageHistoryFragment) _curFrag;
			if(msgFrag.getConversationRefMsg()!=null && msgFrag.getConversationRefMsg().getAlias().equals(display)){
					return msgFrag.getConversationRefMsg();
			}
		}
		else if(_curFragRight!=null && _curFragRight instanceof MessageHistoryFragment){
			MessageHistoryFragment msgFrag = (MessageHistoryFragment) _curFragRight;
			if(msgFrag.getConversationRefMsg()!=null && msgFrag.getConversationRefMsg().getAlias().equals(display)){
				return msgFrag.getConversationRefMsg();
			}
		}
		return null;
	}
	
	/**
	 * Looks only at the main pane; a conversation open in the right pane gives false.
	 */
	public boolean hasActiveMsgConversation(){
		if(_curFrag!=null && _curFrag instanceof MessageHistoryFragment){
			MessageHistoryFragment msgFrag = (MessageHistoryFragment) _curFrag;
			return msgFrag.getConversationRefMsg()!=null;
		}
		return false;
	}
	
	/**
	 * Always targets the main pane. In dual pane it then loads call history on the right through
	 * gotoHistoryView, which refreshes the icons again.
	 */
	public void gotoDialpadView(){
		_tabState = DIALPAD_STATE;

		FragmentManager fm = getFragmentManager();
		if ( fm != null )
		{
	        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
	        
	        _curFrag = new DialpadFragment();
	        fragmentTransaction.replace(R.id.home_content, _curFrag);
	        fragmentTransaction.commit();
		}
	    updateHighlights();
	    
	    if(getActivity().findViewById(R.id.home_right_content) != null){ // dual pane
			// show history fragment on right panel on dialpad selection
			_tabStateRight=HISTORY_STATE;
			gotoHistoryView();
		}
	}
	
	/**
	 * Uses DIALPAD_STATE because the dialpad button serves both modes. The right pane is left
	 * alone; the dialpad handler loads message history there when needed.
	 */
	public void gotoMessageView(){
		_tabState = DIALPAD_STATE;
		
		FragmentManager fm = getFragmentManager();
		if ( fm != null )
		{
	        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
	        
	        _curFrag = new MessageFragment();
	        fragmentTransaction.replace(R.id.home_content, _curFrag);
	        fragmentTransaction.commit();
		}
	    updateHighlights();
	}

	public void gotoPContactsView(){
		if(getActivity().findViewById(R.id.home_right_content) == null){ // single pane
			_tabState = CONTACTS_STATE;
			_tabStateRight = 0;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new PersonalContactFragment();
		        
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
		else{ // dual pane
			_tabStateRight = CONTACTS_STATE;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFragRight = new PersonalContactFragment();
		        
		        fragmentTransaction.replace(R.id.home_right_content, _curFragRight);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
	}
	
	/**
	 * Sets CONTACTS_STATE, the same as gotoPContactsView, so both contact lists highlight the same
	 * button.
	 */
	public void gotoWContactsView(){
		if(getActivity().findViewById(R.id.home_right_content) == null){ // single pane
			_tabState = CONTACTS_STATE;
			_tabStateRight = 0;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new BusinessContactFragment();
		        
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
		else{ // dual pane
			_tabStateRight = CONTACTS_STATE;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFragRight = new BusinessContactFragment();
		        
		        fragmentTransaction.replace(R.id.home_right_content, _curFragRight);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
	}
	
	/**
	 * Reached from the discover handler only after its protocol and registration check passes.
	 */
	public void gotoDiscoverView(){
		if(getActivity().findViewById(R.id.home_right_content) == null){ // single pane
			_tabState = DISCOVER_STATE;
			_tabStateRight = 0;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFrag = new DiscoverFragment();
		        
		        fragmentTransaction.replace(R.id.home_content, _curFrag);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
		else{ // dual pane
			_tabStateRight = DISCOVER_STATE;
			
			FragmentManager fm = getFragmentManager();
			if ( fm != null )
			{
		        FragmentTransaction fragmentTransaction = fm.beginTransaction();        
		        
		        _curFragRight = new DiscoverFragment();
		        
		        fragmentTransaction.replace(R.id.home_right_content, _curFragRight);
		
		        fragmentTransaction.commit();
			}
		    updateHighlights();
		}
	}

}
