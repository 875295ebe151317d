/*
 * Repeats a vibration until interrupted. Each pass requests an 800 ms buzz, which runs while the
 * thread sleeps 3800 ms, so the device buzzes for 0.8 s every 3.8 s. An interrupt ends the sleep,
 * and the finally block cancels any vibration still running.
 */
package com.melvotra.wizin.base.ringing;

import android.os.Vibrator;
import android.util.Log;

public class VibratorThread extends Thread {
    private static final String TAG = "VibratorThread";
    private Vibrator _vibrator = null;
    private boolean _alive = true;

    VibratorThread(Vibrator vibrator) {
        this._vibrator = vibrator;
    }

    @Override
    public void run() {
        Log.d(TAG, "startVibrator Thread");

        try {
            while (_alive) {
                _vibrator.vibrate(800);
                Thread.sleep(3800);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Vibrator thread interrupt");
        } finally {
            _vibrator.cancel();
            _alive = false;
        }
        Log.d(TAG, "Vibrator thread exiting");
    }
}
