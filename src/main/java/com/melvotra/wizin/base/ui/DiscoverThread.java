package com.melvotra.wizin.base.ui;

import com.melvotra.wizin.base.sip.SipStackWrapper;

import brariTra.JSC_DiscoverEntry;

/**
 * Runs a number of discovery rounds, merging new clients by URI and posting list updates to the
 * handler.
 */
class DiscoverThread extends Thread {

	private DiscoverHandler _handler = null;
	
	private int _nbRetry = 0; //Number of retries to discover
	private int _intervalDelay = 0; //Interval time between beginning of two consecutive discovering

	private SipStackWrapper _sipstack = null;
	
	DiscoverThread(DiscoverHandler handler, int nbRetry, int intervalDelay) {
		_handler = handler;
		_nbRetry = nbRetry;
		_intervalDelay = intervalDelay;
		_sipstack = SipStackWrapper.getInstance();
	}

	@Override
	public void run() {
		// Both lists are cleared and the list view emptied before the first round.
		_handler.resetData();
		_handler.sendEmptyMessage(DiscoverFragment.PROGRESS_INTERMEDIATE); // delete old data in list view
		
		for(int i=0; i<_nbRetry; i++){
			_sipstack.discoverClients(); //build discover list
			
	        try {	//wait a period of time for displaying
	            // Waits the interval in ms; an interruption is ignored and the round continues.
	            sleep(_intervalDelay);	//sleep
	        } catch (Exception e) { }
	        
	        //refresh the list
	        for (int j=0; j<_sipstack.getDiscoveredClients().size(); j++) {
	        	JSC_DiscoverEntry entry = _sipstack.getDiscoveredClients().get(j);
	            boolean found = false;
	            String uri = entry.getUri();
	            String display = entry.getDisplay();
	            // Matches by URI against everything collected so far, so a client seen in an
	            // earlier round is not added twice.
	            for(int k=0; k<_handler.getFullData().size(); k++){
	            	found = false;
	            	JSC_DiscoverEntry de = _handler.getFullData().get(k);
	            	if(entry.getUri().equals(de.getUri())){
	            		found = true;
	            		break;
	            	}
	            }
            	if(!found){
            		_handler.getFullData().add(entry);
		            // Label is "display (alias)" when a display name exists, otherwise the URI; it
		            // is added together with the entry to keep both lists aligned.
		            if (display != null && display.length() != 0) 
		            	_handler.getDisplayedData().add(display + " (" + entry.getAlias()+ ")");
		            else
		            	_handler.getDisplayedData().add(uri);
		            _handler.sendEmptyMessage(DiscoverFragment.PROGRESS_INTERMEDIATE); // show Data in List
            	}
	        }
	        
	        // Progress reaches the round count after the last round.
	        _handler.setProgressRate(i+1);
		}
		_handler.sendEmptyMessage(DiscoverFragment.PROGRESS_FINAL); // show Data in List
	}
	
	
	
}
