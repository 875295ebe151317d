/*
 * Starts the app on a registered profile, has a sipp caller ring and then cancel while the main
 * screen is paused, and checks the single notification that results. It then checks the
 * notification's intent, and that handling that intent shows the history and removes the ended
 * call.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SipService: the end-of-call text of a call that ends while no screen is up becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    @Test
    public void aCallEndingWithNoScreenIsNotifiedAndTheNotificationOpensTheHistory() throws Exception {
        Harness.profile("1709", 1, 0, 39780);
        ActivityController<MainActivity> c = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        c.pause(); // no screen treats removed calls
        Process caller = FarEnd.call("c5_call_cancel.xml", "1791", "1709", 5190); // rings 3 s, then cancels
        // Waits for the caller's scenario to finish before looking for the notification.
        FarEnd.done(caller, "c5_call_cancel.xml");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must appear within 10 s, and its text must end with the
        // caller's number 1791.
        assertTrue(Harness.waitFor(() -> shadowOf(nm).size() == 1, 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().endsWith("1791"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".intent.SHOW_HISTORY", open.getAction());
        MainActivity main = c.get();
        // Delivering the saved intent by hand plays the part of tapping the notification; resume
        // then lets the screen show the history list.
        main.onNewIntent(open);
        c.resume();
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 5000));
        assertTrue(SipStackWrapper.getInstance().getLineManager().getCallsByState(SipCall.TERMINATED).isEmpty()); // removed once notified
    }

}
