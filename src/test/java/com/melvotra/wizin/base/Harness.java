package com.melvotra.wizin.base;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvotra.wizin.base.sip.SipService;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.about.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: starts the app the way Android's launcher does and follows the activities it opens. */
public class Harness {
    /** The peers' address in the project's network namespace (kamailio, sipp, stand-ins); the app is 10.99.0.1. */
    public static final String PEER_IP = "10.99.0.2";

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

    /** The launcher's part: WelcomeActivity, then the MainActivity it starts, the permissions it asks for granted. */
    public static ActivityController<MainActivity> startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, // as the user does
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = nextStarted(20000);
        ActivityController<MainActivity> main = launch(MainActivity.class, next);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) // the stack asked for its service: Android creates and starts it
            Robolectric.buildService(SipService.class, service).create().startCommand(0, 1);
        return main;
    }

    /**
     * Stores, as the settings screens would, profile 1 for user on the local registrar (password "pw" + user),
     * with the given registration mode (0 manual, 1 auto, 2 point-to-point), transport and local SIP port
     * (RTP ports follow at port - 17000).
     */
    public static void profile(String user, int mode, int transport, int sipPort) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("pref_file", Context.MODE_PRIVATE).edit()
                .putInt("stored_nb_profiles", 2).putInt("stored_current_profile", 1)
                .putString("stored_demo_alias", "70000001").commit();
        c.getSharedPreferences("pref_file_1", Context.MODE_PRIVATE).edit()
                .putString("stored_accountname", "local").putString("stored_servip", PEER_IP)
                .putString("stored_servport", transport == 2 ? "5061" : "5060").putString("stored_alias", user)
                .putString("stored_ttl", "60").putString("stored_login", user).putString("stored_password", "pw" + user)
                .putInt("stored_transport", transport).commit();
        c.getSharedPreferences("pref_file_adv", Context.MODE_PRIVATE).edit()
                .putInt("stored_registration", mode).putString("stored_localsipport", "" + sipPort)
                .putString("stored_localrtpport", "" + (sipPort - 17000)).putBoolean("stored_acceptDiscovery", true)
                .putInt("stored_smscharset", 0).commit();
        if (com.melvotra.wizin.base.core.AppContext.get() != null)
            SipStackWrapper.getInstance()._settings_changed = true; // as the settings screens do on leaving
    }

    /** Waits until the SIP stack shows the given status (0 idle, 1 registering, 2 registered, 3 in call). */
    public static boolean waitStatus(int status, long timeoutMs) {
        return waitFor(() -> SipStackWrapper.getInstance().getStatus() == status, timeoutMs);
    }

    /**
     * Starts a sipp peer on PEER_IP:port with a scenario from src/test/resources/sipp/ (the test JVM runs in the
     * network namespace, so sipp does too). Extra arguments follow, e.g. "-s", "1002", "10.99.0.2:5060".
     */
    public static Process sipp(String scenario, int port, String... args) throws java.io.IOException {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("sipp", "-sf",
                new java.io.File("src/test/resources/sipp/" + scenario).getAbsolutePath(), "-i", PEER_IP,
                "-p", "" + port, "-m", "1", "-nostdin", "-trace_err", "-trace_msg",
                "-message_file", "/tmp/sipp-" + scenario + ".log", "-error_file", "/tmp/sipp-" + scenario + ".err"));
        cmd.addAll(java.util.Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new java.io.File("/tmp/sipp-" + scenario + ".out")).start();
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
