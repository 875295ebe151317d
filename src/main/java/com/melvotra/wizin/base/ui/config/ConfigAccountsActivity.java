/*
 * Lets the user edit SIP account profiles kept in SharedPreferences. Profile 0 is a fixed demo
 * account whose fields are locked except the alias; profiles 1 and up each live in their own
 * preference file named after PREFS_NAME plus "_" and the index. The main PREFS_NAME file holds
 * the profile count (which includes the demo), the selected index and the demo alias. onCreate
 * wires the widgets, onStart reloads the selected profile, a spinner change saves the old profile
 * before loading the new one, and onPause persists the index and fields. profilesSort reorders the
 * stored profiles by account name through temporary files.
 */
package com.melvotra.wizin.base.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A single activity instance holds the selected index in _cur_profile, and every save and load
 * keys the per-profile file from it, so it must be updated only after the previous profile is
 * saved.
 */
public class ConfigAccountsActivity extends Activity implements
		OnItemSelectedListener {

	private Spinner _spinner = null;
	private ConfigSpinnerAdapter _adap = null;
	private ImageButton _eraseButton = null;
	private ImageButton _addButton = null;
	private EditText _editText_accountname = null;
	private EditText _editText_servip = null;
	private EditText _editText_servport = null;
	private EditText _editText_outboundproxy = null;
	private EditText _editText_alias = null;
	private EditText _editText_expires = null;
	private EditText _editText_login = null;
	private EditText _editText_password = null;
	private Spinner _spinner_transport = null;

	/**
	 * Index of the profile on screen. 0 is the demo profile, which is never written to a
	 * per-profile file; n of 1 or more maps to the file "pref_file_n".
	 */
	private int _cur_profile = 0;

	/**
	 * Name of the main file, and also the prefix for the per-profile files, e.g. profile 2 is
	 * stored in "pref_file_2".
	 */
	public static final String PREFS_NAME = "pref_file";
	private static final String TAG = "ConfigAccountsActivity";

	public ConfigAccountsActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate()");
		// Runs before any widget setup because the button handlers and profilesSort reach the
		// application context through AppContext.get().
		AppContext.onInit(this);

		setContentView(R.layout.config_accounts);

		// Set the selection to default
		_cur_profile = 0;

		// Setup the spinner
		_spinner = (Spinner) findViewById(R.id.spinner_profile);
		_adap = new ConfigSpinnerAdapter(this);
		_spinner.setAdapter(_adap);
		_spinner.setOnItemSelectedListener(this);

		// Setup profile deletion button
		_eraseButton = (ImageButton) findViewById(R.id.button_erase_profile);
		_eraseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Erasing happens only through the positive button; the negative button has no
				// listener, so it just closes the dialog.
				AlertDialog d = new AlertDialog.Builder(ConfigAccountsActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.erase_account)
                .setMessage(getString(R.string.do_you_confirm))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    	ConfigAccountsActivity.this.profileErase();
						// Re-enables adding, which the add button's own handler turned off.
						_addButton.setEnabled(true);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create();
         // The message view is looked up only after show(), once the dialog's layout exists, so
         // its text can be shrunk to 14.
         d.show();
         ((TextView)d.findViewById(android.R.id.message)).setTextSize(14);
			}
		});

		// Setup profile addition button
		_addButton = (ImageButton) findViewById(R.id.button_add_profile);
		_addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences pref = getSharedPreferences(
						PREFS_NAME, MODE_PRIVATE);
				// The stored count includes the demo profile, so the new profile's index equals
				// the old count. For example, a count of 3 (demo, 1 and 2) gives new profile 3,
				// and the count becomes 4.
				int nbProfiles = pref.getInt(
						"stored_nb_profiles", 0);
				
				profileAdd(pref, nbProfiles);
				
				// Stays disabled until Terminate or an erase re-enables it, so at most one blank
				// profile is added per pass.
				_addButton.setEnabled(false);
			}
		});

		// Store all editable text fields
		_editText_accountname = (EditText) findViewById(R.id.editText_accountname);
		_editText_servip = (EditText) findViewById(R.id.editText_serverip);
		_editText_servport = (EditText) findViewById(R.id.editText_port);
		_editText_outboundproxy = (EditText) findViewById(R.id.editText_outboundproxy);
		_editText_alias = (EditText) findViewById(R.id.editText_alias);
		_editText_alias.requestFocus();
		_editText_expires = (EditText) findViewById(R.id.editText_expires);
		_editText_login = (EditText) findViewById(R.id.editText_login);
		_editText_password = (EditText) findViewById(R.id.editText_password);
		_spinner_transport = (Spinner) findViewById(R.id.spinner_transport);

		// Setup button "Terminate": validates the alias and returns to the config menu
		((Button) findViewById(R.id.button_terminate_accounts)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Spaces and dots are stripped, e.g. "06 12.34" becomes "061234".
				String alias = _editText_alias.getText().toString().replaceAll(" ", "")
						.replaceAll("\\.", "");
				// The demo profile never rejects input. An empty alias is replaced by a generated
				// demo alias seeded with this listener's hashCode, and a 12-character "+33" number
				// such as "+33612345678" becomes "0612345678" before it is stored as the demo
				// alias.
				if (_cur_profile == 0) {
					if (alias.length() == 0) {
						MainActivity.createDemoAlias(hashCode());
						alias = MainActivity.getDemoAlias();
					}
					// Convert international French numbers to the national form
					if (alias.length() == 12 && alias.startsWith("+33"))
						alias = "0" + alias.substring(3);
					MainActivity.setDemoAlias(alias);
				} else if (alias.length() == 0) {
					Toast.makeText(AppContext.get(), R.string.enter_at_least_an_alias, Toast.LENGTH_SHORT).show();
					return;
				}
				// Writing the cleaned alias back means the saveToProfile call in onPause,
				// triggered by leaving for the menu, stores the stripped form.
				_editText_alias.setText(alias);
				_addButton.setEnabled(true);
				Intent intent = new Intent(AppContext.get(), ConfigMenuActivity.class);
				startActivity(intent);
			}
		});

		// Update fields with default profile
		this.processForDefaultProfile();
		
		// On tablets the orientation no longer follows the sensor.
		if(MainActivity.isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/** Called when activity becomes visible */
	@Override
	public void onStart() {
		super.onStart();

		Log.v(TAG, "onStart()");

		// Synchronize ui
		_adap.notifyDataSetChanged();
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// The selected index is reread from disk on every start, so a value written by profileAdd
		// or profilesSort while the screen was hidden takes effect here.
		_cur_profile = pref.getInt("stored_current_profile",0);

		// Update editable text fields from stored data
		setFromProfile(PREFS_NAME+"_"+_cur_profile);

		// Select the current profile in the spinner
		_spinner.setSelection(_cur_profile);

		// Needed after setFromProfile because loading fields never changes the enabled states, and
		// for profile 0 this call also replaces the account name shown.
		this.processForDefaultProfile();
		
	}

	/** Called when activity becomes hidden */
	@Override
	public void onPause() {
		super.onPause();

		Log.v(TAG, "onPause()");

		// Store current profile selected by user
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The index and demo alias go to the main file even when profile 0 is selected, since the
		// demo alias is not kept in any per-profile file.
		editor.putInt("stored_current_profile",
				_cur_profile);
		editor.putString("stored_demo_alias",
				MainActivity.getDemoAlias());
		editor.apply();

		// Store all fields of current profile
		if (_cur_profile > 0) {
			// Profile 0 is skipped; its values come from constants in setFromProfile.
			saveToProfile(PREFS_NAME+"_"+_cur_profile);
		}

		// The shared SipStackWrapper's _settings_changed flag is set on every pause, whether or
		// not any field was edited.
		SipStackWrapper.getInstance()._settings_changed = true;
	}

	/** Set activity components and data with data stored at given profile index */
	public void setFromProfile(String prefFile) {

		// An index of -1 leaves every field as it is.
		if (_cur_profile==-1)
			return;

		// Read profile settings
		SharedPreferences settings = getSharedPreferences(prefFile,MODE_PRIVATE);

		if (_cur_profile > 0) {
			String builtAccountname = settings.getString(
					"stored_alias", "")
					+ "@"
					+ settings.getString("stored_servip", "")
					+ ":"
					+ settings.getString("stored_servport",
							"5060");
			String s = settings.getString("stored_accountname","");
			// When the stored name equals the synthesized one, the field is left empty and shows
			// that name only as a hint. The next save then regenerates the name from the current
			// alias, server and port instead of freezing the old one.
			if (s.equals(builtAccountname)) {
				s = "";
				_editText_accountname.setHint(builtAccountname); 
			} 
			_editText_accountname.setText(s);
			s = settings.getString("stored_servip",
					"192.168.4.2");
			_editText_servip.setText(s);
			s = settings.getString("stored_servport", "5060");
			_editText_servport.setText(s);
			s = settings.getString("stored_outboundproxy", "");
			_editText_outboundproxy.setText(s);
			s = settings.getString("stored_alias", "");
			_editText_alias.setText(s);
			s = settings.getString("stored_ttl", "120");
			_editText_expires.setText(s);
			s = settings.getString("stored_login", "");
			_editText_login.setText(s);
			s = settings.getString("stored_password", "");
			_editText_password.setText(s);

			// Transports list
			final ArrayAdapter<CharSequence> ad = ArrayAdapter
					.createFromResource(this, R.array.transport_array,
							R.layout.spinner_item);
			ad.setDropDownViewResource(R.layout.spinner_item);
			_spinner_transport.setAdapter(ad);
			// A stored transport outside 0..2 falls back to entry 0.
			int i = settings.getInt("stored_transport",0);
			if (i < 0 || i > 2)
				i = 0;
			_spinner_transport.setSelection(i);
			ad.notifyDataSetChanged();
		}
		else {
			// The demo profile's fields are constants plus the current demo alias; nothing is read
			// from a preference file.
			_editText_accountname.setText("Demo Provider");
			_editText_servip.setText(MainActivity.DEMO_ACCOUNT_SERVER);
			_editText_servport.setText("15062");
			_editText_outboundproxy.setText("");
			_editText_alias.setText(MainActivity.getDemoAlias());
			_editText_expires.setText("60");
			_editText_login.setText("DEMO_LOGIN_PLACEHOLDER");
			_editText_password.setText("DEMO_PASSWORD_PLACEHOLDER");
			_spinner_transport.setSelection(0);
			final ArrayAdapter<CharSequence> ad = ArrayAdapter
					.createFromResource(this, R.array.transport_array,
							R.layout.spinner_item);
			ad.setDropDownViewResource(R.layout.spinner_item);
			_spinner_transport.setAdapter(ad);

		}
	}

	/** Stores current activity data at given profile */
	public void saveToProfile(String prefFile) {

		// Store profile settings
		SharedPreferences settings = getSharedPreferences(prefFile, MODE_PRIVATE);
		String defAlias = _editText_alias.getText().toString();

		String defServip = _editText_servip.getText().toString();
		String defServport = _editText_servport.getText().toString();
		String defOutboundProxy = _editText_outboundproxy.getText().toString();
		String defAccount = _editText_accountname.getText().toString();
		if (defAccount.length() == 0) {
			String host = defServip.length()==0 ? defOutboundProxy : defServip;
			if(defAlias.length()==0) defAlias="2000";
			defAccount=defAlias+"@"+host+":"+defServport;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("stored_accountname",defAccount);
		editor.putString("stored_servip",defServip);
		editor.putString("stored_servport",defServport);
		editor.putString("stored_outboundproxy",defOutboundProxy);
		editor.putString("stored_alias", defAlias);
		editor.putString("stored_ttl", _editText_expires.getText().toString());
		String s = _editText_login.getText().toString();
		// An empty login or password is not written, so clearing the field keeps the previously
		// stored value.
		if(s.length()!=0) editor.putString("stored_login", s);
		s = _editText_password.getText().toString();
		if(s.length()!=0) editor.putString("stored_password", s);
		editor.putInt("stored_transport",_spinner_transport.getSelectedItemPosition());
		editor.apply(); 
	 
	}

	/**
	 * Every key, including stored_vmailNum which this screen does not edit, is copied with the
	 * same defaults the loaders use. Missing keys in the source therefore become explicit default
	 * values in the target.
	 */
	public void profileCopy(String from, String to) {
		SharedPreferences settings_from = getSharedPreferences(from,
				MODE_PRIVATE);
		SharedPreferences settings_to = getSharedPreferences(to, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings_to.edit();
		editor.putString("stored_accountname",
				settings_from.getString("stored_accountname",
						""));
		editor.putString("stored_servip",
				settings_from.getString("stored_servip",
						"192.168.4.2"));
		editor.putString("stored_servport",
				settings_from.getString("stored_servport",
						"5060"));
		editor.putString("stored_outboundproxy",
				settings_from.getString(
						"stored_outboundproxy", ""));
		editor.putString("stored_alias",
				settings_from.getString("stored_alias", ""));
		editor.putString("stored_ttl",
				settings_from.getString("stored_ttl", "120"));
		editor.putString("stored_login",
				settings_from.getString("stored_login", ""));
		editor.putString("stored_password",
				settings_from.getString("stored_password",
						""));
		editor.putInt("stored_transport",
				settings_from.getInt("stored_transport", 0));
		editor.putString("stored_vmailNum",
				settings_from.getString("stored_vmailNum", ""));

		editor.apply(); 
	  
	}

	/** Adds a new profile to the pref file. */
	private void profileAdd(SharedPreferences pref, int nbProfiles) {

		SharedPreferences.Editor editor = pref.edit();
		// The new index is the old count, and both the count and the selection are written to the
		// main file before the fields are reset.
		_cur_profile = nbProfiles;
		
		Log.d(TAG, "profileAdd: _cur_profile="+_cur_profile+"  "+"nbProfiles="+nbProfiles);
		
		editor.putInt("stored_nb_profiles",
				_cur_profile + 1);
		editor.putInt("stored_current_profile",
				_cur_profile);
		editor.apply(); 
	
		// Selecting the new position may fire onItemSelected, which saves and loads by
		// _cur_profile, already set to the new index.
		_spinner.setSelection(_cur_profile);
		
		_editText_accountname.setText("");
		_editText_servip.setText(R.string.defSipServer);
		_editText_servport.setText(R.string.defSipServPort);
		_editText_alias.setText("");
		_editText_login.setText("");
		_editText_password.setText("");
		_editText_expires.setText(R.string.defSipTTL);
		_editText_outboundproxy.setText("");
		
		// Unlocks the fields, since the new index is always 1 or more.
		this.processForDefaultProfile();
	}

	/** Removes an existing profile from the pref file. */
	private void profileErase() {

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int nbProfiles = pref
				.getInt("stored_nb_profiles", 0);
		int selected = _cur_profile;

		// Shifts every profile above the erased one down by one. With a count of 4 (0 to 3),
		// erasing 1 copies 2 to 1 and 3 to 2; file 3 is then cleared and the count becomes 3.
		for (int i = selected; i < nbProfiles - 1; i++)
			profileCopy(PREFS_NAME+"_"+(i+1), PREFS_NAME+"_"+(i));

		// With a count of 1 or less only the demo exists, so no file is cleared and the count is
		// kept.
		if (nbProfiles > 1) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME+"_"+(nbProfiles-1),MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.apply();

			// Sets new number of profiles
			editor = pref.edit();
			editor.putInt("stored_nb_profiles",
					nbProfiles - 1);
			editor.apply(); 
		}
		// Updates selection
		if (selected > 0)
			_cur_profile = selected - 1;
		
		// Setup editable text fields
		setFromProfile(PREFS_NAME+"_"+_cur_profile);
		// The selection moves to the profile below the erased one, or stays at 0.
		_spinner.setSelection(_cur_profile);
		// Refreshes the spinner after the stored count has changed.
		_adap.notifyDataSetChanged();

		Toast.makeText(this, R.string.the_account_has_been_erased, Toast.LENGTH_SHORT).show();
	}

	/**
	 * -------------------------------- Spinner callbacks
	 * --------------------------------
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Switching happens only while the alias field is non-empty; otherwise the new selection
		// is ignored and _cur_profile keeps its value.
		if(this._editText_alias.getText().length()>0){
			// Saves modifications to profile
			if (_cur_profile > 0) {
				// The outgoing profile is saved under its old index before _cur_profile changes,
				// so its edits are not written into the newly chosen file.
				saveToProfile(PREFS_NAME+"_"+_cur_profile);
			}
	
			// Updates selection and ui
			_cur_profile = position;
			setFromProfile(PREFS_NAME+"_"+_cur_profile);
	
			this.processForDefaultProfile();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** Locks the demo profile fields and the erase button when the first profile is selected */
	private void processForDefaultProfile() {
		// The demo profile keeps only the alias editable and cannot be erased. Its displayed
		// account name is always the string resource, whatever setFromProfile wrote.
		if (_cur_profile == 0) {
			_eraseButton.setEnabled(false);
			_editText_accountname.setText(R.string.DemoMelvoTra);
			_editText_accountname.setEnabled(false);
			_editText_servip.setEnabled(false);
			_editText_servport.setEnabled(false);
			_editText_outboundproxy.setEnabled(false);
			_editText_alias.setEnabled(true);
			_editText_expires.setEnabled(false);
			_editText_login.setEnabled(false);
			_editText_password.setEnabled(false);
			_spinner_transport.setEnabled(false);
		} else {
			_eraseButton.setEnabled(true);
			_editText_accountname.setEnabled(true);
			_editText_servip.setEnabled(true);
			_editText_servport.setEnabled(true);
			_editText_outboundproxy.setEnabled(true);
			_editText_alias.setEnabled(true);
			_editText_expires.setEnabled(true);
			_editText_login.setEnabled(true);
			_editText_password.setEnabled(true);
			_spinner_transport.setEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the config menu as a new activity instead of letting the default behavior
		// run, and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AppContext.get(), ConfigMenuActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sorts profiles 1 and up by account name, ignoring case, and leaves the demo at 0. It stores
	 * and returns the new index of the profile that was selected before sorting.
	 */
	protected static int profilesSort() {

		ArrayList<SharedPreferences> profiles = new ArrayList<SharedPreferences>();
		SharedPreferences startpref = AppContext.get().getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		// Subtracting 1 drops the demo, so this counts only the per-profile files 1 to nbProfiles.
		int nbProfiles = startpref.getInt(
				"stored_nb_profiles", 0) - 1;
		int startProfile = startpref.getInt(
				"stored_current_profile", 0);
		SharedPreferences startProfilePref = null;

		for (int i = 0; i < nbProfiles; i++) {
			SharedPreferences profile = AppContext.get().getSharedPreferences(PREFS_NAME+"_"+(i+1),MODE_PRIVATE);
			if ((i + 1) == startProfile)
				startProfilePref = profile;
			profiles.add(profile);
		}

		Collections.sort(profiles, new Comparator<SharedPreferences>() {
			public int compare(SharedPreferences o1, SharedPreferences o2) {
				String s1 = o1.getString("stored_accountname",
						"");
				String s2 = o2.getString("stored_accountname",
						"");
				return s1.toLowerCase().compareTo(s2.toLowerCase());
			}
		});
		
		for (int i = 0; i < profiles.size(); i++) {
			SharedPreferences profile = profiles.get(i);
			// The previously selected profile is found by comparing against the preferences
			// instance picked up in the first loop, which is the same object held in the list.
			if (profile.equals(startProfilePref))
				startProfile = i + 1;
			
			// The sorted data goes to temporary "TMS_" files first. Writing straight into
			// "pref_file_n" would overwrite profiles not yet read: with B in file 1 and A in file
			// 2, writing A into file 1 would lose B before it reached file 2.
			SharedPreferences settings = AppContext.get().getSharedPreferences("TMS_"+(i+1), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("stored_accountname",
					profile.getString("stored_accountname", ""));
			editor.putString("stored_servip", profile
					.getString("stored_servip", "192.168.4.2"));
			editor.putString("stored_servport", profile
					.getString("stored_servport", "5060"));
			editor.putString("stored_outboundproxy", profile
					.getString("stored_outboundproxy", ""));
			editor.putString("stored_alias", profile
					.getString("stored_alias", "2000"));
			editor.putString("stored_ttl", profile
					.getString("stored_ttl", "120"));
			editor.putString("stored_login",
					profile.getString("stored_login", ""));
			editor.putString("stored_password", profile
					.getString("stored_password", ""));
			editor.putInt("stored_transport",
					profile.getInt("stored_transport", 0));
			editor.putString("stored_vmailNum",
					profile.getString("stored_vmailNum", ""));
			editor.apply(); 
		}
		
		SharedPreferences.Editor editor = startpref.edit();
		editor.putInt("stored_current_profile", startProfile);
		editor.apply(); 

		// Copies the sorted data from the temporary files back into files 1 to n in order.
		for (int i=0; i < profiles.size(); i++){
			SharedPreferences settings = AppContext.get().getSharedPreferences("TMS_"+(i+1), MODE_PRIVATE);
			SharedPreferences settings2 = AppContext.get().getSharedPreferences(PREFS_NAME+"_"+(i+1),MODE_PRIVATE);
			editor = settings2.edit();
			editor.putString("stored_accountname",
					settings.getString("stored_accountname", ""));
			editor.putString("stored_servip",
					settings.getString("stored_servip", "192.168.4.2"));
			editor.putString("stored_servport",
					settings.getString("stored_servport", "5060"));
			editor.putString("stored_outboundproxy", 
					settings.getString("stored_outboundproxy", ""));
			editor.putString("stored_alias", 
					settings.getString("stored_alias", ""));
			editor.putString("stored_ttl", 
					settings.getString("stored_ttl", "120"));
			editor.putString("stored_login",
					settings.getString("stored_login", ""));
			editor.putString("stored_password",
					settings.getString("stored_password", ""));
			editor.putInt("stored_transport", 
					settings.getInt("stored_transport", 0));
			editor.putString("stored_vmailNum",
					settings.getString("stored_vmailNum", ""));
			editor.apply(); 
		}
		
		// Clears the temporary files once their contents have been copied back.
		for (int i=0; i < profiles.size(); i++){
			SharedPreferences settings = AppContext.get().getSharedPreferences("TMS_"+(i+1), MODE_PRIVATE);
			editor = settings.edit();
			editor.clear();
			editor.apply();
		}
		
		return startProfile;
	}
	

}
