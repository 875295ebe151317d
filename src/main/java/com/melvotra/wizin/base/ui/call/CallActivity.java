/*
 * Hosts the call screen, which holds a call fragment and, in some layouts, a manager fragment, and
 * acts as listener for both and for the SIP stack singleton. Fragment listeners are attached in
 * onStart and cleared in onStop. The SIP stack listener is registered in onResume and removed in
 * onPause, so stack events reach this activity only while it is resumed. Each of these lifecycle
 * steps runs under SipStackWrapper.DATA_LOCK, and stack callbacks post their UI work through
 * runOnUiThread.
 */
package com.melvotra.wizin.base.ui.call;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.management.ManagerActivity;
import com.melvotra.wizin.base.ui.management.ManagerFragment;

import brariTra.JSC_SMS;

/**
 * Activity entry for call.
 */
public class CallActivity extends FragmentActivity implements CallFragment.Listener, CallFragment.onOpenLinesClickListener,
        SipStackWrapper.Listener
{
    private static final String TAG = "CallActivity";

    private CallFragment _callFrag = null;
    /**
     * Null when the inflated layout has no manager fragment; together with isInLayout it tells
     * whether the lines manager is shown beside the call view.
     */
    private ManagerFragment _mgrFrag = null;
    private SipStackWrapper _sipstack = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNoShowableCall()
    {
        // Reuses the open-lines path, so with an inline manager nothing happens, otherwise
        // ManagerActivity is opened.
        onOpenLinesClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_layout);

        // Initialised before anything else because the message and voicemail callbacks later read
        // AppContext.get() to fetch the notification ringtone.
        AppContext.onInit(this.getApplicationContext());

        _callFrag = (CallFragment)getSupportFragmentManager().findFragmentById(R.id.call_fragment);
        _mgrFrag = (ManagerFragment)getSupportFragmentManager().findFragmentById(R.id.manager_fragment);
        _sipstack = SipStackWrapper.getInstance();

        // On tablets the orientation is fixed and no longer follows the sensor.
        if (MainActivity.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    @Override
    public void onStart()
    {
        synchronized (SipStackWrapper.DATA_LOCK) {
            super.onStart();
            Log.v(TAG, "onStart()");

            // The open-lines listener is wired only when no manager fragment is laid out inline;
            // onOpenLinesClick checks the same condition again.
            if (_mgrFrag == null || !_mgrFrag.isInLayout()) {
                _callFrag.setOnOpenLinesClickListener(this);
            }
            _callFrag.setListener(this);
        }
    }

    @Override
    public void onResume()
    {
        synchronized (SipStackWrapper.DATA_LOCK) {
            super.onResume();
            Log.v(TAG, "onResume()");
            _sipstack.setListener(this, false);
        }
    }

    @Override
    protected void onPause()
    {
        synchronized (SipStackWrapper.DATA_LOCK) {
            super.onPause();
            Log.v(TAG, "onPause()");
            _sipstack.unsetListener(this);
        }
    }

    @Override
    protected void onStop()
    {
        synchronized (SipStackWrapper.DATA_LOCK) {
            super.onStop();
            Log.v(TAG, "onStop()");

            // Detaches both listeners set in onStart, keeping attach and detach paired across
            // start and stop.
            _callFrag.setOnOpenLinesClickListener(null);
            _callFrag.setListener(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNoMoreCall()
    {
        // Finishing closes the call screen once the fragment reports that no call is left.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpenLinesClick()
    {
        // manager fragment is already shown in this layout
        if (_mgrFrag != null && _mgrFrag.isInLayout()) {
            return;
        }

        Intent intent = new Intent(this, ManagerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStatusChange(int status)
    {
        if (status == SipStackWrapper.REGISTERED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public boolean onNewIncomingCall()
    {

        // The stack may report the call off the main thread, so the fragment refresh is posted to
        // the UI thread; returning true is the value the stack receives.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _callFrag.resetFromStatus();
            }
        });
        return true;
    }

    @Override
    public void onMessage(final JSC_SMS sms, final int fType) {
        String text = sms.getText();
        final String _msg;
        if (text != null){
            // Keeps only the text after the last "## " marker, e.g. "from A## hello" gives ind 6
            // and substring(9) is "hello"; text without the marker, or null text, is kept
            // unchanged.
            int ind = text.lastIndexOf("## ");
            if (ind != -1){
                _msg = text.substring(ind + 3);
            } else _msg = text;
        } else _msg = text;

        String name = sms.getRemoteAlias();

        // Builds "address:port", e.g. address srv and port 5060 give "srv:5060", for comparison
        // with the registered server string.
        String domain = sms.getRemoteAddress() + ":" + sms.getRemotePort();

        final String _alias;
            // The sender is qualified as name@domain only when a server is registered and it
            // differs from the sender's domain; with no registered server the bare alias is used.
            if (_sipstack.getRegisteredServer() != null && !_sipstack.getRegisteredServer().equals(domain)) {
                _alias = name + "@" + domain;
            } else {
                _alias = name;
            }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The history entry is built, given its full display text and a timestamp on the
                // UI thread; a failure to play the notification sound is only logged and does not
                // undo the entry.
                MessageEntry _newEntry = new MessageEntry(_msg, _alias, null, null, fType, null);
                _newEntry.setDisplay(_newEntry.getFullDisplay());
                _newEntry.setTime();
                MessageHistory.addEntry(_newEntry);
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(AppContext.get(), notification);
                    r.play();
                } catch (Exception e) {
                    Log.d(TAG, " Ringtone error=" + e);
                }
            }
        });
    }

    @Override
    public void onVMWI(final Boolean vmwi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The notification sound plays only when the indicator is true.
                if (vmwi) {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(AppContext.get(), notification);
                        r.play();
                    } catch (Exception e) {
                        Log.d(TAG, "Ringtone error=" + e);
                    }
                }
            }
        });
    }

    @Override
    public void onCallRefer(final String referTo) {
        // Captured because inside the Runnable this refers to the Runnable, while Toast and Intent
        // need the activity.
        final CallActivity parent = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before placing the referred call; an interruption is logged and
                    // the call still proceeds.
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.d(TAG, "Error on refer timer (200ms) e=" + e);
                }
                SipCall ca = null;
                // When the call limit is reached a toast is shown and no call is made.
                if (!_sipstack.isMaxCallReached()) {
                    ca = _sipstack.makeCall(referTo);
                } else {
                    Toast.makeText(parent, R.string.sorry_license_call_limit_is_reached, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A new CallActivity is started only when makeCall returned a call object.
                if (ca != null) {
                    Intent i = new Intent(parent, CallActivity.class);
                    startActivity(i);
                }
            }
        });
    }
}
