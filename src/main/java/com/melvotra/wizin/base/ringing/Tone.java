/*
 * Wraps one ToneGenerator on the voice-call stream at volume 80 of 100 and starts the ringback,
 * call-waiting or busy supervisory tone on it. stopTone ends whichever tone is playing, and
 * releaseToneGenerator frees the generator.
 */
package com.melvotra.wizin.base.ringing;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class Tone {
    private ToneGenerator _tg = null;

    public Tone() {
        this._tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
    }

    public synchronized void startRingbackTone() {
        this._tg.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    synchronized void startCallwaitTone() {
        this._tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }

    public synchronized void startBusyTone() {
        this._tg.startTone(ToneGenerator.TONE_SUP_BUSY);
    }

    public synchronized void stopTone() {
        this._tg.stopTone();
    }

    public void releaseToneGenerator() {
        this._tg.release();
    }

}
