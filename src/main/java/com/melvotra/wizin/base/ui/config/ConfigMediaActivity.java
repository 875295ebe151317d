/*
 * Shows the media settings screen for DTMF mode, three codec priority slots, packet times and
 * SRTP, and keeps them in the private preference file named by PREFS_NAME. onCreate builds the
 * codec labels and binds the spinners. onStart loads values through setFromProfile. onPause saves
 * through saveToProfile, which first moves chosen codecs up into empty slots and drops repeats,
 * and then raises the SipStackWrapper _settings_changed flag. getCodecByPos turns a stored codec
 * slot position into a JSC_Config codec constant.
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
import android.widget.Spinner;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import brariTra.JSC_Config;

public class ConfigMediaActivity extends Activity {

    private static final String TAG = "ConfigMediaActivity";
    // USED FOR STORING PREFERENCES
    public static final String PREFS_NAME = "pref_file_media";
    private Spinner _spinner_dtmf = null;
    private Spinner _spinner_ptime = null;
    private Spinner _spinner_ptimeG729 = null;
    private Spinner _spinner_codec1 = null;
    private Spinner _spinner_codec2 = null;
    private Spinner _spinner_codec3 = null;
    private Spinner _spinner_srtp = null;
    /**
     * Codec labels indexed by spinner position: 0 none, 1 G711-A, 2 G711-U, 3 G722, 4 G729. These
     * are the same positions getCodecByPos maps to codec constants.
     */
    private String _codecs_array[] = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        AppContext.onInit(this);
        setContentView(R.layout.config_media);
        
        _codecs_array = new String[5];
        _codecs_array[0] = AppContext.get().getString(R.string.none); // NONE
        _codecs_array[1] = "G711-A";
        _codecs_array[2] = "G711-U";
        _codecs_array[3] = "G722";
        _codecs_array[4] = "G729";
		// The Pro check runs last, so a build that is neither Pro nor has the library shows the
		// Pro-only label.
		if(!MainActivity.isG729LibFound()) {
			_codecs_array[4] = "G729  (No lib)";
		}
		if(!MainActivity.isPro()) {
			_codecs_array[4] = "G729  (WiZiN Pro only)";
		}
        
        _spinner_dtmf = (Spinner) this.findViewById(R.id.spinner_dtmf);
        _spinner_codec1 = (Spinner) this.findViewById(R.id.spinner_codec1);
        _spinner_codec2 = (Spinner) this.findViewById(R.id.spinner_codec2);
        _spinner_codec3 = (Spinner) this.findViewById(R.id.spinner_codec3);
        _spinner_ptime = (Spinner) this.findViewById(R.id.spinner_ptime);
        _spinner_ptimeG729 = (Spinner) this.findViewById(R.id.spinner_ptimeg729);
        _spinner_srtp = (Spinner) this.findViewById(R.id.spinner_srtp);
        // For non-Pro builds the spinner is disabled, so its position can't be changed on this
        // screen. setFromProfile later gives it an adapter and selects the stored value.
        _spinner_srtp.setEnabled(MainActivity.isPro()); // SRTP FEATURE RESERVED TO WiZiN PRO VERSION
        if(!MainActivity.isPro()) {
        	_spinner_srtp.setSelection(0); // RE-INIT TO NO SRTP
        }
        
        Button buttonQuit = (Button) this.findViewById(R.id.button_terminate_media);
        buttonQuit.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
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
        setFromProfile(PREFS_NAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause()");
        // The flag is raised after every pause, whether or not anything was changed.
        saveToProfile(PREFS_NAME);
        SipStackWrapper.getInstance()._settings_changed = true;
    }

    public void setFromProfile(String prefProfile)
    {
        SharedPreferences stored_params = (getSharedPreferences(prefProfile, MODE_PRIVATE));
        
        // DTMF mode
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.dtmf_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_dtmf.setAdapter(adapter);
        // Unstored DTMF defaults to position 1. Any stored value outside 0 and 1 is reset to 0.
        int dtmf = stored_params.getInt("stored_dtmf", 1);
        if (dtmf < 0 || dtmf > 1) // ONLY 2 DTMF modes
        {
        	dtmf = 0;
        }
        _spinner_dtmf.setSelection(dtmf);
        adapter.notifyDataSetChanged();

        // CODECS
        // A zero total means no codec has been stored yet
        int codec1 = stored_params.getInt("stored_codec1", 0);
        int codec2 = stored_params.getInt("stored_codec2", 0);
        int codec3 = stored_params.getInt("stored_codec3", 0);
        int totalcodecs = codec1 + codec2 + codec3;

        ArrayAdapter<CharSequence> codecsAdapter;
        // CODEC1
        codecsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, _codecs_array) {
        	@Override
        	public boolean isEnabled(int position){
	            // Disable the G729 item unless Pro and the G729 lib is found
	            if((position == 4) && !(MainActivity.isPro() && MainActivity.isG729LibFound())) {
	                return false;
	            } else {
	                return true;
	            }
	        }
        };
        codecsAdapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_codec1.setAdapter(codecsAdapter);
        // Read again with default 1, range-checked against the five labels, then forced to G711-A
        // on first use. With nothing stored, the slots come out as 1, 2, 0: G711-A, G711-U, none.
        codec1 = stored_params.getInt("stored_codec1", 1);
        if (codec1 < 0 || codec1 >= _codecs_array.length)
        {
            codec1 = 0; // NONE BY DEFAULT
        }
        if (totalcodecs == 0) { // FIRST USE
            codec1 = 1; // default codec1 for first use
        }
        _spinner_codec1.setSelection(codec1);
        codecsAdapter.notifyDataSetChanged();
        // CODEC2
        codecsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, _codecs_array) {
        	@Override
        	public boolean isEnabled(int position){
	            // Disable the G729 item unless Pro and the G729 lib is found
	            if((position == 4) && !(MainActivity.isPro() && MainActivity.isG729LibFound())) {
	                return false;
	            } else {
	                return true;
	            }
	        }
        };
        codecsAdapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_codec2.setAdapter(codecsAdapter);
        // Default 2 (G711-U) applies only when the key is absent; a stored 0 keeps the slot empty.
        codec2 = stored_params.getInt("stored_codec2", 2);
        if (codec2 < 0 || codec2 >= _codecs_array.length)
        {
            codec2 = 0; // NONE BY DEFAULT
        }
        _spinner_codec2.setSelection(codec2);
        codecsAdapter.notifyDataSetChanged();
        // CODEC3
        codecsAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, _codecs_array) {
        	@Override
        	public boolean isEnabled(int position){
	            // Disable the G729 item unless Pro and the G729 lib is found
	            if((position == 4) && !(MainActivity.isPro() && MainActivity.isG729LibFound())) {
	                return false;
	            } else {
	                return true;
	            }
	        }
        };
        codecsAdapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_codec3.setAdapter(codecsAdapter);
        codec3 = stored_params.getInt("stored_codec3", 0); // NONE BY DEFAULT
        if (codec3 < 0 || codec3 >= _codecs_array.length)
        {
            codec3 = 0; // NONE BY DEFAULT
        }
        _spinner_codec3.setSelection(codec3);
        codecsAdapter.notifyDataSetChanged();

        // PTIME
        adapter = ArrayAdapter.createFromResource(
                this, R.array.ptime_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_ptime.setAdapter(adapter);
        // Ptime positions are restored without a range check; they index ptime_array.
        int ptime = stored_params.getInt("stored_ptime", 0);
        _spinner_ptime.setSelection(ptime);
        adapter.notifyDataSetChanged();
        
        // PTIME for G729
        adapter = ArrayAdapter.createFromResource(
                this, R.array.ptime_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_ptimeG729.setAdapter(adapter);
        int ptimeg729 = stored_params.getInt("stored_ptimeg729", 0);
        _spinner_ptimeG729.setSelection(ptimeg729);
        adapter.notifyDataSetChanged();
                
        // SRTP
        adapter = ArrayAdapter.createFromResource(
                this, R.array.srtp_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _spinner_srtp.setAdapter(adapter);
        // For non-Pro builds the stored SRTP position is still restored here; the disabled spinner
        // only stops it being changed.
        int srtp = stored_params.getInt("stored_srtp", 0);
        _spinner_srtp.setSelection(srtp);
        adapter.notifyDataSetChanged();
    }

    public void saveToProfile(String prefProfile)
    {
        SharedPreferences.Editor to_store_params = (getSharedPreferences(prefProfile, MODE_PRIVATE)).edit();

        // dtmf
        int dtmf = _spinner_dtmf.getSelectedItemPosition();
        to_store_params.putInt("stored_dtmf", dtmf);

        // codecs
        int codec1 = _spinner_codec1.getSelectedItemPosition();
        int codec2 = _spinner_codec2.getSelectedItemPosition();
        int codec3 = _spinner_codec3.getSelectedItemPosition();
        // Move selected codecs up into empty slots and drop duplicates (0=none)
        if(codec3 > 0 ) {
            if(codec1 == 0 && codec2 == 0) {
                codec1 = codec3;
                codec3 = 0;
                codec2 = 0;
            } else if(codec2 == 0 ) {
                codec2 = codec3;
                codec3 = 0;
            } else if(codec3 == codec2 ) {
                codec3 = 0;
            } else if(codec3 == codec1 ) {
                codec3 = 0;
            }
        }
        // Slot 2 then moves up into an empty slot 1, slot 3 following it, or is cleared if it
        // repeats slot 1. For example, (0,3,3) becomes (0,3,0) in the step above and then
        // (3,0,0) here, and (0,3,2) becomes (3,2,0).
        if(codec2 > 0 ) {
            if(codec1 == 0 ) {
                codec1 = codec2;
                codec2 = codec3;
                codec3 = 0;
            } else if(codec2 == codec1 ) {
                codec2 = 0;
            }
        }
        // Slot 1 is stored as chosen or filled in from the slots below; for example, a screen
        // showing (0,0,2) is saved as (2,0,0).
        to_store_params.putInt("stored_codec1", codec1);
        to_store_params.putInt("stored_codec2", codec2);
        to_store_params.putInt("stored_codec3", codec3);

        // ptime
        int ptime = _spinner_ptime.getSelectedItemPosition();
        to_store_params.putInt("stored_ptime", ptime);
        int ptimeG729 = _spinner_ptimeG729.getSelectedItemPosition();
        to_store_params.putInt("stored_ptimeg729", ptimeG729);

        // srtp
        int srtp = _spinner_srtp.getSelectedItemPosition();
        to_store_params.putInt("stored_srtp", srtp);

        // apply commits all media keys together and updates the in-memory values at once, so the
        // next onStart reads the compacted codec order.
        to_store_params.apply();
    }

    // Handle BACK BUTTON CLICKED
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Consumes the back key: the menu is started instead of the default finish, which goes
    	// through onPause and saves the settings.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(AppContext.get(), ConfigMenuActivity.class);
            startActivity(i);
            return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    // CODECS: spinner position to RTP payload type
    public static int getCodecByPos(int codectype) {
    	// Positions 1 to 4 match the _codecs_array labels. Positions 5 to 7 have no label in that
    	// array. Any position not listed, including 0, gives -1 for no codec.
    	switch(codectype) {
    	case 0: return -1; // NONE
    	case 1: return JSC_Config.CODEC_PCMA; // G711-A
    	case 2: return JSC_Config.CODEC_PCMU; // G711-U
    	case 3: return JSC_Config.CODEC_G722; // G722
    	case 4: return JSC_Config.CODEC_G729; // G729
    	case 5: return JSC_Config.CODEC_ILBC_20;
    	case 6: return JSC_Config.CODEC_ILBC_30;
    	case 7: return JSC_Config.CODEC_GSM; // GSM
    	}
    	return -1; // DEFAULT. NONE
    }	
}
