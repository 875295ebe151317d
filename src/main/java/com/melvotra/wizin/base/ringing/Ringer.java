/*
 * Plays the incoming-call alert chosen from the device ringer mode and the number of open calls.
 * When another call is in progress it plays a call-waiting tone; otherwise it vibrates, loops a
 * ringtone, or does both. Each alert runs on its own object, a Tone, a RingerThread or a
 * VibratorThread, held in a field. startRinging creates one only when its field is null, and
 * stopRinging stops and clears all of them, so each start must be paired with a stop. Both methods
 * run under the instance lock.
 */
package com.melvotra.wizin.base.ringing;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.sip.SipStackWrapper;

public class Ringer {
    private static final String TAG = "Ringer";

    private Context _context = null;
    /**
     * Null whenever no alert of that kind is running; startRinging tests these fields to avoid
     * starting a second thread.
     */
    private VibratorThread _vibratorThread = null;
    private Vibrator _vibrator = null;
    private RingerThread _ringerThread = null;
    private Tone _callwaitTone = null;

    public Ringer(Context context) {
        this._context = context;
        this._vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The ringtone is resolved before the mode check, falling back from the contact's to the
     * global one. Without an AudioManager the mode stays silent, so only a call-waiting tone can
     * play.
     */
    public synchronized void startRinging(Contact contact, Uri globalRingtoneUri) {
        Log.d(TAG, "startRinging(...);");
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = AudioManager.RINGER_MODE_SILENT;

        Ringtone localRingtone = getRingtone(contact, globalRingtoneUri);

        if (audioManager != null)
            ringerMode = audioManager.getRingerMode();

        // Reads the line manager's call count under the SIP stack's data lock. More than one
        // unterminated call means the new call is waiting; for example, 2 calls give the
        // call-waiting tone and no ringtone or vibration.
        synchronized (SipStackWrapper.DATA_LOCK) {
            int nbUnterminatedCalls = SipStackWrapper.getInstance().getLineManager().getNbUnterminatedCalls();

            if (nbUnterminatedCalls > 1) {
                Log.d(TAG, "Starting CallwaitTone");
                // A repeated start plays the tone again on the same generator, which stopRinging
                // stops.
                if (_callwaitTone == null)
                    _callwaitTone = new Tone();
                _callwaitTone.startCallwaitTone();
                return;
            }

            Log.d(TAG, "ringerMode=" + ringerMode);
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    return;

                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.d(TAG, "Starting vibrator default");
                    // At most one vibrator thread, the one stopRinging interrupts.
                    if (_vibratorThread == null) {
                        _vibratorThread = new VibratorThread(this._vibrator);
                        _vibratorThread.start();
                    }
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    // if normal play ringtone && ring
                    if (localRingtone == null) {
                        Log.d(TAG, "no ringtone found");
                        return;
                    }
                    Log.d(TAG, "Starting ringing with " + localRingtone.getTitle(_context));
                    if (_ringerThread == null) {
                        this._ringerThread = new RingerThread(localRingtone);
                        // The audio mode switches to ringtone only when a new ringer thread
                        // starts.
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                        this._ringerThread.start();
                    }

                    // The system setting vibrate_when_ringing, read with a default of 0, adds
                    // vibration in normal mode only when it equals 1.
                    if (Settings.System.getInt(_context.getContentResolver(), "vibrate_when_ringing", 0) == 1) {
                        Log.d(TAG, "Starting also vibrator default");
                        if (_vibratorThread == null) {
                            _vibratorThread = new VibratorThread(this._vibrator);
                            _vibratorThread.start();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stops vibration, ringtone and call-waiting tone in that order; each step does nothing if its
     * alert is not running.
     */
    public synchronized void stopRinging() {
        Log.d(TAG, "stopRinging();");
        stopVibrator();
        stopRinger();
        stopCallwait();
    }

    private synchronized void stopRinger() {
        Log.d(TAG, "stopRinger");
        if (_ringerThread != null) {
            _ringerThread.interrupt();
            try {
                // Waits at most 200 ms for the thread to stop the ringtone in its finally block,
                // then drops the reference either way.
                _ringerThread.join(200);
            } catch (InterruptedException e) {
                // nothing to do
            }
            _ringerThread = null;
        }
    }

    private synchronized void stopVibrator() {
        Log.d(TAG, "stopVibrator");
        if (_vibratorThread != null) {
            // Cancels the current buzz first, waits 200 ms, then interrupts the thread, whose
            // finally block cancels again. The instance lock is held through the wait.
            _vibrator.cancel();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Nothing to do
            }
            _vibratorThread.interrupt();
            _vibratorThread = null;
        }
    }

    private synchronized void stopCallwait() {
        Log.d(TAG, "stopCallwait");
        if (_callwaitTone != null) {
            _callwaitTone.stopTone();
            _callwaitTone = null;
        }
    }

    /**
     * Uses the contact's ringtone when it has a URI that RingtoneManager resolves. Otherwise it
     * returns the global URI's ringtone, which may be null and then leaves normal mode silent.
     */
    private Ringtone getRingtone(Contact contact, Uri globalRingtoneUri) {
        if (contact != null) {
            Uri localRingtone = contact.ringtoneUri();

            if (localRingtone != null) {
                Ringtone newRingtone = RingtoneManager.getRingtone(_context, localRingtone);

                if (newRingtone != null) {
                    return newRingtone;
                }
            }
        }

        return RingtoneManager.getRingtone(_context, globalRingtoneUri);
    }
}
