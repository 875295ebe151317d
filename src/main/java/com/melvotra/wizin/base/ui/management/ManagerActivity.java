/*
 * Shows the call manager screen while the line manager has an unterminated call, and closes itself
 * otherwise. It takes the SipStackWrapper singleton in onCreate. In onResume, under
 * SipStackWrapper.DATA_LOCK, it either finishes at once when no unterminated call remains or
 * registers itself as the stack listener, and onPause removes that registration under the same
 * lock. A status other than INCALL or a new incoming call finishes the activity, while
 * onCallRefer, onMessage and onVMWI do nothing.
 */
package com.melvotra.wizin.base.ui.management;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipStackWrapper;

import brariTra.JSC_SMS;

//////////////////////////////////////////////////
// MANAGER ACTIVITY
//////////////////////////////////////////////////

public class ManagerActivity extends FragmentActivity implements SipStackWrapper.Listener
{
    private static final String TAG = "ManagerActivity";

    ///////////////////////////////////////////////////////////////
    // ACTIVITY LIFECYCLE
    ///////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()");
        setContentView(R.layout.manager_layout);
        _sipstack = SipStackWrapper.getInstance();
    }

    @Override
    public void onResume()
    {
        // super.onResume also runs inside the lock, so the check and the listener registration
        // form one step against other code holding DATA_LOCK.
        synchronized(SipStackWrapper.DATA_LOCK)
        {
            super.onResume();
            Log.v(TAG, "onResume()");
            LineManager lm = _sipstack.getLineManager();
            if(!lm.isThereUnterminatedCall())
            {
                // Returning right after finish keeps a closing activity from being registered as
                // listener.
                finish();
                return;
            }
            _sipstack.setListener(this, false);
        }
    }

    @Override
    protected void onPause()
    {
        synchronized(SipStackWrapper.DATA_LOCK)
        {
            super.onPause();
            Log.v(TAG, "onPause()");
            _sipstack.unsetListener(this);
        }
    }

    ///////////////////////////////////////////////////////////////
    // MANAGE SIP EVENTS
    ///////////////////////////////////////////////////////////////

    public void onStatusChange(int status)
    {
        // Any status other than INCALL ends this screen through onNoMoreCall.
        if(status != SipStackWrapper.INCALL)
            onNoMoreCall();
    }

    public boolean onNewIncomingCall()
    {
        finish();
        return true;
    }

    public void onCallRefer(String referto)
    {

    }

    public void onMessage(JSC_SMS sms, int callid)
    {

    }

    public void onNoMoreCall()
    {
        finish();
    }

    public void onVMWI(Boolean b)
    {

    }

    ///////////////////////////////////////////////////////////////
    // VARIABLES
    ///////////////////////////////////////////////////////////////

    private SipStackWrapper _sipstack;
}
