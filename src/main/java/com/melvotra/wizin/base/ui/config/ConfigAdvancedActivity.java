/*
 * Shows the advanced SIP settings screen and keeps its fields in the private preference file named
 * by PREFS_NAME. onCreate binds the widgets and shows the licence key. onStart fills them through
 * setFromProfile. onPause writes them back through saveToProfile and then raises the
 * SipStackWrapper _settings_changed flag. Both the quit button and the back key open
 * ConfigMenuActivity instead of finishing. getCharsetByPos turns a stored charset spinner position
 * into a charset name.
 */
package com.melvotra.wizin.base.ui.config;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

public class ConfigAdvancedActivity extends Activity {

    private static final String TAG = "ConfigAdvancedActivity";
    // USED FOR STORING PREFERENCES
    public static final String PREFS_NAME = "pref_file_adv";
    /**
     * Widget references stay null until onCreate binds them, so setFromProfile and saveToProfile
     * must only run after onCreate; onStart and onPause meet that through the activity lifecycle.
     */
    private Spinner _spinner_registration = null;
    private EditText _editText_localsipport = null;
    private EditText _editText_localrtpport = null;
    private EditText _editText_display = null;
    private CheckBox _checkBox_privacy = null;
    private EditText _editText_private = null;
    private CheckBox _checkBox_acceptDiscovery = null;
    private EditText _editText_directoryURL = null;
    private EditText _editText_directoryPwd = null;
    private EditText _editText_prefinterf = null;
    private EditText _editText_iptos = null;
    private Spinner _spinner_smscharset = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        // Runs before the click listener below is created; that listener builds its intent from
        // AppContext.get().
        AppContext.onInit(this);
        setContentView(R.layout.config_advanced);
        _spinner_registration = (Spinner) this.findViewById(R.id.spinner_registration);
        _editText_display = (EditText)this.findViewById(R.id.editText_display);
        _checkBox_privacy = (CheckBox)this.findViewById(R.id.checkBox_privacy);
        _editText_localsipport = (EditText)this.findViewById(R.id.editText_localsipport);
        _editText_localrtpport = (EditText)this.findViewById(R.id.editText_localrtpport);
        _checkBox_acceptDiscovery = (CheckBox)this.findViewById(R.id.checkBox_acceptDiscovery);
        _editText_directoryURL = (EditText)this.findViewById(R.id.editText_directoryURL);
        _editText_directoryPwd = (EditText)this.findViewById(R.id.editText_directoryPwd);
        _editText_prefinterf = (EditText)this.findViewById(R.id.editText_prefinterf);
        _editText_iptos = (EditText)this.findViewById(R.id.editText_iptos);
        _spinner_smscharset = (Spinner) this.findViewById(R.id.spinner_charset);
        _editText_private = (EditText)this.findViewById(R.id.editText_private);
        // The licence field is display only. When MainActivity.LICKEY is null it stays empty and
        // keeps its layout colour. Otherwise its colour shows whether isPro() holds.
        EditText editText_licence = (EditText)this.findViewById(R.id.editText_lickey);
        editText_licence.setEnabled(false);
        if(MainActivity.LICKEY != null)
        {
        	editText_licence.setText(MainActivity.LICKEY);
        	if(MainActivity.isPro())
        		editText_licence.setTextColor(0xFFFFFF00); // Yellow
        	else
        		editText_licence.setTextColor(0xFFFF0000); // Red
        }
        Button buttonQuit = (Button) this.findViewById(R.id.button_terminate_advanced);
        buttonQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	            // Opening the menu pauses this activity, and onPause saves the fields, so no
	            // explicit save is needed here.
	            Intent i = new Intent(AppContext.get(), ConfigMenuActivity.class);
	            startActivity(i);
			}
        });
        if(MainActivity.isTablet()) { // Tablets: ignore the orientation sensor
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");
        // Reloads on every start, not only after onCreate, so returning from the menu shows the
        // values that the last onPause stored.
        setFromProfile(PREFS_NAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause()");
        // The save must come before the flag is raised. The flag is set on every pause, even when
        // nothing was edited.
        saveToProfile(PREFS_NAME);
        SipStackWrapper.getInstance()._settings_changed = true;
    }

    public void setFromProfile(String prefProfile)
    {
        // Every getter below passes a default, so a missing preference file or key gives the
        // first-use values instead of failing.
        SharedPreferences stored_params = (getSharedPreferences(prefProfile, MODE_PRIVATE));
    	
    	// registration mode
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.registrations_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_registration.setAdapter(adapter);
        // Only positions 0 to 2 are kept. A stored 5 or -1 becomes 0.
        int registration = stored_params.getInt("stored_registration", 0);
        if (registration < 0 || registration > 2) // 3 registration modes
        {
        	registration = 0;
        }
        _spinner_registration.setSelection(registration);
        // Each spinner gets a new adapter on every onStart, so the lists are rebuilt from
        // resources each time.
        adapter.notifyDataSetChanged();
        
        // display
        String display = stored_params.getString("stored_display", "");
        _editText_display.setText(display);

        // privacy
        boolean privacy = stored_params.getBoolean("stored_privacy", false);
        _checkBox_privacy.setChecked(privacy);
        
        // localports
        String localsipport = stored_params.getString("stored_localsipport", "38090");
        _editText_localsipport.setText(localsipport);
        String localrtpport = stored_params.getString("stored_localrtpport", "21000");
        // WARNING = ONLY EVEN PORT IS VALID !!! (if odd ==> get the "decades")
        int rtpport = 21000;
        try{
            rtpport = Integer.parseInt(localrtpport);
            if(rtpport%2 == 1)
            	rtpport = (rtpport/10)*10;
        }
        catch(Exception ef) 
        { 
        }
        _editText_localrtpport.setText(""+rtpport);

        // acceptDiscovery
        boolean acceptDiscovery = stored_params.getBoolean("stored_acceptDiscovery", true);
        _checkBox_acceptDiscovery.setChecked(acceptDiscovery);

        // directoryURL
        String directoryURL = stored_params.getString("stored_directoryURL", "");
        _editText_directoryURL.setText(directoryURL);
        String directoryPwd = stored_params.getString("stored_directoryPwd", "");
        _editText_directoryPwd.setText(directoryPwd);
        
        // preferences
        String prefInterf = stored_params.getString("stored_prefinterf", "");
        _editText_prefinterf.setText(prefInterf);
        // The IP TOS value is kept as text with "0" as default; it is not parsed here.
        String ipTos = stored_params.getString("stored_iptos", "0");
        _editText_iptos.setText(ipTos);
        
        // charset
        adapter = ArrayAdapter.createFromResource(
                this, R.array.charset_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_smscharset.setAdapter(adapter);
        // The saved position is restored as is; getCharsetByPos turns it into a charset name.
        int charset = stored_params.getInt("stored_smscharset", 0);
        _spinner_smscharset.setSelection(charset);
        adapter.notifyDataSetChanged();
        
        // private
        String privateSMS = stored_params.getString("stored_private", "");
        _editText_private.setText(privateSMS);
    }

    public void saveToProfile(String prefProfile)
    {
        // All puts go into one editor and are committed together by apply at the end, so a save
        // writes every field as one batch.
        SharedPreferences.Editor to_store_params = (getSharedPreferences(prefProfile, MODE_PRIVATE)).edit();

        // registration
        to_store_params.putInt("stored_registration", _spinner_registration.getSelectedItemPosition());

        // display
        String displayname = _editText_display.getText().toString();
        to_store_params.putString("stored_display", displayname);

        // privacy
        boolean privacy = _checkBox_privacy.isChecked();
        to_store_params.putBoolean("stored_privacy", privacy);

        // localports
        String localsipport = _editText_localsipport.getText().toString();
        to_store_params.putString("stored_localsipport", localsipport);
        String localrtpport = _editText_localrtpport.getText().toString();
        to_store_params.putString("stored_localrtpport", localrtpport);

        // acceptDiscovery
        boolean acceptDiscovery = _checkBox_acceptDiscovery.isChecked();
        to_store_params.putBoolean("stored_acceptDiscovery", acceptDiscovery);
        
        // directoryURL
        String directoryURL = _editText_directoryURL.getText().toString();
        // Both branches store the field text; an empty field is stored as an empty string,
        // matching the read default.
        if(directoryURL.length() != 0) {
            to_store_params.putString("stored_directoryURL", directoryURL);
        } else {
            to_store_params.putString("stored_directoryURL", "");
        }
        String directoryPwd = _editText_directoryPwd.getText().toString();
        if(directoryPwd.length() != 0) {
            to_store_params.putString("stored_directoryPwd", directoryPwd);
        } else {
            to_store_params.putString("stored_directoryPwd", "");
        }
        
        // preferences
        String prefInterf = _editText_prefinterf.getText().toString();
        if(prefInterf.length() != 0) {
            to_store_params.putString("stored_prefinterf", prefInterf);
        } else {
            to_store_params.putString("stored_prefinterf", "");
        }
        String ipTos = _editText_iptos.getText().toString();
        to_store_params.putString("stored_iptos", ipTos);

        // charset
    	int charset = _spinner_smscharset.getSelectedItemPosition();
        to_store_params.putInt("stored_smscharset", charset);

        // private
        String privateSMS = _editText_private.getText().toString();
        to_store_params.putString("stored_private", privateSMS);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next setFromProfile already sees these values.
        to_store_params.apply();
    }
    
    // Handle BACK BUTTON CLICKED
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Consumes the back key by returning true. The menu is started instead of the default
    	// finish, and this activity is left in place.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(AppContext.get(), ConfigMenuActivity.class);
            startActivity(i);
            return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
	// SMS
    public static String getCharsetByPos(int charsettype) {
    	// Any position other than 0 or 1 falls back to UTF-8; for example, 7 gives "UTF-8".
    	switch(charsettype) {
    	case 0: return "UTF-8";
    	case 1: return "ISO_8859_1";	
    	}
    	return "UTF-8"; // DEFAULT
    }	
}
