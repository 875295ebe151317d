package com.melvotra.wizin.base.ringing;

import android.media.Ringtone;
import android.util.Log;

/**
 * Replays the ringtone each time it finishes, polling every 100 ms, until interrupted.
 */
public class RingerThread extends Thread {
    private static final String TAG = "RingerThread";

    private Ringtone _ringtone = null;
    private boolean _alive = true;

    RingerThread(Ringtone ringtone) {
        this._ringtone = ringtone;
    }

    @Override
    public void run() {

        try {
            while (_alive) {
                _ringtone.play();
                do {
                    // Interrupts take effect here, since play() itself does not throw
                    // InterruptedException; a ringtone that does not start is retried each 100 ms.
                    Thread.sleep(100);
                } while (_ringtone.isPlaying());
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Ringer thread interrupt");
        } finally {
            // Stops playback on every exit path.
            if (_ringtone != null) {
                _ringtone.stop();
                _alive = false;
            }
        }
        Log.d(TAG, "Ringer thread exiting");
    }

}
