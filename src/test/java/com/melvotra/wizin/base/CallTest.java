/*
 * Runs the app's call screen end to end under Robolectric against outside SIP peers started
 * through CallPeers, and checks call states, tones, media counters, history entries and the text
 * shown to the user. Each test starts the app as account 1100 and starts or registers a peer. It
 * then dials from the dialpad or waits for an incoming call screen, and polls with Harness.waitFor
 * until a condition holds or a timeout in milliseconds runs out. Static counters on
 * CallPeers.Track are shared across calls, so a test that makes a second call resets them first.
 * The letter prefixes on the test names fix the run order from a to j under NAME_ASCENDING.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.widget.Button;

import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.ringing.RingerThread;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

/**
 * CallPeers.Track is installed as a shadow class, and the tests compare its static samples, rate,
 * peak and low fields with what the peer sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPeers.Track.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {

    /**
     * Runs even when an assertion fails, so each test reaches CallPeers.cleanup before the next
     * one starts peers on the same ports (5101, 5150, 5152 and so on).
     */
    @After
    public void tearDown() {
        CallPeers.cleanup();
    }

    /**
     * Tests compare this label with exact strings such as "Ringing…", "In call", "Incoming call"
     * and "On hold", so the ellipsis character must match too.
     */
    static String state(CallActivity call) {
        return CallPeers.text(call, R.id.call_state);
    }

    /**
     * Looks through every tone played so far, not only the latest one, so any matching tone from
     * earlier in the test counts.
     */
    static boolean tone(int type) {
        return ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == type);
    }

    /** Places a call from the dialpad and brings up the call screen it opens. */
    static CallActivity dial(ActivityController<MainActivity> main, String number) {
        CallPeers.dial(main.get(), number);
        // CallPeers.next gets the main controller and returns a controller for the CallActivity
        // that the dial opened; get() hands back the activity itself.
        return CallPeers.next(CallActivity.class, main).get();
    }

    @Test
    public void a_dialledCallRingsConnectsCarriesAudioAndHangsUp() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5150);
        // The 8 passed with "PCMA" is the payload type that is later expected in rtp.pt.
        Process peer = CallPeers.callee("1101", 5101, 5150, 8, "PCMA", 1);
        CallActivity call = dial(main, "1101");
        assertTrue(Harness.waitFor(() -> state(call).equals("Ringing…"), 10000));
        assertTrue(tone(ToneGenerator.TONE_SUP_RINGTONE));
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 10000));
        assertEquals("1101", CallPeers.text(call, R.id.call_display));
        // rtp.media counts media that reaches port 5150 from the app (the mute test shows it stops
        // rising while muted). Samples above 8000 at an 8000 Hz rate means more than one second of
        // audio.
        assertTrue(Harness.waitFor(() -> rtp.media > 50 && CallPeers.Track.samples > 8000, 10000));
        assertEquals(8, rtp.pt);
        // A peak above 4000 shows the decoded audio is not silence.
        assertTrue(CallPeers.Track.peak > 4000);
        // Moves the main looper's clock forward, so the duration label reads 00:03 with no real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", CallPeers.text(call, R.id.call_duration));
        // This puts the call at about 63 s on the looper clock, past the 60 s mark mentioned
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // the call's 2 s check sees it past 60 s: only the demo server's calls are cut
        assertFalse(Harness.waitFor(() -> call.isFinishing() || !state(call).equals("In call"), 3000));
        call.findViewById(R.id.call_hangup).performClick();
        // The BYE checked next is the one the app sends to 1101 when hangup is clicked; the peer's
        // log is read only after the peer is done.
        assertTrue(CallPeers.passed(peer));
        assertTrue(CallPeers.log("calls_uas.xml").contains("BYE sip:1101@"));
        assertTrue(Harness.waitFor(call::isFinishing, 10000));
        assertTrue(CallPeers.told("Terminated : 1101"));
        CallHistory.Entry e = CallHistory.getEntries().getFirst();
        assertEquals("1101", e.alias);
        assertEquals(CallHistory.OUT, e.type);
        // Status 2 is the value the tests wait for after registering, so the account must still be
        // registered after the call ends.
        assertTrue(Harness.waitStatus(2, 5000));
    }

    @Test
    public void b_busyUnknownAndRefusingCalleesEndWithTheirOwnText() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.register("1102", 5102);
        // Three failure causes share one test, and each one is checked against the text the app
        // reports to the user: a busy peer, a number nobody registered, and a peer that refuses.
        Process busy = CallPeers.listening(CallPeers.start("calls_busy.xml", 5102), 5102);
        CallActivity call = dial(main, "1102");
        assertTrue(Harness.waitFor(call::isFinishing, 10000));
        assertTrue(CallPeers.told("Busy : 1102"));
        assertTrue(tone(ToneGenerator.TONE_SUP_BUSY));
        assertTrue(CallPeers.passed(busy));
        assertEquals("1102", CallHistory.getEntries().getFirst().alias);

        // Goes back to the main screen so the next dial starts from the dialpad again.
        CallPeers.back(main);
        CallActivity call2 = dial(main, "1109");
        assertTrue(Harness.waitFor(call2::isFinishing, 10000));
        assertTrue(CallPeers.told("Number not allocated : 1109"));
        // History is checked again after the unallocated number, and its first entry must still be
        // the busy call to 1102.
        assertEquals("1102", CallHistory.getEntries().getFirst().alias);

        CallPeers.back(main);
        CallPeers.register("1103", 5103);
        Process bad = CallPeers.listening(CallPeers.start("calls_bad.xml", 5103), 5103);
        CallActivity call3 = dial(main, "1103");
        assertTrue(Harness.waitFor(call3::isFinishing, 10000));
        assertTrue(CallPeers.told("Failed : 1103"));
        assertTrue(CallPeers.passed(bad));
    }

    @Test
    public void c_pcmuAndG722CarryAudioBothWays() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5150);
        // Payload type 0 with PCMU; G722 with payload type 9 follows on the same ports.
        Process peer = CallPeers.callee("1101", 5101, 5150, 0, "PCMU", 1);
        CallActivity call = dial(main, "1101");
        assertTrue(Harness.waitFor(() -> rtp.media > 50 && CallPeers.Track.samples > 8000, 15000));
        assertTrue(rtp.pt == 0 && CallPeers.Track.rate == 8000 && CallPeers.Track.peak > 4000);
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));

        CallPeers.back(main);
        // Track's fields are static and rtp is reused, so without this reset the first call's
        // counts would satisfy the G722 wait at once.
        CallPeers.Track.samples = CallPeers.Track.peak = rtp.media = 0;
        peer = CallPeers.callee("1101", 5101, 5150, 9, "G722", 1);
        call = dial(main, "1101");
        // G722 plays at 16000 Hz, so more than 16000 samples is again just over one second of
        // audio.
        assertTrue(Harness.waitFor(() -> rtp.media > 50 && CallPeers.Track.samples > 16000, 15000));
        assertTrue(rtp.pt == 9 && CallPeers.Track.rate == 16000 && CallPeers.Track.peak > 4000);
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
    }

    @Test
    public void d_incomingCallRingsIsAnsweredAndASecondOneIsRejected() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5152);
        // The peer calls 1100 from 1105 and sends its media to port 5152, where rtp listens.
        Process peer = CallPeers.caller("calls_uac.xml", "1100", "1105", 5105, 5152);
        CallActivity call = CallPeers.next(CallActivity.class, main).get();
        assertTrue(Harness.waitFor(() -> state(call).equals("Incoming call"), 10000));
        assertEquals("Peer 1105 (1105)", CallPeers.text(call, R.id.call_display));
        AudioManager am = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        // While ringing, the hangup button is hidden, so the call can be answered only through the
        // answer button.
        assertFalse(CallPeers.shown(call, R.id.call_hangup));
        call.findViewById(R.id.call_answer).performClick();
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 10000));
        assertTrue(Harness.waitFor(() -> rtp.media > 50 && CallPeers.Track.samples > 8000, 10000));

        // A second caller uses its own message file, so its log can be read apart from the first
        // caller's log as "calls_uac2".
        Process second = CallPeers.caller("calls_uac.xml", "1100", "1106", 5106, 5152,
                "-message_file", "/tmp/sipp-calls_uac2.log");
        // While the first call is up, the display switches to the second caller, and the
        // call-waiting tone must have played.
        assertTrue(Harness.waitFor(() -> CallPeers.text(call, R.id.call_display).startsWith("Peer 1106"), 10000));
        assertTrue(tone(ToneGenerator.TONE_SUP_CALL_WAITING));
        call.findViewById(R.id.call_reject).performClick();
        assertTrue(CallPeers.passed(second));
        // 486 is the SIP Busy Here response, which the second caller must have received after the
        // reject.
        assertTrue(CallPeers.log("calls_uac2").contains("SIP/2.0 486"));
        assertTrue(CallPeers.told("Rejected : Peer 1106"));
        // After the reject, the screen goes back to the first call, which must still be in
        // progress.
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 5000));

        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
        assertEquals(CallHistory.IN, CallHistory.getEntries().getFirst().type);
    }

    @Test
    public void e_cancelledIncomingCallIsMissedAndLightsTheLed() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        // Clears the missed-call flag first, so the LED check below proves that this cancelled
        // call set it again.
        CallHistory.setNewMissedCall(false);
        Process peer = CallPeers.caller("calls_cancel.xml", "1100", "1107", 5107, 5152);
        CallActivity call = CallPeers.next(CallActivity.class, main).get();
        assertTrue(Harness.waitFor(() -> state(call).equals("Incoming call"), 10000));
        assertTrue(CallPeers.passed(peer));
        assertTrue(Harness.waitFor(call::isFinishing, 10000));
        assertTrue(CallPeers.told("Missed : Peer 1107"));
        assertEquals(CallHistory.MISSED, CallHistory.getEntries().getFirst().type);
        MainActivity home = CallPeers.back(main);
        Button led = home.findViewById(R.id.btnMissed);
        // Index 3 of getCompoundDrawables is the bottom drawable; it must have been made from the
        // ledb_on resource.
        assertTrue(Harness.waitFor(() -> led.getCompoundDrawables()[3] != null
                && shadowOf(led.getCompoundDrawables()[3]).getCreatedFromResId() == R.drawable.ledb_on, 5000));
    }

    @Test
    public void f_muteRfc2833DtmfHoldAndResume() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5150);
        Process peer = CallPeers.callee("1101", 5101, 5150, 8, "PCMA", 1);
        CallActivity call = dial(main, "1101");
        assertTrue(Harness.waitFor(() -> rtp.media > 20, 15000));

        call.findViewById(R.id.call_mute).performClick();
        // The 300 ms pause lets media already in flight arrive; after that, fewer than 3 packets
        // may arrive in the next 500 ms.
        Harness.sleep(300);
        int m = rtp.media;
        Harness.sleep(500);
        assertTrue(rtp.media - m < 3);
        call.findViewById(R.id.call_mute).performClick();
        assertTrue(Harness.waitFor(() -> rtp.media > m + 10, 5000));

        // Opens the keypad and presses 5. The digit must arrive at rtp as an event in the media
        // stream, and the final check finds no SIP INFO in the peer's log.
        call.findViewById(R.id.call_dtmf).performClick();
        call.findViewById(R.id.call_keypad).findViewWithTag("5").performClick();
        assertTrue(Harness.waitFor(() -> rtp.digits.toString().equals("5"), 5000));

        // Counts the ACKs seen before hold, so hold and resume can each be matched to one more ACK
        // (1, then 2).
        int acks = CallPeers.acks();
        call.findViewById(R.id.call_hold).performClick();
        assertTrue(Harness.waitFor(() -> state(call).equals("On hold"), 5000));
        assertEquals("Resume", CallPeers.text(call, R.id.call_hold));
        assertTrue(CallPeers.acked(acks, 1));
        call.findViewById(R.id.call_hold).performClick();
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 5000));
        assertTrue(CallPeers.acked(acks, 2));
        int resumed = rtp.media;
        assertTrue(Harness.waitFor(() -> rtp.media > resumed + 20, 5000));
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
        String log = CallPeers.log("calls_uas.xml");
        // The hold offer carries a=sendonly. A later INVITE to 1101 after that point in the log is
        // the resume.
        int hold = log.indexOf("a=sendonly");
        assertTrue(hold > 0 && log.indexOf("INVITE sip:1101@", hold) > 0);
        assertFalse(log.contains("INFO sip:"));
    }

    @Test
    public void g_pcmuSamplesKeepTheirSign() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5150);
        rtp.fill = 0x9f; // u-law for +8316
        Process peer = CallPeers.callee("1101", 5101, 5150, 0, "PCMU", 1);
        CallActivity call = dial(main, "1101");
        assertTrue(Harness.waitFor(() -> rtp.media > 50 && CallPeers.Track.samples > 8000, 15000));
        // Every packet carries the same byte, so the peak must equal its decoded value exactly,
        // and low is expected to stay 0.
        assertEquals(8316, CallPeers.Track.peak);
        assertEquals(0, CallPeers.Track.low);
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
    }

    @Test
    public void h_videoPhoneIsAnsweredWithAudioAndItsUpdateGetsAnAnswer() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        CallPeers.Rtp rtp = new CallPeers.Rtp(5152);
        // The caller gets "-set rtp2 5154", so its update moves media to port 5154. Media arriving
        // at moved shows that the app followed the update.
        CallPeers.Rtp moved = new CallPeers.Rtp(5154);
        Process peer = CallPeers.caller("calls_update.xml", "1100", "1108", 5108, 5152, "-set", "rtp2", "5154");
        CallActivity call = CallPeers.next(CallActivity.class, main).get();
        assertTrue(Harness.waitFor(() -> state(call).equals("Incoming call"), 10000));
        call.findViewById(R.id.call_answer).performClick();
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 10000));
        assertTrue(Harness.waitFor(() -> rtp.media > 20, 10000));
        assertTrue(Harness.waitFor(() -> moved.media > 20, 10000));
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
    }

    @Test
    public void i_callsDialledWhileUnregisteredLeaveTheLinesFree() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        // Unregisters the account; status 0 must follow before any dialling.
        main.get().findViewById(R.id.button_reg).performClick();
        assertTrue(Harness.waitStatus(0, 10000));
        // Dials once for each channel that getJSCMaxChannels reports. Each attempt must be
        // refused, and a long click on erase clears the number before the next try.
        for (int i = 0; i < SipStackWrapper.getInstance().getJSCMaxChannels(); i++) {
            CallPeers.dial(main.get(), "1101");
            assertTrue(CallPeers.told("Cannot call in this state"));
            main.get().findViewById(R.id.button_erase).performLongClick();
        }
        main.get().findViewById(R.id.button_reg).performClick();
        assertTrue(Harness.waitStatus(2, 10000));
        // After registering again, a real call must still go through, which shows that none of the
        // refused attempts kept a channel busy.
        Process peer = CallPeers.callee("1101", 5101, 5150, 8, "PCMA", 1);
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        call.get().findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
    }

    @Test
    public void j_ringingAtRingVolumeZeroStopsOnAnswer() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1100", 39100, 1);
        AudioManager am = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_RING, 0, 0); // the ringtone does not start
        new CallPeers.Rtp(5152);
        Process peer = CallPeers.caller("calls_uac.xml", "1100", "1105", 5105, 5152);
        CallActivity call = CallPeers.next(CallActivity.class, main).get();
        assertTrue(Harness.waitFor(() -> state(call).equals("Incoming call"), 10000));
        // The audio mode is still MODE_RINGTONE even though the ring stream is at zero.
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        call.findViewById(R.id.call_answer).performClick();
        assertTrue(Harness.waitFor(() -> state(call).equals("In call"), 10000));
        // After answering, no RingerThread may be left alive in the process.
        assertTrue(Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof RingerThread), 5000));
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(CallPeers.passed(peer));
    }
}
