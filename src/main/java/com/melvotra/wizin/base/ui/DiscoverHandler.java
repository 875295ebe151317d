/*
 * Passes discovery progress to DiscoverFragment as messages and holds the discovery results in two
 * lists kept in the same order: display strings for the list view and the full entries used when
 * an item is tapped. The discovery thread fills both lists and sends messages; handleMessage
 * refreshes the fragment and, on the final message, dismisses the dialog.
 */
package com.melvotra.wizin.base.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import brariTra.JSC_DiscoverEntry;

import java.util.ArrayList;

class DiscoverHandler extends Handler {

	private DiscoverFragment _parent = null; //parent of this object
	
	/**
	 * Index i here describes the same client as index i in _fullData.
	 */
	private ArrayList<String> _displayedData = new ArrayList<String>(); //Data for displaying in list view
	private ArrayList<JSC_DiscoverEntry> _fullData = new ArrayList<JSC_DiscoverEntry>(); 
	
	private ProgressDialog _pDialog = null; //Record the progress dialog
    
    DiscoverHandler(DiscoverFragment parent) {
		_parent = parent;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Intermediate messages only redraw the list and count; the final one also closes the
        // dialog.
        switch (msg.what) {
	        case DiscoverFragment.PROGRESS_FINAL:
				if(_pDialog != null) _pDialog.dismiss();
				_parent.displayList();
				_parent.displayText(0xFF0C7DEF);	//Blue
				break;
	        case DiscoverFragment.PROGRESS_INTERMEDIATE:
				_parent.displayList();
				_parent.displayText(0xFFFFFFFF);	//White
	        default:
	        	break;
        }
    }

    void setProgressDialog(ProgressDialog d){
    	_pDialog = d;
    }
    
    /**
     * setProgressDialog must have been called first, since the dialog is used without a null
     * check.
     */
    void setProgressRate(int i){
    	_pDialog.setProgress(i);
    }
    
    ArrayList<String> getDisplayedData(){
    	return _displayedData;
    }
    
    ArrayList<JSC_DiscoverEntry> getFullData(){
    	return _fullData;
    }
    
    /**
     * Clears both lists together so their indexes stay matched.
     */
    void resetData(){
    	_fullData.clear();
    	_displayedData.clear();
    }
	
}
