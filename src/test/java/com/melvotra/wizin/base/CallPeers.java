package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Peers and audio fakes for the call tests: sipp callees/callers, an RTP echo, a microphone and a counting speaker. */
public class CallPeers {
    static final List<Process> procs = new ArrayList<>();
    static final List<ActivityController<?>> screens = new ArrayList<>();
    static final List<Rtp> rtps = new ArrayList<>();

    /** The speaker: counts the samples the app plays and keeps the loudest and the lowest. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        static volatile long samples, peak, rate, low;
        @RealObject AudioTrack real;

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            for (int i = off; i < off + size; i++) {
                peak = Math.max(peak, Math.abs(data[i]));
                low = Math.min(low, data[i]);
            }
            samples += size;
            rate = real.getSampleRate();
            return size;
        }
    }

    /** The microphone: a 500 Hz tone, delivered in real time. */
    static void mic() {
        ShadowAudioRecord.setSourceProvider(ar -> new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                Harness.sleep(size * 1000L / ar.getSampleRate());
                for (int i = 0; i < size; i++, n++)
                    buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * n / ar.getSampleRate()));
                return size;
            }
        });
    }

    /**
     * The far end's media: echoes each RTP packet to its sender (its payload bytes all set to fill when that is
     * set), counts them and the RFC 2833 events.
     */
    static class Rtp extends Thread {
        final DatagramSocket sock;
        volatile int media, events, pt = -1, fill = -1;
        final StringBuilder digits = new StringBuilder();

        Rtp(int port) throws Exception {
            sock = new DatagramSocket(new InetSocketAddress(Harness.PEER_IP, port));
            rtps.add(this);
            setDaemon(true);
            start();
        }

        public void run() {
            byte[] b = new byte[2048];
            DatagramPacket p = new DatagramPacket(b, b.length);
            try {
                while (true) {
                    sock.receive(p);
                    if ((b[1] & 0x7f) == 101) {
                        if (++events % 5 == 0) digits.append(b[12]);
                        continue;
                    }
                    media++;
                    pt = b[1] & 0x7f;
                    if (fill >= 0) Arrays.fill(b, 12, p.getLength(), (byte) fill);
                    sock.send(p);
                }
            } catch (Exception e) { }
        }
    }

    /** Starts the app (registered once per JVM as user, profile 1 on the local registrar, PCMA, PCMU, G.722, DTMF mode). */
    static ActivityController<MainActivity> app(String user, int sipPort, int dtmf) {
        Track.samples = Track.peak = Track.low = 0;
        mic();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
        if (com.melvotra.wizin.base.core.AppContext.get() == null) {
            Harness.profile(user, 1, 0, sipPort);
            RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_media", 0).edit().putInt("stored_dtmf", dtmf)
                    .putInt("stored_codec1", 1).putInt("stored_codec2", 2).putInt("stored_codec3", 3).commit();
        }
        ActivityController<MainActivity> c = Harness.startApp();
        screens.add(c);
        assertTrue(Harness.waitStatus(2, 15000));
        return c;
    }

    /** Registers a peer user on the registrar with this sipp port as contact. */
    static void register(String user, int port) throws Exception {
        Process p = Harness.sipp("calls_reg.xml", port, "-s", user, "-ap", "pw" + user, Harness.PEER_IP + ":5060");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /** A registered callee answering with the given codec, RTP to rtpPort; calls = how many calls it takes. */
    static Process callee(String user, int port, int rtpPort, int pt, String codec, int calls, String... more) throws Exception {
        register(user, port);
        List<String> a = new ArrayList<>(List.of("-s", user, "-set", "rtp", "" + rtpPort, "-set", "pt", "" + pt,
                "-set", "codec", codec, "-m", "" + calls));
        a.addAll(List.of(more));
        return listening(start("calls_uas.xml", port, a.toArray(new String[0])), port);
    }

    /** Waits until a sipp peer has its SIP port. */
    static Process listening(Process p, int port) {
        assertTrue(Harness.waitFor(() -> {
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(Harness.PEER_IP, port))) {
                return false;
            } catch (Exception e) {
                return true;
            }
        }, 10000));
        return p;
    }

    /** A caller of the app (user app) from user from, through the registrar. */
    static Process caller(String scenario, String app, String from, int port, int rtpPort, String... more) throws Exception {
        List<String> a = new ArrayList<>(List.of("-s", app, "-set", "from", from, "-set", "rtp", "" + rtpPort));
        a.addAll(List.of(more));
        a.add(Harness.PEER_IP + ":5060");
        return start(scenario, port, a.toArray(new String[0]));
    }

    static Process start(String scenario, int port, String... args) throws Exception {
        Process p = Harness.sipp(scenario, port, args);
        procs.add(p);
        return p;
    }

    /** How many answers to re-INVITEs the callees have seen ACKed. */
    static int acks() throws Exception {
        Path p = Paths.get("/tmp/sipp-calls-acks.log");
        return Files.exists(p) ? Files.readAllLines(p).size() : 0;
    }

    /** Waits until the callees saw n more re-INVITE answers ACKed than before (a user waits for hold to be done). */
    static boolean acked(int before, int n) {
        return Harness.waitFor(() -> {
            try {
                return acks() >= before + n;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    /** Waits for a sipp peer to end its scenario and says whether it passed. */
    static boolean passed(Process p) {
        return Harness.waitFor(() -> !p.isAlive(), 15000) && p.exitValue() == 0;
    }

    /** What a sipp peer received and sent. */
    static String log(String scenario) throws Exception {
        return new String(Files.readAllBytes(Paths.get("/tmp/sipp-" + scenario + ".log")));
    }

    /** Ends the calls, peers and screens a test left. */
    static void cleanup() {
        SipStackWrapper ss = SipStackWrapper.getInstance();
        synchronized (SipStackWrapper.DATA_LOCK) {
            for (int st = 0; st < SipCall.TERMINATED; st++)
                for (SipCall sc : ss.getLineManager().getCallsByState(st))
                    if (sc == ss.getLineManager().getIncomingCall()) ss.rejectCall(sc); else ss.closeCall(sc);
        }
        Harness.waitFor(() -> !ss.getLineManager().isThereUnterminatedCall(), 5000);
        for (Process p : procs) p.destroy();
        procs.clear();
        for (Rtp r : rtps) r.sock.close();
        rtps.clear();
        for (ActivityController<?> c : screens) {
            try { c.pause().stop().destroy(); } catch (Exception e) { }
        }
        screens.clear();
    }

    /** Brings the screen the app just started to the front, the one before going to the background. */
    static <T extends Activity> ActivityController<T> next(Class<T> cls, ActivityController<?> from) {
        Intent i = Harness.nextStarted(15000);
        assertNotNull("no screen started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        if (from != null) { // what the app posted before it paused runs before it stops, as on a phone
            from.pause();
            shadowOf(Looper.getMainLooper()).idle();
            from.stop();
        }
        ActivityController<T> c = Harness.launch(cls, i);
        screens.add(c);
        return c;
    }

    /** Back to a screen left in the background (the one in front finished). */
    static <T extends Activity> T back(ActivityController<T> c) {
        c.restart().resume();
        return c.get();
    }

    /** Waits for the app to tell this: a toast, or (no screen up) the service's notification. */
    static boolean told(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) || shadowOf(nm).getAllNotifications()
                .stream().anyMatch(n -> text.equals(String.valueOf(shadowOf(n).getContentText()))), 10000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    static final int[] KEYS = { R.id.button_num0, R.id.button_num1, R.id.button_num2, R.id.button_num3, R.id.button_num4,
            R.id.button_num5, R.id.button_num6, R.id.button_num7, R.id.button_num8, R.id.button_num9 };

    static LineManager lines() {
        return SipStackWrapper.getInstance().getLineManager();
    }

    /** Dials from the dialpad and waits for the call screen it opens to show the call connected. */
    static ActivityController<CallActivity> call(ActivityController<MainActivity> main, String number) {
        dial(main.get(), number);
        ActivityController<CallActivity> c = next(CallActivity.class, main);
        assertTrue(Harness.waitFor(() -> text(c.get(), R.id.call_state).equals("In call"), 15000));
        return c;
    }

    /** Types the number on the dialpad and presses call. */
    static void dial(MainActivity main, String number) {
        for (char c : number.toCharArray()) main.findViewById(KEYS[c - '0']).performClick();
        main.findViewById(R.id.button_call).performClick();
    }
}
