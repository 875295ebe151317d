/*
 * Holds one page of directory contacts and the offset (range) that the next server query starts
 * from. prepareNextPageQuery pushes the current offset and advances by the size of the page shown;
 * preparePrevPageQuery pops back to an earlier offset. The parser sets hasMenuItems when the
 * server's reply lists menu items.
 */
package com.melvotra.wizin.base.contacts;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class PagedPhoneBook {
	public ArrayList<Contact> contacts;
	public boolean hasMenuItems;
	
	private int _range;
	private LinkedList<Integer> _pageOffsets;
	
	public PagedPhoneBook() {
		contacts = new ArrayList<Contact>();
		hasMenuItems = false;
		_range = 0;
		_pageOffsets = new LinkedList<Integer>();
	}
	
	public boolean isPaged() {
		// Paged when the server offered menu items or the book has moved past the first page.
		return hasMenuItems || _range > 0;
	}
	
	public int range() {
		return _range;
	}
	
	/**
	 * E.g. range 0 with 20 contacts gives stack [0] and range 20; another 20 gives [0, 20] and
	 * range 40. An empty page leaves both unchanged.
	 */
	void prepareNextPageQuery() {
		if (contacts.size() == 0)
			return;
		
		_pageOffsets.addLast(_range);
		_range += contacts.size();
	}
	
	void preparePrevPageQuery() {
		if (_pageOffsets.isEmpty()) {
			_range = 0;
		}
		else {
    		// An offset equal to the current range would not move back, so it is discarded and the
    		// next one popped; e.g. stack [0, 20] with range 20 pops 20, then 0, giving range 0.
    		int offset = _pageOffsets.removeLast();
    		if (offset == _range)
    			preparePrevPageQuery();
    		else
    			_range = offset;
		}
		
		Log.v("PhoneBook", "[prev]new range : " + _range);
	}
}
