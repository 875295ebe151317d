/*
 * Checks the voice-mail waiting indicator. A scripted NOTIFY with the mw key set to yes or no must
 * switch the wrapper's flag, the red LED and the voice-mail icon, including when the app is in the
 * background. The last test checks that the voice-mail button places a call to the stored
 * voice-messaging number. MessageTest.start brings the app up in each test, and the tests run in
 * name order.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VmwiTest {

    static void notify(String waiting) throws Exception {
        // Sends one NOTIFY from port 5220 as 1200 to port 5060 on the peer address, and requires
        // the scenario to exit with 0.
        assertEquals(0, MessageTest.peer(Harness.sipp("msg_notify.xml", 5220, "-s", "1200", "-key", "mw", waiting, Harness.PEER_IP + ":5060")));
    }

    /** Opens the message history (in message mode) and returns its voice-mail icon. */
    static int voicemailIcon(MainActivity main) {
        // The history shows the voice-mail button only once it is built, hence the wait of up to 5
        // s.
        main.findViewById(R.id.button_historyTab).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.button_voicemessaging) != null, 5000);
        // The drawable is identified by the resource id it was created from, so icons compare
        // without looking at images.
        return shadowOf(((ImageButton) main.findViewById(R.id.button_voicemessaging)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void a_notifyTurnsTheIndicatorAndLedOnAndOff() throws Exception {
        MainActivity main = MessageTest.start();
        notify("yes");
        assertTrue(Harness.waitFor(() -> SipStackWrapper.getInstance().getCurrentVMWI(), 5000));
        assertTrue(Harness.waitFor(() -> MessageTest.led(main) == R.drawable.ledr_on, 5000));
        main.findViewById(R.id.button_dialpadTab).performClick();
        assertEquals(R.drawable.voicemailnew_ico, voicemailIcon(main));
        main.findViewById(R.id.button_dialpadTab).performClick();
        notify("no");
        assertTrue(Harness.waitFor(() -> !SipStackWrapper.getInstance().getCurrentVMWI(), 5000));
        Harness.waitFor(() -> false, 1500); // stopped, BlinkLed's thread still ends its 1.4 s cycle, which may flash the LED once
        // waitFor returns false here only if the LED stays off for the whole 3 s.
        assertFalse(Harness.waitFor(() -> MessageTest.led(main) == R.drawable.ledr_on, 3000));
        assertEquals(R.drawable.voicemail_ico, voicemailIcon(main));
    }

    @Test
    public void b_notifyWhileTheAppIsInTheBackgroundShowsWhenItComesBack() throws Exception {
        MainActivity main = MessageTest.start();
        // Pausing the home screen puts the app in the background before the NOTIFY arrives.
        MessageTest.home.pause();
        notify("yes");
        // The NOTIFY makes the app start its main activity; delivering that intent and resuming
        // must show the indicator already set.
        Intent back = Harness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        MessageTest.home.newIntent(back).resume();
        assertTrue(SipStackWrapper.getInstance().getCurrentVMWI());
        assertTrue(Harness.waitFor(() -> MessageTest.led(main) == R.drawable.ledr_on, 5000));
    }

    @Test
    public void c_voicemailButtonCallsTheVoiceMessagingNumber() throws Exception {
        // The voice-messaging number is stored before the start so the voice-mail button dials
        // 1209.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_msg", 0).edit().putString("stored_msgservernum", "1209").commit();
        MessageTest.registerPeer("1209", 5209);
        MainActivity main = MessageTest.start();
        // This scenario answers as 1209 on port 5209 and must exit with 0 once the app's call has
        // been handled.
        Process uas = Harness.sipp("msg_busy_uas.xml", 5209);
        main.findViewById(R.id.button_dialpadTab).performClick();
        // Called only to open the history and wait for its voice-mail button.
        voicemailIcon(main);
        main.findViewById(R.id.button_callmsg).performClick();
        Intent started = Harness.nextStarted(5000);
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, MessageTest.peer(uas));
        // The scenario's log must hold an INVITE addressed to 1209.
        String got = new String(Files.readAllBytes(Paths.get("/tmp/sipp-msg_busy_uas.xml.log")));
        assertTrue(got, got.contains("INVITE sip:1209@"));
    }
}
