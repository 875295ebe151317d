/*
 * Lists clients found by discovery and lets the user call or message one. On creation and on each
 * refresh it opens a progress dialog that cannot be cancelled and starts a DiscoverThread, which
 * fills the DiscoverHandler's lists and posts messages that make the handler call back displayList
 * and displayText. Tapping an entry either adds its URI as a message destination or places a call,
 * with non-pro users limited to the first two entries.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.call.CallActivity;

import brariTra.JSC_DiscoverEntry;

public class DiscoverFragment extends Fragment {
    private static final String TAG = "DiscoverFragment";
    
    private ListView _listview = null;
    private TextView _textview = null;
    
    private SipStackWrapper _sipstack = null;
    
    private DiscoverHandler _discoverHandler = null;
    
    /**
     * Message codes read by DiscoverHandler: intermediate redraws the list and count, final also
     * dismisses the progress dialog.
     */
    protected static final int PROGRESS_INTERMEDIATE = 1;
    protected static final int PROGRESS_FINAL = 0;
    	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.v(TAG, "onCreateView");
    	View view = inflater.inflate(R.layout.discover_layout, container, false);
    	
        //get the list view
        _listview = (ListView) view.findViewById(R.id.discover_list);
        _listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick(position);
			} 
        });
        
        //get the text view
        _textview = (TextView) view.findViewById(R.id.textView_discover);
        
        //the refresh button
    	ImageButton btnRefresh = (ImageButton) view.findViewById(R.id.button_discoverRefresh);
    	btnRefresh.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	createDiscoverProgressDialog();
            }
    	});
    	
        _sipstack = SipStackWrapper.getInstance();
        
        // The handler must exist before createDiscoverProgressDialog, which stores the dialog in
        // it and passes it to the thread.
        _discoverHandler = new DiscoverHandler(this);

        createDiscoverProgressDialog();
    	
    	return view;
    }
    
    public void onListItemClick(int position) {
    	FragmentActivity a = getActivity();
    	if(a==null)	return;
    	// The displayed and full lists are filled together in the same order, so a list position
    	// indexes the full entry; positions past its end are ignored.
    	if(position >= _discoverHandler.getFullData().size()) return; 	//invalid list
        
        JSC_DiscoverEntry entry = _discoverHandler.getFullData().get(position);
        String destUri = entry.getUri();
        
        // Without pro only positions 0 and 1 may be used; tapping position 2 or later shows a
        // limit alert and nothing else happens.
        if(!MainActivity.isPro() && position >=2){
	        new AlertDialog.Builder(a, AlertDialog.THEME_HOLO_LIGHT)
	        .setTitle(null)
	        .setMessage(getString(R.string.discover_limit) + ": 2 " + getString(R.string.discover_pro))
	        .setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}	
			}).show();
	        return;
	    }
        
    	MainActivity mainActivity = (MainActivity) a;
    	// In message mode the entry's URI becomes a destination of the outgoing message and the
    	// message view opens instead of a call.
    	if(mainActivity.getCallMode() == MainActivity.CM_MESSAGE){
    		mainActivity.getNewMessageOut().addDest(destUri);
    		mainActivity.getHomeTabFragment().gotoMessageView();
    		return;
    	}
        
    	// The call limit is checked under DATA_LOCK before calling; if makeCall returns null
    	// nothing is shown.
    	synchronized (SipStackWrapper.DATA_LOCK) {
    	if(_sipstack.isMaxCallReached()){
    		Toast toast = Toast.makeText(a, R.string.sorry_license_call_limit_is_reached, Toast.LENGTH_SHORT);
    		toast.show();
    	} else if(_sipstack.makeCall(destUri) != null){
    		_sipstack.unsetListener((MainActivity) a);
        	Intent intent = new Intent(a, CallActivity.class);
        	startActivity(intent);
    	}
    	}
    }
    
    /**
     * Create the progress dialog for operation discovering
     */
    private void createDiscoverProgressDialog() {
    	final Activity a = getActivity();
    	if(a == null) return;
        ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage(getString(R.string.scanning));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        // With 5 passes the dialog maximum is 5, and the thread sets progress to 1 through 5 after
        // each pass, waiting 100 between them.
        final int retry = 5;
        progressDialog.setMax(retry);
        // Not cancelable, so only a PROGRESS_FINAL message dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        _discoverHandler.setProgressDialog(progressDialog);
        new DiscoverThread(_discoverHandler, retry, 100).start();    	
    }
    
    protected void displayList() {
    	Activity a = getActivity();
    	if(a==null)	return;
        // A new adapter is built over the handler's live displayed list each time.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, _discoverHandler.getDisplayedData());
        _listview.setAdapter(adapter);
    }    
    
    protected void displayText(int color) {
    	if(getActivity()==null)	return;
    	// The count shown is 0 if there is no displayed list.
    	int size = 0;
    	if(_discoverHandler.getDisplayedData()!=null) size = _discoverHandler.getDisplayedData().size();
    	String s = getString(R.string.wizins_found) + ": " + size;
    	_textview.setTypeface(Typeface.DEFAULT_BOLD);
    	_textview.setTextColor(color);
    	_textview.setText(s);
    	_textview.invalidate();
    }
            
}
