/*
 * Sends orders to the running MainActivity the way Android hands new intents to a singleTop
 * activity: a SHOW_HISTORY action, and bmode extras of 257 and 258. The tests check which tab or
 * screen each order opens, with and without a call in progress. start() stores profile 1608 on
 * port 39690 in the given registration mode, launches the app and clears the activities it
 * started, so that nextStarted sees only new ones. The tests run in name order.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.CallHistoryFragment;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.MessageHistoryFragment;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntentsTest {

    static ActivityController<MainActivity> main;

    static Intent order(String action, int bmode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The action is the package name with the given suffix appended; the bmode extra is set
        // only when it is nonzero.
        if (action != null)
            i.setAction(RuntimeEnvironment.getApplication().getPackageName() + action);
        return bmode != 0 ? i.putExtra("bmode", bmode) : i;
    }

    /** Android hands an intent to the running (singleTop) main screen. */
    static void deliver(Intent i) {
        main.pause();
        main.newIntent(i);
        main.resume();
    }

    static void start(int mode) {
        Harness.profile("1608", mode, 0, 39690);
        main = Harness.startApp();
        // Clears the start-up activities so they cannot be taken for the screens the orders open.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void a_historyAndMessageModeOrders() {
        start(0);
        deliver(order(".intent.SHOW_HISTORY", 0));
        // Both the history fragment and its list must be present.
        assertTrue(Harness.waitFor(() -> main.get().getHomeTabFragment().getCurrentFragment() instanceof CallHistoryFragment
                && main.get().findViewById(R.id.history_list) != null, 5000));
        // Order 257 must switch home to the message history and set call mode 1.
        deliver(order(null, 257));
        assertTrue(Harness.waitFor(() -> main.get().getHomeTabFragment().getCurrentFragment() instanceof MessageHistoryFragment, 5000));
        assertEquals(1, main.get().getCallMode());
    }

    @Test
    public void b_duringAnIncomingCallTheOrdersOpenTheCallScreen() throws Exception {
        // Mode 1 registers automatically, so the test waits for status 2 before the call comes in.
        start(1);
        assertTrue(Harness.waitStatus(2, 10000));
        main.pause().stop(); // the user left the app
        // sipp, on port 5602, invites 1608 through the registrar at PEER_IP:5060.
        Process peer = Harness.sipp("settings_invite.xml", 5602, "-s", "1608", Harness.PEER_IP + ":5060");
        // With home stopped, the incoming call must start an INCOMING_CALL intent and put the
        // stack at status 3.
        Intent wake = Harness.nextStarted(10000);
        assertNotNull(wake);
        assertEquals(main.get().getPackageName() + ".intent.INCOMING_CALL", wake.getAction());
        assertEquals(3, SipStackWrapper.getInstance().getStatus());
        // That intent is handed back to home, which must start CallActivity.
        main.restart();
        main.newIntent(wake);
        main.resume();
        Intent call = Harness.nextStarted(5000);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // During the call, order 258 opens the call screen once more.
        deliver(order(null, 258));
        assertEquals(CallActivity.class.getName(), Harness.nextStarted(5000).getComponent().getClassName());
        // the call screen refuses the call
        Harness.launch(CallActivity.class, call).get().findViewById(R.id.call_reject).performClick();
        assertEquals(0, SettingsTest.peer(peer));
        assertTrue(Harness.waitFor(() -> SipStackWrapper.getInstance().getStatus() != 3, 10000));
    }

    @Test
    public void c_theCallScreenOrderOutsideACallQuits() {
        start(0);
        deliver(order(null, 258));
        // With no call in progress, order 258 finishes home and stops the stack.
        assertTrue(main.get().isFinishing());
        assertFalse(SipStackWrapper.getInstance().isRunning());
    }
}
