/*
 * Mixes audio for a group of SIP calls that share the phone's microphone and speaker. With one
 * call, microphone PCM is encoded and sent at once, and decoded received PCM goes straight to the
 * speaker when the device is joined. When a second call is added, a timer thread runs
 * processAudioTimer every ptime milliseconds. Each tick takes one frame from each call's receive
 * buffer and from the microphone buffer, sends every call the clipped sum of the other sources,
 * and plays the sum of the calls locally. RTP and capture threads fill those buffers while the
 * timer thread drains them, guarded by each call's PCM buffer lock and by this object's lock.
 */
package com.melvotra.wizin.base.audio;

import android.util.Log;

import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.ui.MainActivity;

import ixroNo.JRC_Session;

import brariTra.JSC_Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AudioDispatcher {

    private static final String TAG = "WZ-AudioDispatcher";

    /**
     * Number of PDU-sized segments each buffer holds; resize multiplies it into _maxSize.
     */
    public static int _nbSeg=20;

    private ArrayList<SipCall> _callsList = new ArrayList<>();
    private boolean _hasAudioDevice=false;
    private int _ptime=20;
    /**
     * Microphone samples queued for the conference mixer; only the first _pcmMicroLen are valid,
     * and both are read and written under this object's lock in setDataFromMicro and
     * processAudioTimer.
     */
    private short[] _pcmMicro=null;
    private int _pcmMicroLen=0;
    private Thread _audioTimer=null;
    private byte[] _rtpData=null;
    private short[] _mix=null;
    private ArrayList<ToMixData> _toMixList = new ArrayList<>();

    private int _maxSize=0;
    private int _minJitSize=0;
    private int _pduSize=0;

    /**
     * Sizes the buffers from the frame time. With ptime 20 and nbComp 1, pdu is 80 samples,
     * _maxSize is 20*80=1600, _minJitSize is 960 and _pduSize is 160, so each mixer tick moves 160
     * samples per source. _minJitSize depends only on nbComp, not on ptime. The arrays are newly
     * allocated, so earlier contents are not kept.
     */
    public void resize(int ptime, int nbComp) {
        _ptime=ptime;
        int nbUnits = ptime/10;
        int pdu=nbComp*80;
        _maxSize = _nbSeg*pdu;
        _minJitSize=pdu*12;
        _pduSize=pdu*nbUnits;
        _pcmMicro = new short[_maxSize];
        _rtpData = new byte[_maxSize];
        _mix = new short[_pduSize];
    }

    public void addCall(SipCall call) {
        _callsList.add(call);
        Log.d(TAG, "addCall " + call.getFullDisplay()+" in AD="+hashCode()+" ptime=" + _ptime + " codec=" + call.getCodecString());
        // Only the step to exactly two calls with no timer running starts the conference; a third
        // call joins the running timer without re-running getMixerTimer or resize.
        if ((_callsList.size() == 2) && (_audioTimer == null)) {
            // Audio Conference !
            int mixerTimer=getMixerTimer();
            // The tick comes from both calls' ptimes, and nbComp 1 gives 80 samples per 10 ms
            // unit.
            resize(mixerTimer, 1);
            // Sleeps, runs one mix, then subtracts the mix's duration from the next sleep: ptime
            // 20 and a 3 ms mix give a 17 ms sleep, clamped to 0 if the mix overran. The loop ends
            // once the list falls to one call. The interrupt from removeCall only cuts a sleep
            // short; the empty catch swallows that InterruptedException and any mix error, so the
            // loop re-checks the count.
            _audioTimer = new Thread() {
                private long _delay = _ptime;
                private long _delta = 0;
                private Calendar _c1 = new GregorianCalendar();//compute elapsed time
                private Calendar _c2 = new GregorianCalendar();
                @Override
                public void run() {
                    Log.d(TAG,"addCall in AD="+hashCode()+" start conference Audio thread with timer=" + _delay);
                    while (_callsList.size() > 1) {
                        try {
                            sleep(_delay);
                            _c1.setTime(new Date());
                            processAudioTimer();
                            _c2.setTime(new Date());
                            _delta = _c2.getTimeInMillis() - _c1.getTimeInMillis();
                            _delay = _ptime - _delta;
                            if (_delay < 0) _delay = 0;
                        } catch (Exception e) {}
                    }
                }
            };
            _audioTimer.start();
        }
        Log.d(TAG, "addCall AD="+hashCode()+" has now " + _callsList.size());
    }

    public void removeCall(SipCall call) {
        Log.d(TAG, "removeCall " + call.getFullDisplay()+" in AD="+hashCode()+" hasDevice="+_hasAudioDevice);
        _callsList.remove(call);
        // Ends the conference when one call remains; that call then goes back to the direct send
        // and play paths in setDataFromMicro and dispatchReceived, which check the list size.
        if ((_callsList.size() == 1) && (_audioTimer != null)) {
            _audioTimer.interrupt();
            _audioTimer = null;
            Log.d(TAG, "removeCall AD="+hashCode()+" conference interrupted");
        }
        Log.d(TAG, "removeCall AD="+hashCode()+" has now " + _callsList.size()+" hasDevice="+_hasAudioDevice);
    }

    public boolean isEmpty() {
        return _callsList.isEmpty();
    }

    public ArrayList<SipCall> getCallsList() {
        return _callsList;
    }

    /**
     * Registers this dispatcher with the shared audio devices and marks the device joined, which
     * enables local playback and microphone mixing here.
     */
    public void joinAudioDevices() {
        MainActivity.getAudioDevices().setAudioDispatcher(this);
        _hasAudioDevice=true;
    }

    /**
     * Clears the registration only if this dispatcher made it, so a dispatcher that never joined
     * does not detach another one.
     */
    public void unjoinAudioDevices() {
        if (_hasAudioDevice) {
            MainActivity.getAudioDevices().setAudioDispatcher(null);
            _hasAudioDevice=false;
        }
    }

    /**
     * Only clears the flag; unlike unjoinAudioDevices it does not call setAudioDispatcher(null).
     */
    void removeAudioDevices() {
        _hasAudioDevice=false;
    }

    /**
     * Type 0 carries a received payload, with object2 its byte length and object3 the bytes; type
     * 3 carries a log message in object1; other types are ignored. Data for a call no longer in
     * this list is dropped.
     */
    void processRtpCallBack(int type, SipCall call, Object object1, Object object2, Object object3) {
        int decodedLen;

        switch (type) {
            case 0: // data
                if ((call != null) && (_callsList.contains(call))) {
                    Integer dataLen = (Integer) object2;
                    call.addRxCount(dataLen + 40);   // header overhead
                    // Decodes into the call's own decode buffer; an unknown codec yields length 0,
                    // which adds nothing downstream.
                    decodedLen = decodeData((byte[]) object3, dataLen, call.getDecodedBuf(), call.getJSCCall().getCodec(), call.getCodecContext());
                    dispatchReceived(call.getDecodedBuf(), decodedLen, call);
                }
                break;
            case 3: // Log
                Log.d(TAG, "processRtpCallBack: Log="+object1);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            default:
                break;
        }
    }

    private void processAudioTimer() {
        int pcmBufLen;
        boolean canMix;
        _toMixList.clear();
        int cntList=0;
        for (int ii = 0; ii < _callsList.size(); ii++) {
            SipCall call = _callsList.get(ii);
            // The RTP thread appends to the same buffer in dispatchReceived.
            synchronized (call.getPcmBuf()) {
                pcmBufLen=call.getPcmBufLen();
                canMix=true;
                // Jitter control. A call whose buffer has fallen below one frame enters the refill
                // state and is skipped. While refilling, it stays skipped until _minJitSize
                // samples are queued, then it contributes again. With 160-sample frames, a call
                // holding 100 samples is skipped and is not mixed again until it reaches 960.
                if ((call.isJitstart() == false) && (pcmBufLen < _pduSize)) {
                    call.setJitstart(true);
                    canMix=false;
                }
                else if ((call.isJitstart()) && (pcmBufLen < _minJitSize)) canMix=false;
                if (canMix) {
                    if (call.isJitstart()) call.setJitstart(false);
                    cntList++;
                    // The frame is copied and tagged with the call's hash code, because the next
                    // line shifts the call's buffer over those samples and the mixer must leave
                    // this call's own audio out of its mix.
                    ToMixData toMix = new ToMixData(call.hashCode(), call.getPcmBuf(), _mix.length);
                    _toMixList.add(toMix);
                    // Remove mixed data from caller array
                    System.arraycopy(call.getPcmBuf(), _mix.length, call.getPcmBuf(), 0, _maxSize - _mix.length);
                    call.setPcmBufLen(pcmBufLen - _mix.length);
                }
            }
        }
        // If no call had a frame ready, nothing is sent or played and the microphone queue is left
        // untouched.
        if (cntList == 0)
            return;
        // Phone talking; the capture thread appends to _pcmMicro in setDataFromMicro
        synchronized (this) {
            // The microphone contributes only when the device is joined and a full frame is
            // queued; otherwise the calls are mixed without it this tick.
            if ((_hasAudioDevice) && (_pcmMicroLen >= _mix.length)) {
                ToMixData toMix = new ToMixData(hashCode(), _pcmMicro, _mix.length);
                _toMixList.add(toMix);
                // Remove mixed data from caller array
                System.arraycopy(_pcmMicro, _mix.length, _pcmMicro, 0, _maxSize - _mix.length);
                _pcmMicroLen -= _mix.length;
                if (_pcmMicroLen<0) _pcmMicroLen=0;
            }
        }
        for (int ii = 0; ii < _callsList.size(); ii++) {
            SipCall call = _callsList.get(ii);
            JRC_Session rtpSession = call.getRtpSession();
            // A call without an RTP session gets no mix, but its frame still reaches the others.
            if (rtpSession == null) continue;
            // Create mix
            Arrays.fill(_mix, (short)0);
            for (int j = 0; j < _toMixList.size(); j++) {
                ToMixData tm = _toMixList.get(j);
                // Each call receives the sum of every other frame, the microphone included. With
                // frames from calls A and B plus the phone, A gets B+phone and B gets A+phone.
                // Sums are clamped to the 16-bit range, so 30000 + 10000 becomes 32767.
                if (tm.getCode() == call.hashCode()) continue;  // Do not mix with itself !
                for (int k = 0; k < tm.getLen(); k++) {
                    int mixed=_mix[k] + tm.getData()[k];
                    if (mixed > Short.MAX_VALUE) mixed=Short.MAX_VALUE;
                    if (mixed < Short.MIN_VALUE) mixed=Short.MIN_VALUE;
                    _mix[k] = (short)mixed;
                }
            }
            // Send if pdu designed length full
            System.arraycopy(_mix, 0, call.getMix(), call.getMixLen(), _mix.length);
            call.setMixLen(call.getMixLen()+_mix.length);
            if (call.getMixLen()>=call.getPdu()) {
                int encDataLen = encodeData(call.getMix(), call.getPdu(), _rtpData, call.getJSCCall().getCodec(), call.getCodecContext());
                if (encDataLen > 0) rtpSession.sendMediaNow(_rtpData);
                call.setMixLen(0);
            }
        }
        // Update inline call with phone voice
        if (_hasAudioDevice) {
            // Create mix
            Arrays.fill(_mix, (short)0);
            // The speaker gets the clipped sum of the call frames; the entry tagged with this
            // dispatcher's hash code is the microphone frame and is skipped.
            for (int j = 0; j < _toMixList.size(); j++) {
                ToMixData tm = _toMixList.get(j);
                if (tm.getCode() == hashCode()) continue;  // Phone already mixed !
                for (int k = 0; k < tm.getLen(); k++) {
                    int mixed=_mix[k] + tm.getData()[k];
                    if (mixed > Short.MAX_VALUE) mixed=Short.MAX_VALUE;
                    if (mixed < Short.MIN_VALUE) mixed=Short.MIN_VALUE;
                    _mix[k] = (short)mixed;
                }
            }
            // Calls that had no frame ready this tick are simply absent from what is played.
            MainActivity.getAudioDevices().playBuffer(_mix, _mix.length);
        }
    }

    /**
     * PCMU and PCMA use shared codec instances from MainActivity, while G.729 and G.722 use the
     * per-call codecContext, which must be of the matching class. Any other codec returns 0
     * samples.
     */
    private int decodeData(byte[] data, int dataLen, short[] output, int codec, Object codecContext) {
        int outLen=0;
        switch (codec) {
            case JSC_Config.CODEC_PCMU:
                outLen=MainActivity.getCodecPCMU().decoderU(data, dataLen, output);
                break;
            case JSC_Config.CODEC_G729:
                outLen=((AudioCodecG729A) codecContext).decoder(data, dataLen, output);
                break;
            case JSC_Config.CODEC_PCMA:
                outLen=MainActivity.getCodecPCMA().decoderA(data, dataLen, output);
                break;
            case JSC_Config.CODEC_G722:
                outLen=((AudioCodecG722) codecContext).decoder(data, dataLen, output);
                break;
        }
        return outLen;
    }

    /**
     * G.729's coder takes no length argument. Any other codec returns 0, which the callers treat
     * as nothing to send.
     */
    private int encodeData(short[] data, int dataLen, byte[] output, int codec, Object codecContext) {
        int outLen=0;
        switch (codec) {
            case JSC_Config.CODEC_PCMU:
                outLen=MainActivity.getCodecPCMU().coderU(data, dataLen, output);
                break;
            case JSC_Config.CODEC_G729:
                outLen=((AudioCodecG729A) codecContext).coder(data, output);
                break;
            case JSC_Config.CODEC_PCMA:
                outLen=MainActivity.getCodecPCMA().coderA(data, dataLen, output);
                break;
            case JSC_Config.CODEC_G722:
                outLen=((AudioCodecG722) codecContext).coder(data, dataLen, output);
                break;
        }
        return outLen;
    }

    /**
     * With one call, the block is encoded and sent straight away as a trimmed copy; with several,
     * it is queued for the mixer; with none, it is dropped.
     */
    void setDataFromMicro(short[] data, int len) {
        if (_callsList.isEmpty()) return;
        if (_callsList.size() == 1) {
            SipCall call = _callsList.get(0);
            JRC_Session rtpSession = call.getRtpSession();
            if (rtpSession == null) return;
            // Only if NOT in conference: encode immediately !
            if (_callsList.size() > 1) return;  // Align to timer !
            int encDataLen = encodeData(data, len, _rtpData, call.getJSCCall().getCodec(), call.getCodecContext());
            if (encDataLen > 0) {
                rtpSession.sendMedia(Arrays.copyOfRange(_rtpData, 0, encDataLen));
                encDataLen+=40;   // header overhead
                call.addTxCount(encDataLen);  // the list may have lost the call meanwhile
            }
        }
        else synchronized (this) {
            // The 1600 cap equals _maxSize when _nbSeg is 20 and nbComp is 1. On overflow the
            // queue is emptied and the incoming block is dropped too, so 1500 queued plus 160 new
            // leaves 0.
            if ((_pcmMicroLen + len) <= 1600) {
                System.arraycopy(data, 0, _pcmMicro, _pcmMicroLen, len);
                _pcmMicroLen += len;
            }
            else {
                _pcmMicroLen=0;  // Buffer overflow. Restart
            }
        }
    }

    /**
     * With exactly one call and a joined device, decoded audio is played at once; otherwise it is
     * queued in the call's PCM buffer under its lock for the mixer.
     */
    private void dispatchReceived(short[] rxPcm, int rxLen, SipCall call) {
        if (rxPcm == null)
            return;
        if ((_hasAudioDevice) && (_callsList.size()==1)) {
            MainActivity.getAudioDevices().playBuffer(rxPcm, rxLen);
        }
        else synchronized (call.getPcmBuf()) {
            if ((call.getPcmBufLen() + rxLen) <= 1600) {
                System.arraycopy(rxPcm, 0, call.getPcmBuf(), call.getPcmBufLen(), rxLen);
                call.setPcmBufLen(call.getPcmBufLen()+rxLen);
            }
            else {
                // Overflow empties the buffer and puts the call into refill, so processAudioTimer
                // skips it until _minJitSize samples have built up again.
                if (call.isJitstart() == false) call.setJitstart(true);
                Arrays.fill(call.getPcmBuf(), (short)0);
                call.setPcmBufLen(0);
            }
        }
    }

    /**
     * Runs when exactly two calls are listed. Equal ptimes give that value. Otherwise, for the
     * listed pairs, it returns a value dividing both: 20 and 30 give 10, 20 and 60 give 20, 30 and
     * 60 give 30, 40 and 60 give 20. A smaller ptime not handled by a case gives 10.
     */
    private int getMixerTimer() {
        int firstPtime=0;
        int secndPtime=0;
        for (int ii = 0; ii < _callsList.size(); ii++) {
            SipCall call = _callsList.get(ii);
            int ptime = call.getJSCCall().getPtime();
            if (firstPtime==0) {
                firstPtime=ptime;
            }
            else if (ptime != firstPtime) {
                secndPtime=ptime;
                break;
            }
        }

        // Decide timer
        if (secndPtime==0) return firstPtime;

        int bigger  = firstPtime;
        int smaller = secndPtime;
        if (firstPtime<=secndPtime) {
            bigger  = secndPtime;
            smaller = firstPtime;
        }
        switch (smaller) {
            case 20:
                switch (bigger) {
                    case 30:
                    case 50:
                        return 10;
                    default:
                        return 20;  // 40, 60
                }
            case 30:
                switch (bigger) {
                    case 60:
                        return 30;
                    default:
                        return 10;
                }
            case 40:
                switch (bigger) {
                    case 50:
                        return 10;
                    default:
                        return 20;  // 60
                }
            default:
                return 10;
        }
    }

    /**
     * Samples per mixer frame; stays 0 until resize has run.
     */
    int getPduSize() { return _pduSize; }

    public int getPtime() { return _ptime; }

    /**
     * Holds a copy of one source's frame, tagged with its owner's hash code: a call's, or this
     * dispatcher's for the microphone.
     */
    private class ToMixData {
        private Integer _code=0;
        private short[] _data=null;
        private int _len=0;

        private ToMixData(Integer code, short[] data, int len) {
            _data=new short[len];
            System.arraycopy(data, 0, _data, 0, len);
            _code=code;
            _len=len;
        }

        Integer getCode() { return _code; }
        public short[] getData() { return _data; }
        int getLen() { return _len; }

    }

}
