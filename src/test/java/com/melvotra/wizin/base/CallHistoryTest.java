/*
 * Drives one registered profile through the call history: an answered and a cancelled incoming
 * call, the missed-call LED, redialling from a row, erasing one entry and clearing all. Each step
 * waits on the app's own screens or the far end's scenario logs, and rows are compared as
 * name|date|duration|icon strings.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * Matches two-digit day and month, a four-digit year, then hours and minutes; only the shape
     * is checked.
     */
    static final String TIME = "\\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d"; // the date is the host's clock

    private Process peer;

    @After
    public void stopPeer() {
        // Stops the last far-end process even when an assertion ended the test early.
        if (peer != null) peer.destroy();
    }

    static boolean led(MainActivity main, int drawable) {
        // Index 3 is the button's bottom compound drawable; its resource id tells which LED image
        // is shown.
        return shadowOf(main.<Button>findViewById(R.id.btnMissed).getCompoundDrawables()[3]).getCreatedFromResId() == drawable;
    }

    /** Opens the history tab and returns its list. */
    static ListView history(MainActivity main) {
        main.findViewById(R.id.button_historyTab).performClick();
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 10000));
        return main.findViewById(R.id.history_list);
    }

    /** Row pos as shown: name | date | duration, and its call-type icon. */
    static String row(ListView list, int pos) {
        // The row is built straight from the adapter with no recycled view, so it need not be laid
        // out on screen.
        View v = list.getAdapter().getView(pos, null, list);
        return ((TextView) v.findViewById(R.id.hist_item_name)).getText() + "|" + ((TextView) v.findViewById(R.id.hist_item_date)).getText()
                + "|" + ((TextView) v.findViewById(R.id.hist_nfy)).getText() + "|"
                + shadowOf(((ImageView) v.findViewById(R.id.hist_item_img2)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callsAreListedRedialledErasedAndCleared() throws Exception {
        Harness.profile("1309", 1, 0, 39390);
        ActivityController<MainActivity> home = Harness.startApp();
        MainActivity main = home.get();
        assertTrue(Harness.waitStatus(2, 20000));

        // The first call is answered on the call screen; the second is cancelled by the caller, so
        // it becomes missed.
        peer = FarEnd.call("c5_call_answered.xml", "1305", "1309", 5330); // answered on the call screen, then the caller hangs up
        Intent ringing = FarEnd.started(CallActivity.class, 20000);
        assertNotNull(ringing);
        Harness.launch(CallActivity.class, ringing).get().findViewById(R.id.call_answer).performClick();
        FarEnd.done(peer, "c5_call_answered.xml");
        assertTrue(FarEnd.removed("1305"));
        peer = FarEnd.call("c5_call_cancel.xml", "1306", "1309", 5334); // the caller gives up: missed
        FarEnd.done(peer, "c5_call_cancel.xml");
        assertTrue(FarEnd.removed("1306"));

        // Leaving and returning to the home screen is what makes it read the history again and
        // blink the LED.
        home.pause().stop().restart().resume(); // back from the call screen: the missed-call LED blinks
        assertTrue(Harness.waitFor(() -> led(main, R.drawable.ledb_on), 20000));
        ListView list = history(main);
        assertEquals(2, list.getCount());
        // Newest first: the missed call is row 0 with 00:00, the answered call row 1 with any
        // duration.
        assertTrue(row(list, 0), row(list, 0).matches("1306\\|" + TIME + "\\|00:00\\|" + R.drawable.missed_ico));
        assertTrue(row(list, 1), row(list, 1).matches("1305\\|" + TIME + "\\|\\d\\d:\\d\\d\\|" + R.drawable.incoming_ico));

        // Opening another tab marks missed calls as seen; the LED switches off and pressing it
        // only says there is nothing new.
        main.findViewById(R.id.button_dialpadTab).performClick(); // seen: the LED is off, nothing new behind it
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.btnMissed) != null && led(main, R.drawable.ledr_off), 20000));
        main.findViewById(R.id.btnMissed).performClick();
        assertEquals(main.getString(R.string.no_new_missed_call), ShadowToast.getTextOfLatestToast());

        peer = FarEnd.busyCallee("1305"); // redial the incoming call's entry
        list = history(main);
        // Row 1 is the answered 1305 entry; tapping it dials 1305, which the far end answers busy.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertNotNull(FarEnd.started(CallActivity.class, 20000));
        assertTrue(FarEnd.done(peer, "c5_busy.xml").contains("INVITE sip:1305@"));
        assertTrue(FarEnd.removed("1305"));
        ListView redialled = history(main);
        // The redial becomes the newest row, an outgoing call with no duration.
        assertTrue(row(redialled, 0), row(redialled, 0).matches("1305\\|" + TIME + "\\|00:00\\|" + R.drawable.outgoing_ico));

        // The context menu needs real child views, so the test waits until the list has laid out
        // all three rows.
        assertTrue(Harness.waitFor(() -> redialled.getChildCount() == 3, 10000)); // erase the missed call (long press, erase, yes)
        redialled.showContextMenuForChild(redialled.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> redialled.getCount() == 2, 10000));
        // With the missed call erased, the incoming 1305 call moves up to row 1.
        assertTrue(row(redialled, 1), row(redialled, 1).startsWith("1305|") && row(redialled, 1).endsWith("|" + R.drawable.incoming_ico));

        redialled.showContextMenuForChild(redialled.getChildAt(0)); // clear all
        // Item 2 of the context menu clears every entry after the confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> redialled.getCount() == 0, 10000));
    }
}
