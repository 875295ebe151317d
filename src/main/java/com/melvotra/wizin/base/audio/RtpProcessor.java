/*
 * Forwards RTP callbacks to the audio dispatcher of the call's group.
 */
package com.melvotra.wizin.base.audio;

import com.melvotra.wizin.base.sip.SipCall;

import ixroNo.JRC_RtpCallBack;

public class RtpProcessor implements JRC_RtpCallBack {

    @Override
    public void processRtpCallBack(int streamId, Object callObj, Object object1, Object object2, Object object3) {
        SipCall call=(SipCall)callObj;
        AudioDispatcher audioDispatcher = call.getCallGroup().getAudioDispatcher();
        // Only stream 0 is passed on, which the dispatcher treats as received data. callObj must
        // be a SipCall, and calls whose group has no dispatcher are dropped.
        if ((streamId == 0) && (audioDispatcher!=null))
            audioDispatcher.processRtpCallBack(streamId, call, object1, object2, object3);
    }
}
