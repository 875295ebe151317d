package com.melvotra.wizin.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.about.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: starts the app the way Android's launcher does and follows the activities it opens. */
public class Harness {

    /** Runs the UI thread until the app starts an activity, and returns that intent. */
    public static Intent nextStarted(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null) return i;
            sleep(20);
        }
        return null;
    }

    /** Runs the UI thread until the condition holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup();
    }

    /** The launcher's part: WelcomeActivity, then the MainActivity it starts. */
    public static ActivityController<MainActivity> startApp() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = nextStarted(20000);
        return launch(MainActivity.class, next);
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
