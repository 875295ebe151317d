/*
 * Drives DTMF and call transfer through the app's screens against scripted peers started by
 * CallPeers, then checks the SIP the peers logged. Each test starts the app as 1104, opens an RTP
 * sink on port 5154 and starts callee or caller scenarios. The tests run in name order, and
 * tearDown calls CallPeers.cleanup after each one. The first test sends keypad digits, the next
 * two transfer the call from the line manager, and the last has the peer transfer the app.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.management.ManagerActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Transfers, with the app in SIP INFO DTMF mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPeers.Track.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {

    @After
    public void tearDown() {
        CallPeers.cleanup();
    }

    @Test
    public void a_sipInfoDtmf() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1104", 39120, 0);
        new CallPeers.Rtp(5154);
        Process peer = CallPeers.callee("1101", 5101, 5154, 8, "PCMA", 1);
        CallActivity call = CallPeers.call(main, "1101").get();
        // The DTMF button shows the keypad, whose keys are found by tag: here 7, then #.
        call.findViewById(R.id.call_dtmf).performClick();
        call.findViewById(R.id.call_keypad).findViewWithTag("7").performClick();
        call.findViewById(R.id.call_keypad).findViewWithTag("#").performClick();
        // Gives the two INFO requests time to go out before the hang-up ends the scenario.
        Harness.sleep(500);
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
        // The callee's log must show both digits as Signal lines, the body that SIP INFO carries.
        String log = CallPeers.log("calls_uas.xml");
        assertTrue(log.contains("Signal=7") && log.contains("Signal=#"));
    }

    @Test
    public void b_blindTransferRefersThePeerToTheNumberDialled() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1104", 39120, 0);
        new CallPeers.Rtp(5154);
        Process peer = CallPeers.callee("1101", 5101, 5154, 8, "PCMA", 1);
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        // A blind transfer goes from the call screen to the line manager, then back to the dial
        // screen, where the target number is typed.
        call.get().findViewById(R.id.call_lines).performClick();
        ActivityController<ManagerActivity> mgr = CallPeers.next(ManagerActivity.class, call);
        mgr.get().findViewById(R.id.button_bxfer).performClick();
        ActivityController<MainActivity> main2 = CallPeers.next(MainActivity.class, mgr);
        CallPeers.dial(main2.get(), "1108");
        CallPeers.next(CallActivity.class, main2);
        assertTrue(CallPeers.passed(peer));
        // The REFER sent to 1101 must name 1108 as its target, and the app must report the call as
        // transferred blind.
        assertTrue(CallPeers.log("calls_uas.xml").contains("Refer-To: <sip:1108@10.99.0.2>"));
        assertTrue(CallPeers.told("Transferred (blind) : 1101"));
    }

    @Test
    public void c_attendedTransferRefersTheFirstPeerToTheSecondCall() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1104", 39120, 0);
        new CallPeers.Rtp(5154);
        Process first = CallPeers.callee("1101", 5101, 5154, 8, "PCMA", 1);
        Process second = CallPeers.callee("1108", 5108, 5154, 8, "PCMA", 1);
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        call.get().findViewById(R.id.call_lines).performClick();
        ActivityController<ManagerActivity> mgr = CallPeers.next(ManagerActivity.class, call);
        // A new line sets the first call aside and returns to the dial screen for the second call,
        // to 1108.
        mgr.get().findViewById(R.id.button_newline).performClick();
        ActivityController<CallActivity> call2 = CallPeers.call(CallPeers.next(MainActivity.class, mgr), "1108");
        // The first call comes from the first group; the second call's Call-ID comes from the
        // group now listened to, which is the call just placed.
        SipCall c1 = CallPeers.lines().getGroups().get(0).getCalls().get(0);
        String callId2 = CallPeers.lines().getListenedGroup().getCalls().get(0).getJSCCall().getSipCallId();
        call2.get().findViewById(R.id.call_lines).performClick();
        mgr = CallPeers.next(ManagerActivity.class, call2);
        mgr.get().findViewById(R.id.button_xfer).performClick();
        assertTrue(CallPeers.passed(first));
        String refer = CallPeers.log("calls_uas.xml");
        // Only the log from the REFER on is checked, so earlier requests cannot satisfy the match.
        refer = refer.substring(refer.indexOf("REFER sip:"));
        // Refer-To must embed a Replaces for the second call: its Call-ID, then ";to-tag="
        // URL-encoded as %3B and %3D.
        assertTrue(refer, refer.contains("Refer-To: <sip:1108@10.99.0.2?Replaces=" + callId2 + "%3Bto-tag%3D"));
        // After the transfer the app ends the first call itself, and its removal message names the
        // attended kind.
        assertTrue(Harness.waitFor(() -> c1.getState() == SipCall.TERMINATED, 5000));
        assertEquals("Transferred (attended) : 1101", c1.getRemovedCallMsg());
    }

    @Test
    public void d_beingTransferredPlacesTheNewCall() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1104", 39120, 0);
        new CallPeers.Rtp(5154);
        Process target = CallPeers.callee("1108", 5108, 5154, 8, "PCMA", 1);
        // The caller scenario calls 1104 as 1105 from port 5105 and, with refer set to 1108, asks
        // the app to transfer itself to 1108.
        Process transferor = CallPeers.caller("calls_referer.xml", "1104", "1105", 5105, 5154, "-set", "refer", "1108");
        ActivityController<CallActivity> call = CallPeers.next(CallActivity.class, main);
        // Waits for the incoming-call screen to offer its answer button.
        assertTrue(Harness.waitFor(() -> CallPeers.shown(call.get(), R.id.call_answer), 10000));
        call.get().findViewById(R.id.call_answer).performClick();
        // After the answer, the app opens a second call screen for the new call it places to 1108.
        CallActivity call2 = CallPeers.next(CallActivity.class, call).get();
        assertTrue(Harness.waitFor(() -> CallPeers.text(call2, R.id.call_display).equals("1108")
                && CallPeers.text(call2, R.id.call_state).equals("In call"), 15000));
        // The first call stays unterminated alongside the new one, so two calls are counted.
        assertEquals(2, CallPeers.lines().getNbUnterminatedCalls());
        // Hanging up every connected call lets both scenarios reach their end, so passed can
        // report them.
        for (SipCall sc : CallPeers.lines().getCallsByState(SipCall.CONNECTED)) SipStackWrapper.getInstance().closeCall(sc);
        assertTrue(CallPeers.passed(transferor));
        assertTrue(CallPeers.passed(target));
    }
}
