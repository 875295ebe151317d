/*
 * Captures microphone audio on its own thread and hands each block to the current AudioDispatcher.
 * run turns on echo cancelling when the platform offers it, starts recording, and reads blocks
 * until stopIt clears the active flag, then stops and releases the recorder. setAudioDispatcher
 * can switch the target and block size at any time, and setMute drops blocks while reading goes
 * on.
 */
package com.melvotra.wizin.base.audio;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

public class MicroListener extends Thread {

    private static final String TAG = "WZ-MicroListener";

    private AudioRecord     _ar=null;
    private int             _bufferSize=0;
    private int             _pcmSize=0;
    private AudioDispatcher _audioDispatcher=null;
    private volatile boolean _active=false;
    private boolean         _mute=false;
    private String          _aecInfo="Unavailable";

    MicroListener(AudioRecord ar, int bufferSize, int pcmSize) {
        _ar = ar;
        _bufferSize = bufferSize;
        _pcmSize=pcmSize;
    }

    /**
     * Takes the dispatcher's frame size as the read size; passing null stops forwarding but keeps
     * the previous size.
     */
    void setAudioDispatcher(AudioDispatcher ad) {
        _audioDispatcher=ad;
        if (ad==null) return;
        _pcmSize=ad.getPduSize();
        Log.d(TAG, "MicroListener ["+hashCode()+"] setAudioDispatcher ["+_audioDispatcher.hashCode()+"]: pcmSize="+
                _pcmSize);
    }

    @Override
    public void run() {
        Log.d(TAG, "MicroListener ["+hashCode()+"] Start thread");
        short[] buffer = new short[_bufferSize];
        _active=true;
        int sndSessId=_ar.getAudioSessionId();

        // AEC
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(sndSessId);
            if (aec == null)
                _aecInfo="Create failed";
            else {
                // setEnabled returns 0 on success, in which case the implementor name is kept for
                // getAecInfo; otherwise the error code is recorded.
                int aecStatus = aec.setEnabled(true);
                if (aecStatus == 0)
                    _aecInfo = aec.getDescriptor().implementor;
                else
                    _aecInfo = "Activate failed " + aecStatus;
            }
        }
        else {
            _aecInfo="Not available";
        }
        Log.d(TAG, "EchoCanceller: "+_aecInfo);
        // If stopIt ran during echo-canceller setup, the thread ends here before recording starts.
        if (_active==false) {
            Log.d(TAG, "MicroListener ["+hashCode()+"] Thread stopped during AEC activation");
            return;
        }

        try {
            _ar.startRecording();
        }
        catch (Exception e) {
            Log.d(TAG, "MicroListener ["+hashCode()+"] Starting audioRecorder error=" + e);
            // A recorder that cannot start is released and cleared, leaving _active false and the
            // thread finished.
            _active=false;
            _ar.release();
            _ar=null;
            return;
        }
        Log.d(TAG, "MicroListener ["+hashCode()+"] Started audioRecorder="+(_ar!=null ? _ar.hashCode() : "null"));
        while (_active) {
            // Reads up to _pcmSize samples; blocks read while muted or with no dispatcher are
            // discarded.
            int readLen = _ar.read(buffer, 0, _pcmSize);
            if (_audioDispatcher == null || _mute==true) continue;
            if (readLen > 0) _audioDispatcher.setDataFromMicro(buffer, readLen);
        }
        // stopIt usually has already stopped and released the recorder, so any exception from this
        // second attempt is only logged.
        try {
            if ((_ar != null) && (_ar.getState() != _ar.STATE_UNINITIALIZED)) {
                _ar.stop();
                _ar.release();
            }
        } catch(Exception e) {
            Log.d(TAG, "MicroListener ["+hashCode()+"] Stopping audioRecorder error=" + e);
        }
        Log.d(TAG, "MicroListener ["+hashCode()+"] Stopped audioRecorder="+(_ar!=null ? _ar.hashCode() : "null"));
        _ar=null;
        Log.d(TAG, "MicroListener ["+hashCode()+"] Stop thread");
    }

    void setMute(boolean mute) {
        _mute=mute;
    }

    /**
     * Stops and releases the recorder, then clears the volatile _active so the loop in run exits
     * after its current read.
     */
    void stopIt() {
        Log.d(TAG, "MicroListener ["+hashCode()+"] StopIt. Halting audioRecorder="+(_ar!=null ? _ar.hashCode() : "null"));
        if ((_ar != null) && (_ar.getState() != _ar.STATE_UNINITIALIZED)) {
            try {
                _ar.stop();
                _ar.release();
                Log.d(TAG, "MicroListener ["+hashCode()+"] StopIt. Halted audioRecorder="+(_ar!=null ? _ar.hashCode() : "null"));
            }
            catch (Exception e) {
                Log.d(TAG, "MicroListener ["+hashCode()+"] Stopping audioRecorder error=" + e);
            }
        }
        _active=false;
    }

    String getAecInfo() {
        return _aecInfo;
    }

}
