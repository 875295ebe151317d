/*
 * Edits the five message server settings stored in the "pref_file_msg" preferences, which are the
 * same file the config menu backs up as pref_file_msg.xml. The fields are filled from the
 * preferences in onStart and written back in onPause, and each pause also flags the SIP layer to
 * reload its settings. Both the terminate button and the back key start the config menu activity
 * rather than finishing this one, and leaving this way pauses the activity and so saves the
 * fields.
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
import android.widget.Button;
import android.widget.EditText;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

public class ConfigMsgActivity extends Activity
{
    private static final String TAG = "ConfigMsgActivity";
    public static final String PREFS_NAME = "pref_file_msg";

    private EditText _editText_servernum = null;
    private EditText _editText_serveraddr = null;
    private EditText _editText_serverport = null;
    private EditText _editText_login = null;
    private EditText _editText_pwd = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppContext.onInit(this);

		setContentView(R.layout.config_msg);

        _editText_servernum = (EditText) findViewById(R.id.editText_msgservernum);
        _editText_serveraddr = (EditText) findViewById(R.id.editText_msgserveraddr);
        _editText_serverport = (EditText) findViewById(R.id.editText_msgserverport);
        _editText_login = (EditText) findViewById(R.id.editText_msglogin);
        _editText_pwd = (EditText) findViewById(R.id.editText_msgpwd);

        Button buttonTerminate = (Button) findViewById(R.id.button_terminate_msg);
        buttonTerminate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(AppContext.get(), ConfigMenuActivity.class);
                startActivity(i);

            }});

        if(MainActivity.isTablet())
        {
            // Ignore the orientation sensor
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
	}

    @Override
    public void onStart()
    {
        super.onStart();

        // Fields are reloaded on every start, and onCreate has already bound them, so returning to
        // this screen shows the last saved values.
        setFromProfile(PREFS_NAME);
    }

	@Override
	public void onPause()
	{
	    super.onPause();

	    Log.v(TAG, "onPause()");
        // Whatever the fields hold is saved, empty text included, so clearing a field replaces its
        // default once the screen is paused.
        saveToProfile(PREFS_NAME);

        // The flag is set on every pause, whether or not any value changed.
        SipStackWrapper.getInstance()._settings_changed = true;
	}

    public void setFromProfile(String profile_filename)
    {
        SharedPreferences mPrefs = getSharedPreferences(profile_filename, MODE_PRIVATE);

        String msgservernum = mPrefs.getString("stored_msgservernum","");
        _editText_servernum.setText(msgservernum);

        String msgserveraddr = mPrefs.getString("stored_msgserveraddr","");
        _editText_serveraddr.setText(msgserveraddr);

        // The port defaults to "8072" and the password to "12345" only while no value has been
        // saved.
        String msgserverport = mPrefs.getString("stored_msgserverport","8072");
        _editText_serverport.setText(msgserverport);

        String msglogin = mPrefs.getString("stored_msglogin", "");
        _editText_login.setText(msglogin);

        String msgpwd = mPrefs.getString("stored_msgpwd","12345");
        _editText_pwd.setText(msgpwd);

    }

    /**
     * Each value is stored as a string, including the port, so the saved file contains only string
     * entries.
     */
    public void saveToProfile(String profile_filename)
    {
        // Access the Application's Preferences Object to store our Preferences
        SharedPreferences mPrefs = getSharedPreferences(profile_filename, MODE_PRIVATE);

        // When the user is finished editing the Preferences, we can then trigger an
        // Editor object which we can then use to save our new Preferences values
        SharedPreferences.Editor preferencesEditor = mPrefs.edit();

        preferencesEditor.putString("stored_msgservernum", _editText_servernum.getText().toString());

        preferencesEditor.putString("stored_msgserveraddr", _editText_serveraddr.getText().toString());

        preferencesEditor.putString("stored_msgserverport", _editText_serverport.getText().toString());

        preferencesEditor.putString("stored_msglogin", _editText_login.getText().toString());

        preferencesEditor.putString("stored_msgpwd", _editText_pwd.getText().toString());

        // Commit the Changes
        preferencesEditor.apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event)
    {
        // The back key is consumed and opens the config menu; every other key goes to the default
        // handling.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
				Intent i = new Intent(AppContext.get(), ConfigMenuActivity.class);
				startActivity(i);
                return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
