/*
 * Loads the user's stored SIP profile into the stack configuration and runs the home screen of the
 * phone and messaging UI. It also keeps app-wide static state that other classes read through
 * static getters: codecs, audio objects, license flags, the demo alias and message-server
 * settings. The stack singleton is fetched in onCreate. onStart reloads the profile only when the
 * stack flags changed settings and no call is active. onResume registers this activity as stack
 * and line-manager listener and acts on the pending intent; onPause undoes both registrations.
 * Stack and line-manager callbacks post their UI work through runOnUiThread, and most stack access
 * happens under SipStackWrapper.DATA_LOCK.
 */
package com.melvotra.wizin.base.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.audio.AudioCodecPCMA;
import com.melvotra.wizin.base.audio.AudioCodecPCMU;
import com.melvotra.wizin.base.audio.AudioDevices;
import com.melvotra.wizin.base.audio.RtpProcessor;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.ContactManager;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipCallGroup;
import com.melvotra.wizin.base.sip.SipRegistrationProfile;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.about.AboutActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.config.ConfigAdvancedActivity;
import com.melvotra.wizin.base.ui.config.ConfigMediaActivity;
import com.melvotra.wizin.base.ui.config.ConfigMenuActivity;

import brariTra.JSC_Config;
import brariTra.JSC_SMS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import calrilio.g729a.G729A;

/**
 * Main class of Wizin
 * The Activity class is called when Wizin is opened.
 *
 */
public class MainActivity extends FragmentActivity implements SipStackWrapper.Listener, LineManager.Listener  {

	private static final String TAG = "MainActivity";	
	
	// LICKEY : license key read from lic.txt, if any
	public static String LICKEY = null;
	
	public static final int LIMITED_MAXCALL_BASE = 3;

	public static final int LIMITED_MAXCALL_PRO = 8;
	
	public static final int LIMITED_MAXDISCOVER_BASE = 2;

	// in milliseconds
	public static final int LIMITED_DEMOCALLDURATION_BASE = 60000;	
	
	// demo account
	public static final String DEMO_ACCOUNT_NAME  = "Demo Example";
	/**
	 * Taken from the system property wizin.demo.server when it is set, otherwise the built-in
	 * default; loadConfig uses it as the domain whenever profile 0 is selected.
	 */
	public static final String DEMO_ACCOUNT_SERVER = System.getProperty("wizin.demo.server", "203.0.113.10");
	public static final String DEMO_ACCOUNT_LOGIN = "DEMO_LOGIN_PLACEHOLDER";
	public static final String DEMO_ACCOUNT_PWD = "DEMO_PASSWORD_PLACEHOLDER";
	/**
	 * Port, TTL and transport index copied into the config for the demo profile; transport 0 is
	 * also the default loadConfig reads for stored_transport.
	 */
	public static final int DEMO_ACCOUNT_PORT = 15062;
	public static final int DEMO_ACCOUNT_TTL = 60;
	public static final int DEMO_ACCOUNT_TRANSPORT = 0;
	
	// Call modes : 0=Phone, 1=Message
	protected static final int CM_PHONE = 0;
	protected static final int CM_MESSAGE = 1;
	
	/**
	 * Either CM_PHONE or CM_MESSAGE; onResume resets it to CM_PHONE unless the intent carries
	 * bmode 257, and the Back key and the callbacks read it to choose which fragment to refresh.
	 */
	private int          _callMode = CM_PHONE;
	
	/**
	 * Set in onCreate from the layout; several callbacks check it for null before use.
	 */
	private HomeTabFragment _homeTabFragment = null;
	
	/**
	 * Singleton from SipStackWrapper.getInstance(); onStart, onResume and the menu use it without
	 * a null check, so onCreate must have set it.
	 */
	private SipStackWrapper  _sipstack = null;
	
	/**
	 * Static fields from here on are shared by every instance of this activity; _myAlias and
	 * _myContact are refreshed in each onStart from the stack's registered alias.
	 */
	private  static String _myAlias = null;
	private  static Contact _myContact = null;
	private static MessageEntry _newMessageOut = null;
	private static AudioCodecPCMA  _codecPCMA = null;
	private static AudioCodecPCMU  _codecPCMU = null;
	private static RtpProcessor    _rtpProcessor = null;
	private static AudioDevices    _audioDevices = null;
	/**
	 * Changed only through increaseNbAudioDispatcher and decreaseNbAudioDispatcher, which keep it
	 * at zero or above.
	 */
	private static int             _nbAudioDispatcher = 0;
	private static String          _version = "???";
	private static boolean 	       _firstUse = false;
	private static boolean         _isPro = false;
	private static String          _demoAlias = null;
	/**
	 * One-shot text shown in a dialog at the next onResume and then cleared.
	 */
	private static String 		   _alertOnEndCall = null; 
	private static int 			   _screenHeight = 0;
	private static boolean         _isTablet = false;	
	private static String 		   _licExpires = null;
	private static boolean		   _licExpired = false;
	
	/**
	 * Loaded from pref_file_msg by loadConfig and exposed through static getters; the port stays
	 * as text until getMsgServerPort parses it.
	 */
	private static String          _msgServerAddr = null;
	private static String          _msgServerPort = null;
	private static String          _msgLogin = null;
	private static String          _msgPwd = null;
	
	private static boolean         _g729LibFound = false;
	
	/**
	 * Set by bit 4 of the private setting; when true, loadConfig skips lic.txt and marks the
	 * license expiry as SIMU_NO_LIC.
	 */
	private boolean         _simuNoLic = false;
	
	/**
	 * Both flags are reset and may be set again from bits 16 and 8 of the private setting on every
	 * loadConfig.
	 */
	private static boolean               _smsHdr = false;
	private static boolean               _goodbyeDtmf0 = false;
	
	/**
	 * Current blinkers; processLeds stops them before creating new ones, so at most one of each is
	 * started by this activity at a time.
	 */
	private BlinkLed               _blinkMissed = null;
	private BlinkLed               _blinkMwi = null;
	
	// for AdMob
	private AdView _adView = null;
	/**
	 * Last status passed to onStatusChange, -1 until the first call; displayRegInfo turns it into
	 * a label.
	 */
	private int    _last_status = -1;

