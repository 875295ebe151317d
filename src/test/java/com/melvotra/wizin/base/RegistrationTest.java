/*
 * Registration tests in which each test applies a profile for its own user and SIP port, starts
 * the app, and checks the stack status, the registration button's icon, the stack's wake lock, the
 * home-screen widget and the digest answers sent to a registrar of its own. In name order g2_ runs
 * before g_ and h0_ before h_, because '0' and '2' sort before '_'. That keeps h_, which quits the
 * app and catches the exit through a SecurityManager, last. b_ checks the wake lock that a_
 * captured, so the tests depend on running in order.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melvotra.wizin.base.appwidget.DesktopAppWidgetProvider;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Profiles and registration against the local kamailio; one app process for the class, each test applies its profile. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {
    /**
     * Set in a_ and checked again in b_, so those two tests must run in this order.
     */
    static PowerManager.WakeLock lock; // the stack's partial wake lock

    static int icon(MainActivity main) {
        // The resource id the registration button's current image was inflated from.
        return shadowOf(((ImageButton) main.findViewById(R.id.button_reg)).getDrawable()).getCreatedFromResId();
    }

    static int widgetIcon(AppWidgetManager awm, int id) {
        shadowOf(awm).reconstructWidgetViewAsIfPhoneWasRotated(id); // the host redraws from the provider's RemoteViews
        // The widget's toggle view is read from the rebuilt view, and its drawable's resource id
        // is returned.
        ImageView v = shadowOf(awm).getViewFor(id).findViewById(R.id.toggle_button_widget);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void a_autoRegistersOnLocalRegistrarAndShowsInfo() {
        Harness.profile("1701", 1, 0, 39700);
        MainActivity main = Harness.startApp().get();
        assertTrue(Harness.waitStatus(2, 10000));
        // The latest wake lock right after registration is taken to be the stack's.
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(Harness.waitFor(() -> icon(main) == R.drawable.enreg_on, 5000));
        // A long click opens an info dialog that must name the user and the registrar's address.
        main.findViewById(R.id.button_reg).performLongClick();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("1701") && info.contains(Harness.PEER_IP));
    }

    @Test
    public void b_manualModeButtonRegistersAndUnregisters() {
        Harness.profile("1702", 0, 0, 39710);
        MainActivity main = Harness.startApp().get();
        // After 1.5 s the status must still be 0, so this profile does not register on its own.
        Harness.sleep(1500);
        assertEquals(0, SipStackWrapper.getInstance().getStatus());
        assertFalse(lock.isHeld()); // taken by a_'s automatic registration, released by the profile change
        // Each click toggles registration, and the wake lock follows it.
        main.findViewById(R.id.button_reg).performClick();
        assertTrue(Harness.waitStatus(2, 10000));
        assertTrue(lock.isHeld());
        main.findViewById(R.id.button_reg).performClick();
        assertTrue(Harness.waitStatus(0, 10000));
        assertFalse(lock.isHeld());
        assertTrue(Harness.waitFor(() -> icon(main) == R.drawable.enreg_off, 5000));
    }

    @Test
    public void c_wrongPasswordNeverRegisters() {
        Harness.profile("1703", 1, 0, 39720);
        // The stored password is overwritten after the profile is applied, so the registrar
        // rejects the registration and status 2 must not be reached within 8 s.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_1", 0).edit().putString("stored_password", "bad").commit();
        MainActivity main = Harness.startApp().get();
        assertFalse(Harness.waitStatus(2, 8000));
        assertNotEquals(R.drawable.enreg_on, icon(main));
    }

    @Test
    public void d_registersOverTcp() {
        // Same as a_ except for the profile's third argument, as in e_.
        Harness.profile("1704", 1, 1, 39730);
        Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
    }

    @Test
    public void e_registersOverTlsCheckingTheServerCertificate() {
        Harness.profile("1705", 1, 2, 39740);
        Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
    }

    @Test
    public void f_pointToPointListensWithoutRegistrar() throws Exception {
        Harness.profile("1706", 2, 0, 39750);
        MainActivity main = Harness.startApp().get();
        // A hand-built OPTIONS request from local port 5179 to the app's listening port 39750.
        String options = "OPTIONS sip:1706@10.99.0.1:39750 SIP/2.0\r\nVia: SIP/2.0/UDP 10.99.0.2:5179;branch=z9hG4bK1\r\n"
                + "From: <sip:t@10.99.0.2>;tag=1\r\nTo: <sip:1706@10.99.0.1>\r\nCall-ID: p2p1\r\nCSeq: 1 OPTIONS\r\n"
                + "Content-Length: 0\r\n\r\n";
        try (DatagramSocket s = new DatagramSocket(5179, InetAddress.getByName(Harness.PEER_IP))) {
            s.setSoTimeout(1000);
            DatagramPacket r = new DatagramPacket(new byte[2048], 2048);
            boolean answered = false;
            for (int i = 0; i < 10 && !answered; i++) { // the profile is applied once the previous stack has stopped
                // It is sent again each second, up to 10 times, until an answer arrives.
                // `options.length()` equals the byte count because the text is ASCII.
                s.send(new DatagramPacket(options.getBytes(), options.length(), InetAddress.getByName("10.99.0.1"), 39750));
                try { s.receive(r); answered = true; } catch (SocketTimeoutException e) { }
            }
            assertTrue(answered && new String(r.getData(), 0, r.getLength()).startsWith("SIP/2.0 200"));
        }
        // Without a registrar the status stays 0, yet the icon shows point-to-point and calling is
        // enabled.
        assertEquals(0, SipStackWrapper.getInstance().getStatus());
        assertTrue(Harness.waitFor(() -> icon(main) == R.drawable.pt2pt, 5000));
        assertTrue(main.findViewById(R.id.button_call).isEnabled());
    }

    @Test
    public void g_widgetShowsStateAndItsClickTogglesRegistration() {
        Harness.profile("1707", 0, 0, 39760);
        Harness.startApp();
        Harness.sleep(1500); // the manual-mode profile is applied
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creates a widget instance with the provider and layout. Its toggle clicks register and
        // unregister, and its icon follows the status.
        int id = shadowOf(awm).createWidget(DesktopAppWidgetProvider.class, R.layout.appwidget);
        assertTrue(Harness.waitFor(() -> widgetIcon(awm, id) == R.drawable.appwidget_unreg, 10000));
        shadowOf(awm).getViewFor(id).findViewById(R.id.toggle_button_widget).performClick();
        assertTrue(Harness.waitStatus(2, 10000));
        assertTrue(Harness.waitFor(() -> widgetIcon(awm, id) == R.drawable.appwidget_reged, 5000));
        shadowOf(awm).getViewFor(id).findViewById(R.id.toggle_button_widget).performClick();
        assertTrue(Harness.waitStatus(0, 10000));
    }

    @Test
    public void h_quitKillsTheStackAndAReopenDoesNotReuseIt() {
        Harness.profile("1708", 1, 0, 39770);
        ActivityController<MainActivity> c = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        // Quitting must finish the activity and stop the stack.
        shadowOf(c.get()).clickMenuItem(R.id.menu_quit);
        assertTrue(c.get().isFinishing());
        assertFalse(SipStackWrapper.getInstance().isRunning());
        // Every permission is allowed except exit, which throws with the status. A `System.exit`
        // during relaunch then shows up here as an exception instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Harness.launch(MainActivity.class, null);
            // Reaching this line means the launch returned instead of exiting.
            fail("a reopened MainActivity went on with the killed stack");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring no security manager lets the rest of the run exit normally.
            System.setSecurityManager(null);
        }
    }

    /** A parameter of a digest header, quoted or not. */
    static String param(String h, String name) {
        // A space or comma must come before the name, so "nonce" does not match inside " cnonce=",
        // where the character before it is 'c'. Group 2 holds a quoted value without its quotes,
        // and group 1 holds an unquoted value up to a space, comma or CR. A missing name gives
        // null.
        Matcher m = Pattern.compile("[ ,]" + name + "=(\"([^\"]*)\"|[^ ,\r]*)").matcher(h);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 32 characters.
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes()))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    /**
     * Registers and unregisters through a registrar of its own whose challenge has a realm with a space and a list of
     * qop options; each answer to the one nonce has its own cnonce and the next count. Runs before h_'s quit.
     */
    @Test
    public void h0_answersEachDigestChallengeWithItsOwnCnonceAndCount() throws Exception {
        Harness.profile("1709", 0, 0, 39780);
        // The server port is pointed at 5183, where the registrar below listens.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_1", 0).edit().putString("stored_servport", "5183").commit();
        // The registrar thread adds to this list while the test reads it after the run.
        List<String> auths = new Vector<>();
        DatagramSocket s = new DatagramSocket(5183, InetAddress.getByName(Harness.PEER_IP));
        Thread registrar = new Thread(() -> { // a registrar challenging each REGISTER without credentials, always with one nonce
            byte[] b = new byte[4096];
            while (!s.isClosed()) try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                s.receive(p);
                // The default reply is a 401 whose realm contains a space and whose qop lists two
                // options.
                String m = new String(b, 0, p.getLength()), reply = "SIP/2.0 401 Unauthorized\r\nWWW-Authenticate: Digest "
                        + "realm=\"wizin test\", nonce=\"n1\", qop=\"auth,auth-int\", algorithm=MD5, opaque=\"op1\"\r\n";
                if (!m.startsWith("REGISTER"))
                    continue;
                Matcher a = Pattern.compile("\r\nAuthorization: (.*)\r\n").matcher(m);
                if (a.find()) {
                    // HA1 is md5(user:realm:password) and HA2 is md5("REGISTER":uri), the qop=auth
                    // digest of RFC 2617.
                    String h = a.group(1), ha1 = md5("1709:wizin test:pw1709"), ha2 = md5("REGISTER:" + param(h, "uri"));
                    // The response must equal md5(HA1:nonce:nc:cnonce:"auth":HA2), and the opaque
                    // value must be echoed back.
                    boolean ok = "op1".equals(param(h, "opaque")) && md5(ha1 + ":n1:" + param(h, "nc") + ":" + param(h, "cnonce")
                            + ":auth:" + ha2).equals(param(h, "response"));
                    // A valid answer gets 200 with Expires 60, and anything else gets 403.
                    reply = ok ? "SIP/2.0 200 OK\r\nExpires: 60\r\n" : "SIP/2.0 403 Forbidden\r\n";
                    // Every Authorization header is recorded, valid or not.
                    auths.add(h);
                }
                for (String l : m.split("\r\n"))
                    if (l.matches("(Via|From|To|Call-ID|CSeq): .*"))
                        reply += l + "\r\n";
                byte[] r = (reply + "Content-Length: 0\r\n\r\n").getBytes();
                s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (Exception e) { }
        });
        registrar.start();
        try {
            MainActivity main = Harness.startApp().get();
            Harness.sleep(1500); // the manual-mode profile is applied
            main.findViewById(R.id.button_reg).performClick();
            assertTrue(Harness.waitStatus(2, 10000));
            main.findViewById(R.id.button_reg).performClick();
            assertTrue(Harness.waitStatus(0, 10000));
        } finally {
            // Closing the socket makes `receive` throw, which ends the registrar loop.
            s.close();
        }
        // One REGISTER with credentials to register and one to unregister. Their nc values count
        // up in 8 hex digits, and their cnonces must differ.
        assertEquals(2, auths.size());
        assertEquals("00000001", param(auths.get(0), "nc"));
        assertEquals("00000002", param(auths.get(1), "nc"));
        assertNotEquals(param(auths.get(0), "cnonce"), param(auths.get(1), "cnonce"));
    }

    // named to run before h_, which quits the app for the rest of the class
    @Test
    public void g2_aLongPressShowsTheInfoAndLeavesTheRegistration() {
        Harness.profile("1709", 1, 0, 39780);
        MainActivity main = Harness.startApp().get();
        assertTrue(Harness.waitStatus(2, 10000));
        assertTrue(Harness.waitFor(() -> icon(main) == R.drawable.enreg_on, 5000));
        View reg = main.findViewById(R.id.button_reg);
        long down = SystemClock.uptimeMillis();
        // A touch down, then the main looper runs for three long-press timeouts so the long press
        // fires, then the touch up.
        reg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 3L));
        reg.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("1709"));
        // After the long press, both the icon and status 2 must be unchanged, so the touch did not
        // toggle registration.
        assertEquals(R.drawable.enreg_on, icon(main));
        assertEquals(2, SipStackWrapper.getInstance().getStatus());
    }
}
