/*
 * Tests the line manager. The app registers as 1103 on 39110, sipp callees 1101 and 1108 answer,
 * and a CallPeers.Rtp on 5156 takes part in the audio. Lines are opened from the call screen
 * through ManagerActivity and home, then switched, held and removed; the tests also check the cap
 * of three lines, the refusal of a conference, and the two-pane call screen under the "large"
 * qualifier. The CallPeers.Track shadow is installed for the whole class, and CallPeers.cleanup
 * runs after each test.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPeers.Track.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagerTest {

    @After
    public void tearDown() {
        CallPeers.cleanup();
    }

    /** The n-th row of the line manager's list (one per group). */
    static View row(Activity a, int n) {
        ExpandableListView list = a.findViewById(R.id.groupListView);
        // The list fills in asynchronously, so the test waits until it has more than n children
        // before taking child n.
        assertTrue(Harness.waitFor(() -> list.getChildCount() > n, 5000));
        return list.getChildAt(n);
    }

    /** Opens a new line from the manager and calls number on it. */
    static ActivityController<CallActivity> newLine(ActivityController<? extends Activity> mgr, String number) {
        mgr.get().findViewById(R.id.button_newline).performClick();
        // The new-line button starts home, where the number is dialled; the result is the call
        // screen of the new line.
        return CallPeers.call(CallPeers.next(MainActivity.class, mgr), number);
    }

    @Test
    public void a_linesAreAddedSwitchedHungUpAndLimitedToThree() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1103", 39110, 1);
        new CallPeers.Rtp(5156);
        Process p1 = CallPeers.callee("1101", 5101, 5156, 8, "PCMA", 2);
        // Gives the 1108 callee a message file of its own rather than the one named after the
        // scenario.
        Process p8 = CallPeers.callee("1108", 5108, 5156, 8, "PCMA", 1, "-message_file", "/tmp/sipp-calls_uas8.log");
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        call.get().findViewById(R.id.call_lines).performClick();
        call = newLine(CallPeers.next(ManagerActivity.class, call), "1108");
        call.get().findViewById(R.id.call_lines).performClick();
        call = newLine(CallPeers.next(ManagerActivity.class, call), "1101");
        // Three lines means three groups: the two older ones held, with one audio dispatcher per
        // line.
        assertEquals(3, CallPeers.lines().getGroups().size());
        assertTrue(CallPeers.lines().getGroups().get(0).isHeld() && CallPeers.lines().getGroups().get(1).isHeld());
        assertEquals(3, MainActivity.getNbAudioDispatcher());

        call.get().findViewById(R.id.call_lines).performClick();
        ActivityController<ManagerActivity> mgr = CallPeers.next(ManagerActivity.class, call);
        mgr.get().findViewById(R.id.button_newline).performClick();
        ActivityController<MainActivity> home = CallPeers.next(MainActivity.class, mgr);
        CallPeers.dial(home.get(), "1101");
        // A fourth line is refused with a toast, and the group count stays at three.
        assertTrue(CallPeers.told("Sorry, the licence call limit is reached"));
        assertEquals(3, CallPeers.lines().getGroups().size());
        home.pause().stop();
        // Leaves home and returns to the manager, which is where the rows are tapped.
        CallPeers.back(mgr);

        // The ACK count taken here is the baseline that CallPeers.acked compares against, with 2
        // and then 3 after the switches below.
        int acks = CallPeers.acks();
        // Tapping row 0 makes group 0 the listened group and puts group 2 on hold.
        row(mgr.get(), 0).findViewById(R.id.groupName).performClick();
        assertSame(CallPeers.lines().getGroups().get(0), CallPeers.lines().getListenedGroup());
        assertTrue(CallPeers.lines().getGroups().get(2).isHeld());
        assertTrue(CallPeers.acked(acks, 2));
        // A second tap on the same row holds it again, leaving no group listened.
        row(mgr.get(), 0).findViewById(R.id.groupName).performClick();
        assertTrue(CallPeers.lines().getListenedGroup() == null && CallPeers.lines().getGroups().get(0).isHeld());
        assertTrue(CallPeers.acked(acks, 3));
        // Removing row 1 ends the 1108 call, whose sipp must then pass.
        row(mgr.get(), 1).findViewById(R.id.removeGroup).performClick();
        assertTrue(CallPeers.passed(p8));
        assertTrue(Harness.waitFor(() -> CallPeers.lines().getGroups().size() == 2, 5000));

        mgr.get().findViewById(R.id.button_merge).performClick();
        // Merging is refused with a toast, and both lines remain.
        assertTrue(CallPeers.told("Conferences need WiZiN Pro"));
        assertEquals(2, CallPeers.lines().getGroups().size());
        // Removes row 0 twice; n is the number of groups expected to remain after each removal.
        for (int n = 1; n >= 0; n--) {
            assertTrue(row(mgr.get(), 0).findViewById(R.id.removeGroup).isEnabled()); // also on a row a removed line left
            row(mgr.get(), 0).findViewById(R.id.removeGroup).performClick();
            // An effectively final copy, so the lambda can use it.
            int left = n;
            assertTrue(Harness.waitFor(() -> CallPeers.lines().getGroups().size() == left, 5000));
        }
        assertTrue(CallPeers.passed(p1));
        // More than three parts after the split means at least three "a=sendonly" lines appear in
        // the log.
        assertTrue(CallPeers.log("calls_uas.xml").split("a=sendonly").length > 3);
        // With every line gone, no audio dispatcher remains.
        assertEquals(0, MainActivity.getNbAudioDispatcher());
    }

    @Test
    @Config(qualifiers = "large")
    public void b_twoPaneCallScreenManagesLinesBesideTheCall() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1103", 39110, 1);
        new CallPeers.Rtp(5156);
        CallPeers.callee("1101", 5101, 5156, 8, "PCMA", 1);
        CallPeers.callee("1108", 5108, 5156, 8, "PCMA", 1, "-message_file", "/tmp/sipp-calls_uas8.log");
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        // In two panes the lines button and the back arrow are hidden, so newLine is called on the
        // call screen itself.
        assertFalse(CallPeers.shown(call.get(), R.id.call_lines));
        assertFalse(CallPeers.shown(call.get(), R.id.button_backcallmenu));
        call = newLine(call, "1108");
        CallActivity screen = call.get();
        assertEquals("1108", CallPeers.text(screen, R.id.call_display));
        // Tapping the first row switches the display back to 1101 and holds the line to 1108.
        row(screen, 0).findViewById(R.id.groupName).performClick();
        assertTrue(Harness.waitFor(() -> CallPeers.text(screen, R.id.call_display).equals("1101"), 5000));
        assertTrue(CallPeers.lines().getGroups().get(1).isHeld());
    }

    @Test
    public void c_theDialpadOpenedDuringACallKeepsOneArrowBackToItWhenResumed() throws Exception {
        ActivityController<MainActivity> main = CallPeers.app("1103", 39110, 1);
        new CallPeers.Rtp(5156);
        CallPeers.callee("1101", 5101, 5156, 8, "PCMA", 1);
        ActivityController<CallActivity> call = CallPeers.call(main, "1101");
        call.get().findViewById(R.id.call_lines).performClick();
        ActivityController<ManagerActivity> mgr = CallPeers.next(ManagerActivity.class, call);
        mgr.get().findViewById(R.id.button_newline).performClick();
        ActivityController<MainActivity> home = CallPeers.next(MainActivity.class, mgr);
        LinearLayout bottom = home.get().findViewById(R.id.layoutDialpadBottom);
        // The bottom bar's child count before leaving must match the count after home is resumed,
        // so resuming adds no second arrow.
        int shown = bottom.getChildCount();
        home.pause().stop();
        CallPeers.back(home);
        assertEquals(shown, bottom.getChildCount());
    }
}
