/*
 * Checks that the built-in demo account registers with MainActivity's demo server and port, that a
 * call it places to 1790 stays connected through 59 s of main-looper time and is ended once 61 s
 * have passed, and that home then shows a dialog naming the 60 s limit. The looper clock is
 * advanced with idleFor, while real sleeps give the stack's own threads time to act.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The demo account (profile 0, set up at first use) on the demo server's stand-in, and its 60 s call cut without Pro. */
@RunWith(RobolectricTestRunner.class)
public class DemoAccountTest {

    @Test
    public void demoAccountRegistersAndItsCallsAreCutAfter60s() {
        StackPeer callee = new StackPeer("1790", 39790, true);
        // The callee must pick up so the call reaches CONNECTED and the timer starts.
        callee.answer = true;
        ActivityController<MainActivity> c = Harness.startApp();
        MainActivity main = c.get();
        // A real sleep, so the demo profile is applied before the registration button is pressed;
        // status 2 means registered.
        Harness.sleep(1500); // the demo profile is applied (manual registration)
        main.findViewById(R.id.button_reg).performClick();
        assertTrue(Harness.waitStatus(2, 10000));
        assertEquals(MainActivity.DEMO_ACCOUNT_SERVER + ":" + MainActivity.DEMO_ACCOUNT_PORT, SipStackWrapper.getInstance().getRegisteredServer());
        assertTrue(Harness.waitFor(() -> callee.registered, 10000));
        // Dials 1790 key by key, as a user would.
        for (int id : new int[] { R.id.button_num1, R.id.button_num7, R.id.button_num9, R.id.button_num0 })
            main.findViewById(id).performClick();
        main.findViewById(R.id.button_call).performClick();
        SipStackWrapper s = SipStackWrapper.getInstance();
        assertTrue(Harness.waitFor(() -> s.getLineManager().getCallsByState(SipCall.CONNECTED).size() == 1, 10000));
        // Advances the main looper's clock, not wall time, by 59 s; the call must still be up
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Harness.sleep(2500);
        assertEquals(1, s.getLineManager().getCallsByState(SipCall.CONNECTED).size());
        // Two more seconds take the call past 60 s, so the stack must drop it and return to status
        // 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Harness.waitFor(() -> s.getStatus() == 2, 10000));
        // A pause and resume of home is what lets the dialog about the cut appear.
        c.pause().resume();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("after 60 sec"));
    }
}
