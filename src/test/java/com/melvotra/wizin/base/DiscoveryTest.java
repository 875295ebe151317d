/*
 * Drives LAN discovery from the app, registered as 1400 on port 39400, against three StackPeer
 * phones, 1401 to 1403. app() creates these once, and every test shares them through static
 * fields. The tests run in name order and depend on each other: calls reaching a peer queue up in
 * its calls list and are taken by endCall, which rejects them with 486. discover() presses the tab
 * and waits for its progress dialog to close, and tapOurPeer repeats rounds because only the first
 * two entries can be called and phones from other tests may also answer.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import brariTra.JSC_Call;
import brariTra.JSC_DiscoverEntry;
import brariTra.JSC_Main;
import brariTra.JSC_SMS;

/** Discovery of other phones, calling and writing to them, and answering their discovery (issue 6). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiscoveryTest {
    static final String ME = "1400";
    static final int MY_PORT = 39400;
    /**
     * Created on the first call to app(); the later tests reuse the same controller and peers.
     */
    static ActivityController<MainActivity> app;
    static Peer[] peers;

    /** Another phone on the LAN: this same stack in point-to-point mode, accepting discovery. */
    static class Peer extends StackPeer {
        Peer(String alias, int port) {
            super(alias, port, false);
        }

        /** Sends one discovery round and tells whether the phone "who" answered from 10.99.0.1:port. */
        boolean finds(String who, int port) {
            main.discoverClients();
            List<JSC_DiscoverEntry> l = main.getDiscoveredClients();
            return Harness.waitFor(() -> {
                // The list is locked while it is iterated, since the stack may add entries at the
                // same time.
                synchronized (l) {
                    for (JSC_DiscoverEntry e : l)
                        if (e.getUri().equals(who + "@10.99.0.1:" + port)) return true;
                }
                return false;
            }, 1000);
        }
    }

    static MainActivity app() {
        if (app == null) {
            // The peers start before the app does, so they are already listening when it
            // discovers.
            peers = new Peer[] { new Peer("1401", 39410), new Peer("1402", 39420), new Peer("1403", 39430) };
            Harness.profile(ME, 1, 0, MY_PORT);
            app = Harness.startApp();
            assertTrue(Harness.waitStatus(2, 15000));
        }
        return app.get();
    }

    /** Presses the discovery tab and waits until its five rounds are over; returns the list shown. */
    static ListView discover(MainActivity a) {
        // Remembering the current dialog lets the wait tell the new progress dialog apart from an
        // older one.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.button_discov).performClick();
        // The rounds are over only once a new ProgressDialog exists and is no longer showing.
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        return a.findViewById(R.id.discover_list);
    }

    static List<String> labels(ListView lv) {
        List<String> l = new ArrayList<>();
        // Each item is a label of the form "Peer <alias> (<alias>)".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add((String) lv.getAdapter().getItem(i));
        return l;
    }

    /** Taps the first of the two usable entries that is one of our peers (other tests' phones may answer too). */
    static Peer tapOurPeer(MainActivity a) {
        // Up to 10 discovery rounds, each looking only at positions 0 and 1.
        for (int round = 0; round < 10; round++) {
            ListView lv = discover(a);
            List<String> l = labels(lv);
            for (int pos = 0; pos < 2 && pos < l.size(); pos++)
                for (Peer p : peers)
                    if (l.get(pos).equals("Peer " + p.alias + " (" + p.alias + ")")) {
                        // The view is null and the id equals the position; the tap starts a call
                        // or a message, depending on the call mode.
                        lv.performItemClick(null, pos, pos);
                        return p;
                    }
        }
        fail("none of our peers among the first two entries");
        // fail throws, so this return is never reached.
        return null;
    }

    static void endCall(Peer p) {
        // Takes the oldest call the peer received and checks that it came from 1400.
        assertTrue(Harness.waitFor(() -> p.calls.size() > 0, 10000));
        JSC_Call call = (JSC_Call) p.calls.remove(0);
        assertEquals(ME, call.getRemoteAlias());
        // Rejects with 486 Busy Here, then waits until the app has no outgoing call and is back at
        // status 2.
        p.main.rejectDialIn(call, 486);
        SipStackWrapper s = SipStackWrapper.getInstance();
        assertTrue(Harness.waitFor(() -> s.getLineManager().getOutgoingCall() == null && s.getStatus() == 2, 10000));
    }

    /** First, while the app's screens belong to this test's Android: the call screen is brought up from its intent. */
    @Test
    public void job0CallToAPhoneThatAnswersAtOnceShowsInCall() {
        MainActivity a = app();
        // Every peer answers, so the call goes through whichever one is tapped.
        for (Peer q : peers) q.answer = true;
        Peer p = tapOurPeer(a);
        CallActivity call = CallPeers.next(CallActivity.class, app).get();
        assertTrue(Harness.waitFor(() -> CallPeers.text(call, R.id.call_state).equals("In call"), 10000));
        // Answering is turned off again, so the calls in later tests stay queued for endCall.
        for (Peer q : peers) q.answer = false;
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(Harness.waitFor(() -> call.isFinishing() && SipStackWrapper.getInstance().getStatus() == 2, 10000));
        p.calls.clear(); // the later tests take the calls the phones get from there
        CallPeers.back(app);
    }

    @Test
    public void job1DiscoveryListsPhonesAndFreeEditionUsesFirstTwo() {
        MainActivity a = app();
        ListView lv = discover(a);
        List<String> l = labels(lv);
        for (Peer p : peers) assertTrue(l.toString(), l.contains("Peer " + p.alias + " (" + p.alias + ")"));
        // The header counts every entry, including phones beyond the first two.
        assertEquals(a.getString(R.string.wizins_found) + ": " + l.size(),
                ((TextView) a.findViewById(R.id.textView_discover)).getText().toString());
        // Position 2 is past the limit, so a dialog starting with the discover_limit text and ": 2
        // " appears and no call starts, leaving the status at 2.
        lv.performItemClick(null, 2, 2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.discover_limit) + ": 2 "));
        assertEquals(2, SipStackWrapper.getInstance().getStatus());
    }

    @Test
    public void job2aCallFromDiscoveryAndFromHistoryReachesThePhone() {
        MainActivity a = app();
        Peer p = tapOurPeer(a);
        endCall(p);
        a.findViewById(R.id.button_historyTab).performClick();
        assertTrue(Harness.waitFor(() -> a.findViewById(R.id.history_list) != null, 5000));
        ListView hl = a.findViewById(R.id.history_list);
        // The first history row is the call just made, so tapping it calls the same peer again.
        hl.performItemClick(hl.getAdapter().getView(0, null, hl), 0, 0);
        endCall(p);
    }

    @Test
    public void job2bMessageToDiscoveredPhoneReachesIt() {
        MainActivity a = app();
        // Presses the dialpad tab at most twice, until call mode is 1; in that mode the call
        // button sends the typed text as a message.
        for (int i = 0; i < 2 && a.getCallMode() != 1; i++) a.findViewById(R.id.button_dialpadTab).performClick();
        Peer p = tapOurPeer(a);
        assertTrue(Harness.waitFor(() -> a.findViewById(R.id.editText_msgWrite) != null, 5000));
        ((EditText) a.findViewById(R.id.editText_msgWrite)).setText("hello " + p.alias);
        a.findViewById(R.id.button_call).performClick();
        assertTrue(Harness.waitFor(() -> p.messages.size() > 0, 10000));
        JSC_SMS m = (JSC_SMS) p.messages.get(0);
        assertEquals("hello " + p.alias, m.getText());
        assertEquals(ME, m.getRemoteAlias());
    }

    @Test
    public void job3AppAnswersDiscoveryOnlyWhenAccepted() {
        app();
        Peer p = peers[0];
        // Before the change the peer finds the app, which gives the baseline.
        assertTrue(p.finds(ME, MY_PORT));
        // what the advanced settings screen stores when "accept discovery" is unticked, then back to the home screen
        app.get().getSharedPreferences("pref_file_adv", Context.MODE_PRIVATE).edit().putBoolean("stored_acceptDiscovery", false).commit();
        // Marks the settings as changed so that the stack applies them again when home comes back.
        SipStackWrapper.getInstance()._settings_changed = true;
        app.pause().stop().restart().start().resume();
        SipStackWrapper s = SipStackWrapper.getInstance();
        // The stack must be listening on 39400 again and be registered before the second discovery
        // round.
        assertTrue(Harness.waitFor(() -> s.getLocalPort() == MY_PORT && s.getStatus() == 2, 15000));
        assertFalse(p.finds(ME, MY_PORT));
    }

    @Test
    public void job4APhoneSetWithNoServerIsFound() {
        MainActivity a = app();
        // A phone created with null as its last argument must still show up in the list.
        new StackPeer("1404", 39440, false, null);
        assertTrue(labels(discover(a)).contains("Peer 1404 (1404)"));
    }
}
