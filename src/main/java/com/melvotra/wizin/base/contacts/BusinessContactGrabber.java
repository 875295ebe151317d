/*
 * Runs a phone-book directory lookup on a background thread and reports the result to a single
 * listener. launchLookup cancels any running LookupTask, empties the current book's contact list
 * and starts a new task. The task compares server, password and filter with the last ones seen,
 * drops the cached book when one differs, and has a PhoneBookParser fetch the page and merge it
 * into that book. onPostExecute keeps a non-null result as the new book and calls the listener.
 * The page-query methods move the book's offset that the next launchLookup sends, so call them
 * before launchLookup and only once a book exists.
 */
package com.melvotra.wizin.base.contacts;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

public class BusinessContactGrabber {
	public interface Listener {
		void onPostLookup(PagedPhoneBook phoneBook);
	}
	
	/**
	 * Book reused across lookups and handed to the parser to fill; null before the first
	 * successful lookup and after a settings change.
	 */
	private PagedPhoneBook _phoneBook;
	@SuppressWarnings("unused")
	private String _lastServerIp, _lastPwd, _lastFilter;
	private Listener _listener;
	private LookupTask _lookupTask;
	private PhoneBookParser _parser;
	
	public BusinessContactGrabber() {
		_phoneBook = null;
		_lastServerIp = _lastPwd = _lastFilter = null;
		_listener = null;
		_lookupTask = null;
		_parser = null;
	}
	
	public synchronized void setListener(Listener listener) {
		_listener = listener;
	}
	
	public void launchLookup(String serverIp, String pwd, String filter) {
		//at most one op at a time
		if (_lookupTask != null) {
			_lookupTask.cancelOps();
		}
		
		// The parser merges entries into the book's existing contacts by name, so the list is
		// emptied first; the paging range is kept.
		if (_phoneBook != null) {
			//whatever changes in lookup, mark old data as dead
			_phoneBook.contacts.clear();
		}
		
        _lookupTask = new LookupTask();
        _lookupTask.execute(serverIp, pwd, filter);
	}
	
	/**
	 * Requires isEmpty() to be false, since the book is dereferenced directly.
	 */
	public void preparePrevPageQuery() {
		_phoneBook.preparePrevPageQuery();
	}
	
	public void prepareNextPageQuery() {
		_phoneBook.prepareNextPageQuery();
	}
	
	public boolean isEmpty() {
		return _phoneBook == null;
	}
	
	@SuppressLint("StaticFieldLeak")
	private class LookupTask extends AsyncTask<String, Void, PagedPhoneBook> {
		LookupTask() {
		}
		
		void cancelOps() {
			cancel(true);
			if (_parser != null)
				_parser.cancelOps();
		}
		
		@Override
		protected PagedPhoneBook doInBackground(String... params) {
			// Fewer than three parameters give a null result, which onPostExecute still passes to
			// the listener.
			if (params.length < 3) return null;
			
			String serverIp = params[0];
            String pwd = params[1];
            String filter = params[2];
            
          //if any of the settings change, refresh contacts from server
            if ( (_lastServerIp != null && (!_lastServerIp.equals(serverIp))) ) {
            	_phoneBook = null;
            	_lastServerIp = serverIp;
            }
            else if ( _lastPwd != null && (!_lastPwd.equals(pwd)) ) {
            	_phoneBook = null;
            	_lastPwd = pwd;
            }
            else if ( _lastFilter != null && (!_lastFilter.equals(filter)) ) {
            	_phoneBook = null;
            	_lastFilter = filter;
            }
            
            // On the first lookup nothing is stored yet, so the values are only recorded and the
            // book is kept.
            if (_lastServerIp == null)
            	_lastServerIp = serverIp;
            if (_lastPwd == null)
            	_lastPwd = pwd;
            if (_lastFilter == null)
            	_lastFilter = filter;

            if (_phoneBook != null)
            	Log.v("ContactFrag", "range before getContacts : " + _phoneBook.range());
            else
            	Log.v("ContactFrag", "range before getContacts : 0");
            
            // Skips the network request when cancelOps ran while this method was starting.
            if (isCancelled()) {
            	return null;
            }
            
    		// Stored in the field so cancelOps on the UI thread can flag this parser mid-parse; a
    		// null book makes the parser create a fresh one.
    		_parser = new PhoneBookParser();
    		return _parser.getContacts(serverIp, pwd, filter, _phoneBook);
		}
		
		@Override
		protected void onPostExecute(PagedPhoneBook phoneBook) {
			// A null result (error, timeout or cancellation) leaves the previous book in place,
			// yet the listener still receives null.
			if (phoneBook != null) {
				_phoneBook = phoneBook;
			}
			
	        // Reads the listener under the same lock that setListener takes.
	        synchronized(BusinessContactGrabber.this) {
		        if (_listener != null) {
		        	_listener.onPostLookup(phoneBook);
		        }
	        }
	        
	        // Cleared so the next launchLookup has no finished task to cancel.
	        _parser = null;
	        _lookupTask = null;
		}
	}
}
