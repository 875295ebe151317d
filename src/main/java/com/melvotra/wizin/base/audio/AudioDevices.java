/*
 * Owns the voice audio path for a call. start opens a voice-communication AudioRecord handed to a
 * MicroListener thread, plus a streaming voice-call AudioTrack, and stop tears both down.
 * playBuffer feeds 16-bit samples to that track for code in this package. setAudioDispatcher may
 * be called before or after start, because the dispatcher is also passed to a thread that is
 * already running.
 */
package com.melvotra.wizin.base.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.melvotra.wizin.base.core.AppContext;

public class AudioDevices {
    // Constantes
    private static final String TAG = "AudioDevices";
    private static final int SOURCE    = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private static final int CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_OUT= AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING   = AudioFormat.ENCODING_PCM_16BIT;
    private static final int OUTPUT     = AudioManager.STREAM_VOICE_CALL;

    // Variables membres
    private AudioTrack _at = null;
    private AudioDispatcher _audioDispatcher = null;

    private MicroListener _threadMicro = null;

    /**
     * The previous dispatcher gets removeAudioDevices before it is replaced; a running microphone
     * thread switches to the new one at once, and a later start hands it over too.
     */
    public void setAudioDispatcher(AudioDispatcher audioDispatcher) {
        // Suppression de l'ancienne référence
        if(_audioDispatcher != null) {
            _audioDispatcher.removeAudioDevices();
        }

        // On change la valeur
        _audioDispatcher = audioDispatcher;
        if(_threadMicro != null) {
            _threadMicro.setAudioDispatcher(_audioDispatcher);
        }
    }

    public void start(int pcmSize, int sampleRate) {
        Log.d(TAG, "AudioDevice [" + hashCode() + "] Start. pcmSize=" + pcmSize + " rate=" + sampleRate);

        // Both buffer sizes are the platform minimum for this rate with mono 16-bit PCM;
        // recordSize also goes to MicroListener together with pcmSize.
        int recordSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_IN, ENCODING);
        int trackSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_OUT, ENCODING);

        // Création des class de gestion d'entrée et de sortie du son
        AudioRecord microphoneRecord = new AudioRecord(SOURCE, sampleRate, CHANNEL_IN, ENCODING, recordSize);
        _threadMicro = new MicroListener(microphoneRecord, recordSize, pcmSize);

        // Passage en mode audio normal
        AudioManager am = (AudioManager)AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        // The mode is set only when the audio service is available.
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
        }

        // Lancement des Threads
        if(_audioDispatcher != null) {
            // The dispatcher is attached before the thread starts.
            _threadMicro.setAudioDispatcher(_audioDispatcher);
        }
        _threadMicro.start();

        // Creation du track et de son buffer
        _at = new AudioTrack(OUTPUT, sampleRate, CHANNEL_OUT, ENCODING, trackSize, AudioTrack.MODE_STREAM);
        // play starts before any write, so samples written by playBuffer stream out directly.
        _at.play();
    }

    public void stop() {
        // The microphone thread is stopped first, then the track is stopped and released; the
        // fields are nulled so playBuffer, setMute and getAecInfo become no-ops and start can run
        // again.
        Log.d(TAG, "AudioDevice [" + hashCode() + "] Stop");
        // Arreter les Threads
        if (_threadMicro != null) {
            _threadMicro.stopIt();
            _threadMicro = null;
        }

        // Suppression du Track
        if (_at != null) {
            _at.stop();
            _at.release();
            _at = null;
        }
    }

    public void setMute(boolean mute) {
        if(_threadMicro != null) {
            _threadMicro.setMute(mute);
        }
    }

    // ----------------------------------------
    // Accesseur intérieur
    // ----------------------------------------
    void playBuffer(short[] buffer, int length) {
        // Does nothing before start or after stop; in MODE_STREAM, write blocks until the samples
        // are queued.
        if (_at != null) {
            _at.write(buffer, 0, length);
        }
    }

    public String getAecInfo() {
        // Returns null when no microphone thread is running.
        if (_threadMicro != null) {
            return _threadMicro.getAecInfo();
        }
        return null;
    }
}