	/**
	 * Brings this activity to the front from code that holds only the application context:
	 * NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP removes
	 * activities above an existing instance so that instance is reused.
	 */
	public static void gotoMe() {
		Intent ui = new Intent(AppContext.get(), MainActivity.class);
		ui.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ui.setAction(Intent.ACTION_MAIN);
		AppContext.get().startActivity(ui);		
	}

	// load configuration from settings.
	protected void loadConfig(JSC_Config cfg) {

		// Fills cfg from the preference files in order: profile index, media, advanced, then
		// message settings. Profile 0 means the built-in demo account; any other index n reads
		// pref_file_n. A missing stored_current_profile (-1) marks first use, which writes
		// defaults to every file before they are read back below.
		SharedPreferences p = getSharedPreferences("pref_file", MODE_PRIVATE);
		int current_profile = p.getInt("stored_current_profile", -1);
		int nb_profile = p.getInt("stored_nb_profiles", 0);
		_demoAlias = p.getString("stored_demo_alias", "");
		
		// First use selects profile 0, increments the profile count and sets _firstUse, which
		// makes onStart open the settings screen.
		if (current_profile == -1) {
			
			_firstUse = true;
			current_profile = 0;

			// The alias is created before it is written to stored_demo_alias below; this object's
			// hash code seeds the random fallback.
			MainActivity.createDemoAlias(this.hashCode());
			
			SharedPreferences.Editor editor = p.edit();
			editor.putInt("stored_nb_profiles", nb_profile + 1);
			editor.putInt("stored_current_profile", current_profile);
			editor.putString("stored_demo_alias", _demoAlias);
			editor.apply();

			// Codec defaults are positions 1, 2 and 0, which ConfigMediaActivity.getCodecByPos
			// turns into codecs when read back.
			p = getSharedPreferences("pref_file_media", MODE_PRIVATE);			
			editor = p.edit();
			// Index 0 later turns RFC 2833 off; the read default of 1 applies only when the key is
			// absent.
			editor.putInt("stored_dtmf", 0);										
			editor.putInt("stored_codec1", 1);
			editor.putInt("stored_codec2", 2);
			editor.putInt("stored_codec3", 0);
			editor.putInt("stored_ptime", 0);
			editor.putInt("stored_ptimeg729", 0);
			editor.putInt("stored_srtp", 0);
			editor.apply();
						
			p = getSharedPreferences("pref_file_msg", MODE_PRIVATE);

			editor = p.edit();
			editor.putString("stored_msgservernum", "");
			editor.putString("stored_msgserveraddr", "");
			editor.putString("stored_msgserverport", "");
			editor.putString("stored_msglogin", "");
			editor.putString("stored_msgpwd", "");
			editor.apply();
			
			p = getSharedPreferences("pref_file_adv", MODE_PRIVATE);

			editor = p.edit();
			editor.putInt("stored_registration", 0);
			// Putting null removes the key in SharedPreferences, so later reads of these keys
			// return the defaults passed to getString.
			editor.putString("stored_display", null);
			editor.putBoolean("stored_privacy", false);
			
			// Local ports are built from the alias: the two characters before its last one plus 0,
			// prefixed 38 for SIP and 21 for RTP. Example: alias 70123456 gives 450, so SIP port
			// 38450 and RTP port 21450; an alias of 3 characters or fewer gives 38000 and 21000.
			String sip = "000";
			if (_demoAlias.length() > 3)
				sip = _demoAlias.substring(_demoAlias.length() - 3, _demoAlias.length() - 1) + "0";
			int s=38660;
			int r;
			// If the first parse fails, s keeps 38660 and r becomes 21110; if only the second
			// fails, s already holds the derived port.
			try {
				s = Integer.parseInt("38" + sip);
				r = Integer.parseInt("21" + sip);
			}
			catch (Exception e) { 
				Log.e(TAG, "Error building default local port : " + e);
				r = 21110;
			}
			editor.putString("stored_localsipport", "" + s);
			editor.putString("stored_localrtpport", "" + r);
			editor.putBoolean("stored_acceptDiscovery", true);			
			editor.putString("stored_directoryURL", null);
			editor.putString("stored_directoryPwd", null);			
			editor.putString("stored_prefinterf", null);
			editor.putString("stored_iptos", null);
			editor.putInt("stored_smscharset", 0);
			editor.putString("stored_private", null);			
			
			editor.apply();
		} 
		
		// Covers an empty stored alias outside first use; the new alias is kept only in memory
		// here and is not saved.
		if (_demoAlias.length() == 0) createDemoAlias(this.hashCode());
		
		// For the demo profile every account field comes from the DEMO_ACCOUNT constants, whatever
		// a stored profile holds.
		if (current_profile == 0) { // demo account
			cfg.setAlias(_demoAlias);
			cfg.setDomain(DEMO_ACCOUNT_SERVER);
			cfg.setServerSipPort(DEMO_ACCOUNT_PORT);
			cfg.setTtl(DEMO_ACCOUNT_TTL);
			cfg.setLogin(DEMO_ACCOUNT_LOGIN);
			cfg.setPassword(DEMO_ACCOUNT_PWD);
			cfg.setProtocol(DEMO_ACCOUNT_TRANSPORT);
		}
		else {
			// Each getString default is the config's current value, so a missing key leaves that
			// field unchanged.
			p = getSharedPreferences("pref_file_" + current_profile,	MODE_PRIVATE);

			// Get settings and store in config.
			cfg.setAlias(p.getString("stored_alias", cfg.getAlias()));
			cfg.setDomain(p.getString("stored_servip", cfg.getDomain()));

			String tmp = p.getString("stored_outboundproxy", cfg.getOutboundProxy());
			cfg.setOutboundProxy(  (tmp != null && tmp.length() == 0) ? null : tmp);

			tmp = p.getString("stored_servport", String.valueOf(cfg.getServerSipPort()));
			// 5060 is used only when the stored text is not a number; a missing key already yields
			// the config's current port as text.
			int i = 5060;
			try { i = Integer.parseInt(tmp); } catch (NumberFormatException nfe) { }
			cfg.setServerSipPort(i);

			// Login falls back to the alias; the password falls back to the login, or to the alias
			// when the login is empty.
			tmp = cfg.getAlias();
			cfg.setLogin(p.getString("stored_login", tmp));

			tmp = cfg.getLogin();
			if (tmp.length() == 0)
				tmp = p.getString("stored_password", cfg.getAlias());
			else
				tmp = p.getString("stored_password", tmp);
			cfg.setPassword(tmp);

			tmp = p.getString("stored_ttl", String.valueOf(cfg.getTtl()));
			// Same rule as the port: 120 only when the stored text does not parse.
			i = 120;
			try { i = Integer.parseInt(tmp); } catch (NumberFormatException nfe) { }
			cfg.setTtl(i);

			cfg.setProtocol(p.getInt("stored_transport", 0));
		}
		p = getSharedPreferences("pref_file_media", MODE_PRIVATE);

		// Only the value 1 enables RFC 2833 DTMF; any other stored value disables it.
		int i = p.getInt("stored_dtmf", 1);
		if (i == 1) 
			cfg.setRfc2833(true);
		else 
			cfg.setRfc2833(false);

		// G729 (18) is only used in pro version when the library is available
		Vector<Integer> cl = new Vector<Integer>();
		// Each of the three stored positions maps to a codec id; -1 is dropped, and 18 is kept
		// only when isPro and isG729LibFound both hold. The list keeps the order codec1, codec2,
		// codec3, minus rejected entries, so it can hold from zero to three codecs.
		int v = p.getInt("stored_codec1", 1);
		v = ConfigMediaActivity.getCodecByPos(v);
		if ((v != -1) && ((v != 18) || (isPro() && isG729LibFound()))) cl.addElement(v);
		v = p.getInt("stored_codec2", 2);
		v = ConfigMediaActivity.getCodecByPos(v);		
		if ((v != -1) && ((v != 18) || (isPro() && isG729LibFound()))) cl.addElement(v);
		v = p.getInt("stored_codec3", 0);
		v = ConfigMediaActivity.getCodecByPos(v);		
		if ((v != -1) && ((v != 18) || (isPro() && isG729LibFound()))) cl.addElement(v);
		
		cfg.setCodecList(cl);

		// Stored indexes count 10 above 20: index 0 gives 20, 1 gives 30, 2 gives 40.
		cfg.setPtime( (p.getInt("stored_ptime", 0) * 10) + 20);
		cfg.setPtimeG729( (p.getInt("stored_ptimeg729", 0) * 10) + 20);
		cfg.setSrtp( p.getInt("stored_srtp", 0));

		p = getSharedPreferences("pref_file_adv", MODE_PRIVATE);

		// Fill Advanced settings
		cfg.setRegistrationMode(p.getInt("stored_registration", cfg.getRegistrationMode()));

		// Local SIP and RTP ports follow the same parse rule as above, with 38090 and 21000 used
		// when the stored text is not numeric.
		String tmp = String.valueOf(cfg.getLocalSipPort());
		tmp = p.getString("stored_localsipport", tmp);
		i = 38090; 
		try { i = Integer.parseInt(tmp); } catch (NumberFormatException nfe) { }
		cfg.setLocalSipPort(i);

		tmp = String.valueOf(cfg.getFirstRtpPort());
		tmp = p.getString("stored_localrtpport", tmp);
		i = 21000; 
		try { i = Integer.parseInt(tmp); } catch (NumberFormatException nfe) { }
		cfg.setFirstRtpPort(i);

		cfg.setDisplay(p.getString("stored_display", cfg.getDisplay()));
		cfg.setAnonymous(p.getBoolean("stored_privacy", false));
		cfg.setDiscoveryAccepted(p.getBoolean("stored_acceptDiscovery", true));

		cfg.setDirectoryURL(p.getString("stored_directoryURL", cfg.getDirectoryURL()));
		cfg.setDirectoryPwd(p.getString("stored_directoryPwd", cfg.getDirectoryPwd()));
		tmp = p.getString("stored_prefinterf", cfg.getLocalInterface());
		// An empty interface name becomes null, as for the outbound proxy.
		cfg.setLocalInterface((tmp != null && tmp.length() == 0) ? null : tmp);
		
		// A missing key keeps the config's TOS value; stored text that does not parse gives 0.
		tmp = String.valueOf(cfg.getIpTos());
		tmp = p.getString("stored_iptos", tmp);
		i = 0; 
		try { i = Integer.parseInt(tmp); } catch (NumberFormatException nfe) { }
		cfg.setIpTos(i);

		cfg.setSmsCharset( ConfigAdvancedActivity.getCharsetByPos(p.getInt("stored_smscharset", 0)) );
		
		// Reset first so that clearing the private setting also clears these flags; the log file
		// is likewise set back to none.
		_smsHdr = false;
		_goodbyeDtmf0 = false;
		
		cfg.setLogFile(null);
		// Read only when at least 8 characters long: characters 0-1 and 6-7 are parsed as hex into
		// a and b, and a parse failure leaves both 0. Nothing happens unless a is 126; then each
		// bit of b turns on one option. Example: text starting 7E and ending 05 at characters 6-7
		// gives a=126, b=5, enabling the log file (bit 1) and the simulated no-license mode (bit
		// 4).
		String tmpbis = p.getString("stored_private", "");
		if (tmpbis.length() >= 8) {
			int a = 0, b = 0;
			try {
				a = Integer.parseInt(tmpbis.substring(0, 2), 16);
				b = Integer.parseInt(tmpbis.substring(6, 8), 16);
			}
			catch (Exception e) { 
				Log.e(TAG, "Exception on private field compute: " + e);
			}

			if (a == 126) {
				if ((b&1) == 1) {
					// The log goes to log/sipStack.txt under the app's external files directory;
					// if the folder neither exists nor can be made, a toast is shown and logging
					// stays off.
					File directory = new File(getApplicationContext().getExternalFilesDir(null), "log");
					boolean error = false;
					if (!(directory.exists() || directory.mkdir())) {
						error = true;
					}
					if (!error)
						cfg.setLogFile(directory.getPath() + "/sipStack.txt");
					else
						Toast.makeText(this, "Failed to create log folder", Toast.LENGTH_LONG).show();
				}

				if ((b&4) == 4)
					_simuNoLic = true;
				if ((b&8) == 8)
					_goodbyeDtmf0 = true;
				if ((b&16) == 16)
					_smsHdr = true;
			}
		}

		p = getSharedPreferences("pref_file_msg", MODE_PRIVATE);

		cfg.setVoiceMessagingNumber(p.getString("stored_msgservernum", null));
		_msgServerAddr = p.getString("stored_msgserveraddr", null);
		_msgServerPort = p.getString("stored_msgserverport", null);
		_msgLogin = p.getString("stored_msglogin", null);
		_msgPwd = p.getString("stored_msgpwd", null);

		// Fixed registration retry values and timezone, the same for every profile.
		cfg.setRetryRegTimer(3);
		cfg.setRetryRegNb(0);
		cfg.setTimezone("Europe/Paris");
		
		// Only the first line of lic.txt is read; it must start with lic= and be longer than 5
		// characters, and the rest becomes LICKEY. A read error shows a toast and leaves LICKEY as
		// it was.
		if (!_simuNoLic) {
			File file = new File(getApplicationContext().getExternalFilesDir(null), "lic.txt");
			if (file.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line = br.readLine();					
					if (line != null) {
						if (line.length() > 5 && line.startsWith("lic=")) {
							LICKEY = line.substring(4);
						}
					}
				}
				catch (Exception e) { 
					Toast.makeText(this, R.string.failed_reading_lic, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
			_licExpires = "SIMU_NO_LIC";
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// While the license is flagged expired, Settings opens About instead of the configuration
		// menu.
		if (id == R.id.menu_settings) {
			if (_licExpired)
				startActivity(new Intent(this, AboutActivity.class));
			else
				updatePreferences();
			return true;
		} else if (id == R.id.menu_help) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(getString(R.string.doc_url)));
			startActivity(intent);
			return true;
		} else if (id == R.id.menu_about) {
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		} else if (id == R.id.menu_quit) {
			// Quit is ignored during a call; otherwise the stack is torn down under the lock
			// before the activity finishes.
			synchronized (SipStackWrapper.DATA_LOCK) {
				if (_sipstack.getStatus() == SipStackWrapper.INCALL)
					return true;
				_sipstack.ultrakill();
				finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	// That is the same action as pressing "Settings" item in the option menu.
	private void updatePreferences() {
		// Configuration cannot be opened during a call; a toast says so and nothing is started.
		if (_sipstack.getStatus() == SipStackWrapper.INCALL) {
			Toast.makeText(this, R.string.err_cantopenconf, Toast.LENGTH_SHORT).show();
			return;
		}

		startActivity(new Intent(this, ConfigMenuActivity.class));
	}

	// Called by onResume().
	protected void checkIntentForOrders(Intent i) {
		// Routes on the action, which is prefixed with the package name: the incoming-call action
		// opens CallActivity only while a call is active, SHOW_HISTORY opens the history tab, and
		// any other action, or none, shows the dialpad.
		String action = i.getAction();

		if (action != null) {

			Log.v(TAG, "ckeclIntentForOrders: received intent action : " + action);

			// The activity has to toggle received call.
			if (action.equals(getPackageName() + ".intent.INCOMING_CALL") && _sipstack.getStatus() == SipStackWrapper.INCALL) {
				Intent intentui = new Intent(this, CallActivity.class);
				startActivity(intentui);
			} 
			else if (action.equals(getPackageName() + ".intent.SHOW_HISTORY")) {
				_homeTabFragment.gotoHistoryView();				
			}
			else {
				_homeTabFragment.gotoDialpadView();
			}
			
		} else {
			Log.v(TAG, "received intent action : NULL");
			_homeTabFragment.gotoDialpadView();
		}
		// Erase the intent in memory.
		i.setAction(Intent.ACTION_MAIN);
	}

	@Override 
	public void onNewIntent(Intent intent) { 
		super.onNewIntent(intent); 

		// Replaces the stored intent so the following onResume reads this intent's action and
		// extras rather than those of the intent that first started the activity.
		setIntent(intent);

		Log.v(TAG, "onNewIntent()");
	} 

	// Handle the Back key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In message mode, Back on the dialpad switches to phone mode; elsewhere it returns to the
		// open conversation's history or to the message list. In phone mode, Back on the dialpad
		// asks to quit; elsewhere it returns to the dialpad. The key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (getCallMode() == CM_MESSAGE) {
				if (getHomeTabFragment().getTabState() == HomeTabFragment.DIALPAD_STATE) {
					setCallMode(CM_PHONE);
					getHomeTabFragment().updateHighlights(); 
					getHomeTabFragment().gotoDialpadView();
				} else {
					if (getHomeTabFragment().hasActiveMsgConversation())
						((MessageHistoryFragment) getHomeTabFragment().getCurrentFragment()).displayHisory();
					else
						getHomeTabFragment().gotoMessageView();
				}
			} else {
				// quit app and free the SIP stack
				if (getHomeTabFragment().getTabState() == HomeTabFragment.DIALPAD_STATE)
					popupQuit();
				else
					getHomeTabFragment().gotoDialpadView();				
			}			

			return true;
		}

		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "onCreate begin");
		
		super.onCreate(savedInstanceState);
		
		AppContext.onInit(getApplicationContext());
				
        // Force the overflow menu even on devices with a menu key
        try {
			// Sets the platform's private sHasPermanentMenuKey flag to false by reflection so the
			// overflow menu appears; any failure is ignored and the default menu behaviour stays.
			ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ec) {
        }
        
        // Runtime permissions exist from API 23; only those not yet granted are requested, all at
        // once, with request code 1.
        if(Build.VERSION.SDK_INT >= 23) {
            final List<String> listPermissionsNeeded = new ArrayList<>();

            if(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }

            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }

            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                String[] array = new String[listPermissionsNeeded.size()];
                for(int i=0;i<listPermissionsNeeded.size();i++) array[i] = listPermissionsNeeded.get(i);
				requestPermissions(array, 1);
            }
        }
		
		_sipstack = SipStackWrapper.getInstance();

		// If the stack is being torn down, the activity ends and the process exits instead of
		// building the UI.
		if ((_sipstack != null) && _sipstack._beingkilled) {
			finish();
			System.exit(0);
			return;
		}		

		setContentView(R.layout.home);
		
		_adView = (AdView) findViewById(R.id.adView);
		// Hidden until onStart knows whether ads apply.
		_adView.setVisibility(View.GONE);
		
		_homeTabFragment = (HomeTabFragment) getSupportFragmentManager().findFragmentById(R.id.home_tab);		
		// The right content pane exists only in the two-pane layout; there the home tab starts on
		// the history view.
		if (findViewById(R.id.home_right_content) != null) {
			_homeTabFragment.gotoHistoryView();			
		}

		Log.v(TAG, "onCreate end");		
	}

	@Override
	public void onStart() {

		super.onStart();
		
		Log.v(TAG, "onStart begin");

		synchronized (SipStackWrapper.DATA_LOCK) {
			
			// Get screen dimension
			DisplayMetrics metrics = getResources().getDisplayMetrics();					
			_screenHeight = metrics.heightPixels;			
			// Large and extra-large screen layouts count as tablets; the static flag is never set
			// back to false here.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
					Configuration.SCREENLAYOUT_SIZE_LARGE) {
				_isTablet = true;
			}
			if (_isTablet) {
				// On tablet, ignore the orientation sensor
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
			}
			// if base settings have changed and no call is active, reset everything in the stack.
			if (_sipstack.getStatus() != SipStackWrapper.INCALL && _sipstack._settings_changed) {
				SipRegistrationProfile cfg = new SipRegistrationProfile();
				loadConfig(cfg._sipcfg);
				_sipstack.setProfile(cfg);				
				_sipstack._settings_changed = false;
			}
			// On first launch (set by loadConfig above) the settings screen is opened at once.
			if (_firstUse)
				updatePreferences();
			
			// Read after any reload so the alias matches the profile now in use.
			_myAlias = _sipstack.getRegisteredAlias();		
		}		
		_myContact = ContactManager.findContact(_myAlias, null, true);

		// New draft for outgoing messages, using the current alias.
		_newMessageOut = new MessageEntry(_myAlias);

		// Ads are shown and the ads SDK initialised only when the pro flag is off.
		if (isPro()) {
			_adView.setVisibility(View.GONE);
		} else {
			_adView.setVisibility(View.VISIBLE);
			try {
				MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
			} catch (Exception e) {
				Log.d(TAG, "MainActivity.onStart: MobileAds.init exception=" + e);
			}
		}		
		
		Log.v(TAG, "onStart end");
	}


	@Override 
	protected void onResume() {

		Log.v(TAG, "main.onResume begin");
		
		// Listener registration and intent handling run under the data lock, so they do not
		// interleave with other code holding it, such as the status callback's UI work.
		synchronized (SipStackWrapper.DATA_LOCK) {
			super.onResume();

			_sipstack.setListener(this, true);

			// Interpret intent order when this activity is resumed.
			Bundle extras = getIntent().getExtras();
			// A missing extras bundle gives -1 and a missing key gives 0; both fall through to
			// normal handling.
			int bmode = (extras != null) ? extras.getInt("bmode") : -1; 
			switch(bmode)
			{
			case 258:
				// bmode 258 shows the call screen when a call is active, otherwise shuts the stack
				// down and finishes. Returning skips the intent actions, line-manager registration
				// and ad handling below.
				if (_sipstack.getStatus() == SipStackWrapper.INCALL) {
					Intent intentui = new Intent(this, CallActivity.class);
					startActivity(intentui);
				} else {
					_sipstack.ultrakill();
					finish();
				}
				return; // open current call activity at intent
			case 257:
				_callMode = CM_MESSAGE;
				// Clears the order so a later resume with the same intent does not reopen message
				// history.
				getIntent().putExtra("bmode", 0);
				_homeTabFragment.gotoMessageHistoryView();								
				return; // open sms intent order
			}

			_callMode = CM_PHONE;
			
			try {
				// Errors in intent routing are logged and do not stop the rest of onResume.
				checkIntentForOrders(getIntent());
			}
			catch (Exception ch) { Log.v(TAG, "onResume: checkIntentForOrders exception : " + ch); }			

			if (CallHistory.hasNewMissedCall()) {
				_homeTabFragment.updateHistoryTab();
			}
			
			// Paired with unregisterListener in onPause.
			_sipstack.getLineManager().registerListener(this);
			
			// Process terminated call journal on conversation list
			treatUntreatedTerminatedCalls();
			
			// Shown once: the text is cleared right after the dialog is displayed.
			if (_alertOnEndCall != null) { 
				final AlertDialog dlgAlert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle("Notice").setMessage(_alertOnEndCall).setPositiveButton("OK", new DialogInterface.OnClickListener() { 
					    	public void onClick(DialogInterface dialog, int which) { } 
					    } ).create();
				dlgAlert.show(); 
				TextView textView = (TextView) dlgAlert.findViewById(android.R.id.message);
				textView.setTextSize(14);
				_alertOnEndCall = null;
			}
		}
		
		if (isPro()) {
			Log.v(TAG, "onResume pro isPro=" + isPro());
			_adView.setVisibility(View.GONE);
		} else {
			Log.v(TAG, "onResume pasPro isPro=" + isPro());
			_adView.setVisibility(View.VISIBLE);
			try {
				AdRequest ar = new AdRequest.Builder().build();
				_adView.loadAd(ar);
			} catch (Exception e) {
				Log.d(TAG, "MainActivity.onResume: AdRequest exception=" + e);
			}
		}		

		Log.v(TAG, "onResume end");
	}

	/**
	 * Builds a multi-line summary from the stack's current values. The status line comes from
	 * _last_status unless the stack is in point-to-point mode; null values print as a dash, and
	 * any protocol other than TCP or TLS prints as UDP. The Settings button goes through
	 * updatePreferences, so it still refuses during a call.
	 */
	public void displayRegInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		String msg = "";
		if (_sipstack != null) {
			String status = getString(R.string.not_registered);
			if (_sipstack.getRegistrationMode() == JSC_Config.REG_PTTOPT) {
				status = getString(R.string.point_to_point);
			}
			else {
				if (_last_status == SipStackWrapper.REGISTERED)
					status = getString(R.string.registered);
				else if (_last_status == SipStackWrapper.REGISTERING)
					status = getString(R.string.registering);
				else if (_last_status == SipStackWrapper.INCALL)
					status = getString(R.string.in_call);
			}
			msg = "Status : " + status + "\n";
			String regAlias = _sipstack.getRegisteredAlias();
			msg += "Alias : " + regAlias + "\n";
			String login = _sipstack.getLogin();
			msg += "Login : " + ((login != null) ? login : "") + "\n";
			String prefInterf = _sipstack.getLocalInterface();
			msg += "Interface : " + ((prefInterf != null) ? prefInterf : " -") + "\n";
			String localAddr;
			localAddr = _sipstack.getLocalAddress();
			msg += "Local IP : " + ((localAddr != null) ? (localAddr +
					":" + _sipstack.getLocalPort()) : " -") + "\n";
			msg += getString(R.string.sip_server) + " : " + _sipstack.getRegisteredServer() + "\n";
			localAddr = _sipstack.getRegistrarIP();
			msg += getString(R.string.registrar) + " IP : " + ((localAddr != null) ? localAddr : " -") + "\n";
			localAddr = _sipstack.getRegistrarID();
			msg += getString(R.string.registrar) + " ID : " + ((localAddr != null) ? localAddr : " -") + "\n";
			String transport = "UDP";
			switch(_sipstack.getProtocol()) {
			case JSC_Config.PROTO_TCP: transport = "TCP"; break;
			case JSC_Config.PROTO_TLS: transport = "TLS"; break;
			}
			msg += getString(R.string.sipTransport) + " : " + transport + "\n";
			msg += getString(R.string.expires) + " : " + _sipstack.getTTL() + "\n";
		} else
			msg = getString(R.string.no_available_info);
		builder.setTitle(R.string.registration_info);
		builder.setMessage(msg);
		
		builder.setNegativeButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				updatePreferences();
			}
		});
		
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setTextSize(14);
	}
	
	protected void popupQuit() {
		// on phone, quit app and free the SIP stack
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		String msg = getString(R.string.do_you_confirm);
		builder.setTitle(R.string.quit_wizin);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The call check runs again when Yes is tapped, not when the dialog opened.
				if (_sipstack.getStatus() == SipStackWrapper.INCALL)
					return;
				_sipstack.ultrakill();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setTextSize(14);
	}
	
	/**
	 * Removes every call in TERMINATED state from the line manager and shows each call's removal
	 * message; onResume calls it after registering the line-manager listener.
	 */
	protected void treatUntreatedTerminatedCalls() {
		SipCall call;
		synchronized (SipStackWrapper.DATA_LOCK) {
			List<SipCall> list = _sipstack.getLineManager().getCallsByState(SipCall.TERMINATED);
			for (int i=0; i<list.size(); i++) {
				call = list.get(i);
				_sipstack.getLineManager().removeCall(call);
				Toast.makeText(this, call.getRemovedCallMsg(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onPause() {

		Log.v(TAG, "onPause begin");
		
		synchronized (SipStackWrapper.DATA_LOCK) {

			super.onPause();
			if (_sipstack != null) {
				// Undoes both registrations made in onResume.
				_sipstack.unsetListener(this);
				_sipstack.getLineManager().unregisterListener(this);				
			}
		}
		
		Log.v(TAG, "onPause end");		
	}

	@Override
	protected void onStop() {

		Log.v(TAG, "onStop begin");
		
		synchronized (SipStackWrapper.DATA_LOCK) {

			super.onStop();
			// Clears the line manager's BXfer call whenever the activity stops.
			_sipstack.getLineManager().setBXferCall(null);			
		}
		
		Log.v(TAG, "onStop end");
	}
	
	//* STACK CALLBACK FUNCTIONS ****************************************************************************//
	//*                                                                                                     //
	//*******************************************************************************************************//
	
	@Override
	public void onStatusChange(final int status) {
		// Stored before posting, so displayRegInfo sees the newest status even before the UI
		// runnable runs. On the UI thread, the dialpad tab forwards the status to the message or
		// dialpad fragment depending on the mode, and the history tab in message mode reloads
		// message history. The casts rely on the current fragment matching the mode.
		_last_status = status;
		runOnUiThread(new Runnable() {
			public void run() {			
				synchronized (SipStackWrapper.DATA_LOCK) {
					if (_homeTabFragment.getTabState() == HomeTabFragment.DIALPAD_STATE) {
						if (_callMode == CM_MESSAGE) {
							MessageFragment mf = (MessageFragment) _homeTabFragment.getCurrentFragment();
							if (mf != null)
								mf.onStatusChange(status);
						}
						else {
							 // update registration status only
							DialpadFragment dif = (DialpadFragment) _homeTabFragment.getCurrentFragment();
							if (dif != null)
								dif.onStatusChange(status);
						}
					}
					else if (_homeTabFragment.getTabState() == HomeTabFragment.HISTORY_STATE && _callMode == CM_MESSAGE) {
						_homeTabFragment.gotoMessageHistoryView();
					}
				}
			}
		});
	}
	
	@Override
	public boolean doesTreatRemovedCalls() {
		// Always true, reporting that this listener handles removed calls, as onRemoveCall does.
		return true;
	}

    @Override
    public void onCallRefer(final String refered_by) {
    }

    @Override
    public void onHoldGroup(SipCallGroup g) {
    }

    @Override
    public void onListenGroup(SipCallGroup g) {
    }
    
	@Override
	public void onRemoveCall(final SipCall sc) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, sc.getRemovedCallMsg(), Toast.LENGTH_SHORT).show();
				if (_homeTabFragment != null) { 
					_homeTabFragment.updateHighlights(); 
				}			
				// After the last call goes, the home screen falls back to the dialpad.
				if (_sipstack.getStatus() != SipStackWrapper.INCALL) {
					getHomeTabFragment().gotoDialpadView();
				}							
			}
		});
	}
	
	@Override
	public void onAddGroup(SipCallGroup g) {
	}
	
	@Override
	public void onRemoveGroup(SipCallGroup g) {
		// Only groups that have been conferences produce the terminated toast.
		if (!g.hasBeenAConf()) return;
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, R.string.terminated, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
    @Override
	public boolean onNewIncomingCall() {
		// Opens the call screen on the UI thread; the method itself always returns true.
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intentui = new Intent(MainActivity.this, CallActivity.class);
				startActivity(intentui);
			}
		});
		return true;
	}

	public void onChangeLedMissed(final boolean state) {
		runOnUiThread(new Runnable() {
			public void run() {
				Button view = (Button) findViewById(R.id.btnMissed);
				// Swaps the bottom drawable of the missed-calls button between an on and an off
				// LED; nothing happens when the button is not in the current layout.
				if (view != null) {
					if (state)
						view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call25, 0, R.drawable.ledb_on);
					else			
						view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call25, 0, R.drawable.ledr_off);			
				}			
			}
		});		
	}

	public void onChangeLedMwi(final boolean state) {
		runOnUiThread(new Runnable() {
			public void run() {
				Button view = (Button) findViewById(R.id.btnMwi);
				// Same pattern for the message-waiting button.
				if (view != null) {
					if (state)
						view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.email25, 0, R.drawable.ledr_on);
					else			
						view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.email25, 0, R.drawable.ledr_off);			
				}			
			}
		});		
	}
	
	public int getCallMode() {
		return _callMode;
	}

	public void setCallMode(int mode) {
		_callMode = mode;
	}

	public HomeTabFragment getHomeTabFragment() {
		return _homeTabFragment;
	}

	public MessageEntry getNewMessageOut() {
		return _newMessageOut;
	}

	public static AudioCodecPCMA getCodecPCMA() {
		return _codecPCMA;
	}

	public static void buildCodecPCMA() {
		// Each build method replaces the shared instance; the matching getter returns null until
		// it has run.
		_codecPCMA = new AudioCodecPCMA();
	}
	
	public static AudioCodecPCMU getCodecPCMU() {
		return _codecPCMU;
	}

	public static void buildCodecPCMU() {
		_codecPCMU = new AudioCodecPCMU();
	}
	
	public static void loadG729Lib() {
		// Caches G729A.isLibFound(); loadConfig accepts codec 18 only after this found the library
		// and the pro flag is on.
		_g729LibFound = G729A.isLibFound();
	}

	public static boolean isG729LibFound() {
		return _g729LibFound;
	}
	
	public static AudioDevices getAudioDevices() {
		return _audioDevices;
	}

	public static void buildAudioDevices() {
		_audioDevices = new AudioDevices();
	}

	public static RtpProcessor getRtpProcessor() {
		return _rtpProcessor;
	}

	public static void buildRtpProcessor() {
		_rtpProcessor = new RtpProcessor();
	}

	public static int getNbAudioDispatcher() {
		return _nbAudioDispatcher;
	}

	public static void increaseNbAudioDispatcher() {
		_nbAudioDispatcher++;
	}

	public static void decreaseNbAudioDispatcher() {
		_nbAudioDispatcher--;
		// Clamped so extra decreases never make the count negative.
		if (_nbAudioDispatcher < 0) _nbAudioDispatcher = 0;
	}
	
	public static String getVersion() {
		return _version;
	}

	public static void setVersion(String version) {
		_version = version;
	}

	public static boolean isPro() {
		return _isPro;
	}

	public static void setPro(boolean isPro) {
		_isPro = isPro;
	}
	
	public static boolean isFirstUse() {
		// Set by loadConfig on first use and cleared only by setUsed.
		return _firstUse;
	}

	public static void setUsed() {
		_firstUse = false;
	}
		
	public static String getDemoAlias() {
		return _demoAlias;
	}

	public static void setDemoAlias(String alias) {
		_demoAlias = alias;
	}

	// Builds the demo alias from the first hardware address, or from a random number seeded with the given value
	public static void createDemoAlias(int seed) {
		try {
			// Uses only the first interface that reports a hardware address; a SocketException is
			// printed and leaves the previous alias in place.
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (mac != null) {
					StringBuilder sb = new StringBuilder();
					for (byte aMac : mac) {
						// Each byte is masked to 0..127 and written as a decimal number with no
						// separator.
						sb.append(String.format(Locale.FRANCE, "%d", aMac&127));
					}
					_demoAlias = sb.toString();
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		// Null only when no interface had a hardware address and no alias was set before.
		if (_demoAlias == null) _demoAlias = "XX";
		int len = _demoAlias.length();
		// An alias ending in six zeros is treated as if no hardware address had been found.
		if (len >= 6 && _demoAlias.substring(len-6, len).equals("000000")) {
			_demoAlias = "XX";
			len = 2;
		}
		
		if (len < 6) {
			// Fallback: the last six characters of a long from a Random seeded with the argument,
			// prefixed 71; the same seed always gives the same alias.
			_demoAlias = ""+new Random(seed).nextLong();
			len = _demoAlias.length();
			_demoAlias = "71" + _demoAlias.substring(len-6, len);
		}
		else {
			// Hardware-based alias: 70 plus the last six digits. Example: bytes 0, 26, 43, 60, 77,
			// 94 give 026436077794 and the alias 70077794.
			_demoAlias = "70" + _demoAlias.substring(len-6, len);
		}
	}

	public static void setAlertOnEndCall(String m) {
		_alertOnEndCall = m;
	}
    
	public static int getScreenHeight() {
		return _screenHeight;
	}

	public static boolean isTablet() {
		return _isTablet;
	}
	
	// Received message : store the entry, refresh the views and ring
	@Override
	public void onMessage(JSC_SMS  sms, final int status) {
		
		String m = sms.getText();
		if (m!=null) {
			// test for asterisk message format
			int i = m.lastIndexOf("## ");
			if (i != -1) 
				m = m.substring(i+3);
		}
		final String text = m;
		String from = sms.getRemoteAlias();
		String dnsIp = sms.getRemoteAddress() + ":" + sms.getRemotePort();
		// The sender stays a bare alias when no server is registered or the message came from that
		// server's address:port; otherwise it becomes alias@address:port.
		if (_sipstack.getRegisteredServer() == null || _sipstack.getRegisteredServer().equals(dnsIp))
			from = sms.getRemoteAlias(); 
		else
			from = sms.getRemoteAlias() + '@' + dnsIp;
		final String alias = from;

		runOnUiThread(new Runnable() {
			public void run() { 
				// The entry is built, timestamped and added to the history before any view
				// refresh, so the refreshed views include it.
				MessageEntry mEntry = new MessageEntry(text, alias, null, null, status, null);
				mEntry.setDisplay(mEntry.getFullDisplay());
				mEntry.setTime();					
				MessageHistory.addEntry(mEntry);		

				if (_homeTabFragment != null) { 

					_homeTabFragment.updateHighlights();						

					// Which view is refreshed depends on tab state and mode: dialpad in phone mode
					// reloads the dialpad, history in message mode refreshes the open conversation
					// for this sender or reloads message history, and dialpad in message mode
					// reloads the message view.
					if (_homeTabFragment.getTabState() == HomeTabFragment.DIALPAD_STATE && _callMode == CM_PHONE) {
						getHomeTabFragment().gotoDialpadView();
					} else if ((_homeTabFragment.getTabState() == HomeTabFragment.HISTORY_STATE) && _callMode == CM_MESSAGE) {
						MessageEntry me = getHomeTabFragment().getCurrentMsgConversation(mEntry.getAlias());
						if (me != null)
							((MessageHistoryFragment) getHomeTabFragment().getCurrentFragment()).refreshConversation(me);
						else					
							getHomeTabFragment().gotoMessageHistoryView();
					} else if ((_homeTabFragment.getTabState() == HomeTabFragment.DIALPAD_STATE) && _callMode == CM_MESSAGE) {
						getHomeTabFragment().gotoMessageView();
					} 

					// right view
					if ((_homeTabFragment.getTabStateRight() > 0) && _callMode == CM_MESSAGE) {
						MessageEntry me = _homeTabFragment.getCurrentMsgConversation(mEntry.getAlias());
						if (me != null)
							((MessageHistoryFragment) _homeTabFragment.getCurrentFragmentRight()).refreshConversation(me);
						else					
							_homeTabFragment.gotoMessageHistoryView();
					}

				}
				try {
					// Plays the default notification sound; failures are only logged.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(AppContext.get(), notification);
					r.play();
				}
				catch (Exception e) { Log.v(TAG, "Error on message ringtone : " + e); }
			}
		});
	}
		
	// VMWI
	@Override
	public void onVMWI(final Boolean mw) {
		runOnUiThread(new Runnable() {
			public void run() { 
				// Same view refresh as onMessage, without the per-conversation refresh.
				if (_homeTabFragment != null) { 
					_homeTabFragment.updateHighlights();						
					if (_homeTabFragment.getTabState() == HomeTabFragment.DIALPAD_STATE && _callMode == CM_PHONE) {
						getHomeTabFragment().gotoDialpadView();
					} else if ((_homeTabFragment.getTabState() == HomeTabFragment.HISTORY_STATE) && _callMode == CM_MESSAGE) {
						getHomeTabFragment().gotoMessageHistoryView();
					} else if ((_homeTabFragment.getTabState() == HomeTabFragment.DIALPAD_STATE) && _callMode == CM_MESSAGE) {
						getHomeTabFragment().gotoMessageView();
					} 
				}
				// The sound plays only when waiting messages are reported.
				if (mw) {
					try {
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(AppContext.get(), notification);
						r.play();
					}
					catch (Exception e) { Log.v(TAG, "Error on MWI ringtone : " + e); }
				}
			}
		});		
	}

	public static String getLicExpires() {
		return _licExpires;
	}

	public static void setLicExpires(String licExpires) {
		// Once SIMU_NO_LIC is set, later expiry values are ignored.
		if (_licExpires != null && _licExpires.equals("SIMU_NO_LIC")) return;
		_licExpires = licExpires;
	}
	
	public static boolean isLicExpired() {
		return _licExpired;
	}
	
	public static void setExpired() {
		// One-way flag: nothing here clears it, and while it is set the Settings menu opens About.
		_licExpired = true;
	}
	
	public static String getMsgServerAddr() {
		return _msgServerAddr;
	}

	public static int getMsgServerPort() {
		// Throws NumberFormatException when the stored port is empty or null, as it is after first
		// use, so callers need a configured numeric port.
		return Integer.parseInt(_msgServerPort);
	}
	
	public static String getMsgLogin() {
		return _msgLogin;
	}

	public static String getMsgPwd() {
		return _msgPwd;
	}

	public static void pause(int ms) {
		try {
			// Sleeps the calling thread; an interruption is logged and the method returns early.
			Thread.sleep(ms);
		} catch (Exception e) {
			Log.v(TAG, "Thread sleep exception : " + e);
		}
	}
	
	protected void processLeds() {
		// Stops any running blinkers, then starts the missed-call blinker when a new missed call
		// exists and its button is present, and the MWI blinker when there are unread messages or
		// the stack reports waiting voice mail.
		if (_blinkMissed != null) _blinkMissed.stopBlink();
		if (_blinkMwi != null) _blinkMwi.stopBlink();
		if (CallHistory.hasNewMissedCall()) {
			Button view = (Button) findViewById(R.id.btnMissed);
			if (view != null) {
				_blinkMissed = new BlinkLed(this, "MISSED", 1400, 400, 0);				
				_blinkMissed.startBlink();
			}			
		}			
		if ( (MessageHistory.getNbNewMessage() > 0) ||
			 (_sipstack != null && _sipstack.getCurrentVMWI()) ) {
			_blinkMwi = new BlinkLed(this, "MWI", 1400, 200, 200);
			_blinkMwi.startBlink();
		}			
	}
    
	public static Contact getMyContact() {
		return _myContact;
	}

	public static String getMyAlias() {
		return _myAlias;
	}

	public static String getMyDisplay() {
		// Prefers the name of the contact found for the alias in onStart, else the alias itself.
		return (_myContact != null) ? _myContact.name() : _myAlias;
	}
	
	public static boolean hasSmsHeader() {
		return _smsHdr;
	}
	
	public static boolean isGoodByeDtmf0() {
		return _goodbyeDtmf0;
	}		
}
