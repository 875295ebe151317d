/*
 * Hosts the message screens, whose layout holds a fragment in R.id.msg_fragment. It also keeps the
 * details of the last downloaded message so that another fragment in the same activity can read
 * them. MsgFragment fills these through setSelectedDatas() when a download completes, and the
 * getters hand them back. The back key is passed to whichever fragment is currently in that
 * container.
 */
package com.melvotra.wizin.base.m5000;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

/*
 * Activity hosting the voice message fragments
 */
public class MsgActivity extends FragmentActivity {
    private String _selectedFilepath = null;
    private String _selectedTime     = null;
    private String _selectedDisplay  = null;
    private String _selectedDuration = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The index is static, so each new MsgActivity starts with no message selected even if an
        // earlier instance left one set.
        MsgFragment._downloadIdx = -1;  // No message selected to play

        setContentView(R.layout.m5000_msg_layout);

        // On tablets the orientation stays fixed and ignores the sensor.
        if (MainActivity.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        if ( iKeyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentById(R.id.msg_fragment);
            if ( f != null ) {
                if ( f instanceof MsgFragment )
                    ((MsgFragment) f).onKeyBack();
                else if ( f instanceof PaFragment)
                    ((PaFragment) f).onKeyBack();
                else
                    Log.v("MsgActivity", "XXXX onKeyDown -> f=No Fragment found");
                // Back is consumed whenever a fragment is present, even one of neither type; only
                // when there is no fragment is the key passed to the default handling.
                return( true );
            }
        }
        return( super.onKeyDown(iKeyCode, event) );
    }

    /**
     * The values stay until the next call overwrites them; all four start as null.
     */
    public void setSelectedDatas(String selectedFilepath, String time, String display, String duration) {
        _selectedFilepath = selectedFilepath;
        _selectedTime     = time;
        _selectedDisplay  = display;
        _selectedDuration = duration;
    }

    public String getSelectedFilepath() { return( _selectedFilepath ); }
    public String getSelectedTime() { return( _selectedTime ); }
    public String getSelectedDisplay() { return( _selectedDisplay ); }
    public String getSelectedDuration() { return( _selectedDuration ); }
}
