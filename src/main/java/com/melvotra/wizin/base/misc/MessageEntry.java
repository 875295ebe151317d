/*
 * Holds one message. The one-argument constructor makes an outgoing draft, while the full
 * constructor rebuilds a stored or received message and links it to a Contact found from the
 * alias. Once a contact is found, the display name follows that contact's current name. Recipients
 * go in a lazily created list that refuses duplicates. setRead marks an unread message as read and
 * writes that change back through MessageHistory at the entry's index.
 */
package com.melvotra.wizin.base.misc;

import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.ContactManager;
import com.melvotra.wizin.base.core.AppContext;

import java.util.Vector;

public class MessageEntry {
	private static final String TAG = "MessageEntry";
	
	private String _text = null;
	private String _alias = null;
	private String _display = null;
	private String _time = null;
	private Vector<String> _dest = null;
	private int _type = 0;
	private String _msgId = null;
	private int _index = 0;
	private Contact _contact = null;
	
	private String _localSender = null;
	private boolean _outRequest = false;
	
	/**
	 * Draft for sending: type MT_OUT with empty alias and text; the time stays null until setTime
	 * is called.
	 */
	public MessageEntry(String localSender){
		_type = MessageHistory.MT_OUT;
		_localSender = localSender;
		_alias ="";
		_text = "";
	}
	
	public MessageEntry(String text, String alias, String display, String time, int type, String msgId){
		_type = type;
		_text = text;
		_alias = alias;
		_display = display;
		_time = time;
		_msgId = msgId;
		
		// The part before the first '@' is looked up as a phone number, so "1234@host" searches
		// for "1234". An alias starting with '@' is used whole. A null alias throws here, the
		// exception is logged, and _contact stays null.
		try{
			String phoneNumber = _alias;
			int idx = _alias.indexOf('@');
			if(idx > 0)
				phoneNumber = _alias.substring(0, idx);
			_contact = ContactManager.findContact(phoneNumber, null, true);
		}catch(Exception e){
			Log.d(TAG, "Init: _alias=" + _alias + " exception=" + e);
		}
		
		if(_contact != null)
			_display = _contact.name();
	}
	
	/**
	 * Position of this entry in MessageHistory's stored list; setRead passes it to MessageHistory
	 * so the right stored slot is updated.
	 */
	void setIndex(int idx){
		_index = idx;
	}
	
	public String getText() {
		return _text;
	}
	
	public void setText(String text) {
		this._text = text;
	}
	
	public String getAlias() {
		return _alias;
	}
	
	public void setAlias(String alias) {
		this._alias = alias;
	}
	
	/**
	 * Re-reads the contact name on each call, so renames made after construction are picked up.
	 */
	public String getDisplay() {
		if(_contact != null)
			_display = _contact.name();
		return _display;
	}
	
	public void setDisplay(String display) {
		this._display = display;
	}
	
	/**
	 * Gives "name (alias)" when a contact with a different name is linked, otherwise just the
	 * alias.
	 */
	public String getFullDisplay() {
		if(_contact != null && !_contact.name().equals(_alias))
			return _contact.name() + " (" + _alias + ")";
		else
			return _alias;
	}
	
	public String getTime() {
		return _time;
	}
	
	/**
	 * Stamps the current local time using CallHistory.TIME_FORMAT.
	 */
	public void setTime() {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		_time = now.format(CallHistory.TIME_FORMAT);
	}

	public int getType() {
		return _type;
	}

	public void setType(int _type) {
		this._type = _type;
	}

	public Vector<String> getDest() {
		if (_dest == null)
			_dest = new Vector<String>();
		return _dest;
	}

	/**
	 * A duplicate recipient is not added; the user is told by a short Toast instead.
	 */
	public void addDest(String dest) {
		if (_dest == null)
			_dest = new Vector<String>();
		if (_dest.contains(dest)) {
			Toast.makeText(AppContext.get(), "Recipient already set !", Toast.LENGTH_SHORT).show();
		} else {
			_dest.addElement(dest);
		}
	}

	/**
	 * An index outside the list makes Vector throw ArrayIndexOutOfBoundsException.
	 */
	public void delDest(int idx) {
		if (_dest == null) return;
		_dest.removeElementAt(idx);
	}

	public void clearDestList() {
		if (_dest == null) return;
		_dest.removeAllElements();
	}
	
	String getMsgId() {
		return _msgId;
	}
	
	public void setMsgId(String msgid) {
		_msgId = msgid;
	}

	public Contact getContact(){
		return _contact;
	}
	
	String getLocalSender() {
		return _localSender;
	}
	
	void setLocalSender(String localSender) {
		_localSender = localSender;
	}

	// an unread incoming message (0) becomes a read one (1)
	public void setRead(){
		// Only unread incoming messages change; any other type is left as it is and nothing is
		// written.
		if(_type == MessageHistory.MT_NEW){
			_type = MessageHistory.MT_IN;
			MessageHistory.syncToPrefForReadMsg(_index);
		}
	}

	public boolean isOutRequest(){
		return _outRequest;
	}
	
	public void setOutRequest(boolean outRequest){
		_outRequest = outRequest;
	}
}
