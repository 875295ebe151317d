/*
 * Robolectric tests of calls to an IpRecorder reached over SIP and RTSP, where user 1501 dials
 * aliases starting with "rtsp/rec/" or "rtsp/play/", and the recorder lists each request method it
 * receives in `rec.log`. a_ feeds a synthetic 500 Hz tone, then a 1000 Hz one, through the
 * AudioRecord shadow and checks the A-law file. b_ replays that file, catching the 16-bit samples
 * through a custom AudioTrack shadow. c_ records two lines at once. d_ replaces the recorder with
 * a SIP and RTSP endpoint of its own to drop connections, and e_ places an ordinary call
 * afterwards. Name order matters, because later tests rely on the static recorder, its directory
 * and a_'s recording.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioTrack;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.config.ConfigMediaActivity;
import com.melvotra.wizin.base.ui.management.ManagerActivity;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import brariTra.JSC_RtspSession;

import iprecorder.IpRecorder;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Call recorder over RTSP (issue 7, job 6): record a call's audio, hang up, replay it, DTMF 1/0 controls. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecorderTest {
    /**
     * Recordings land in this directory. It is created once, together with the recorder.
     */
    static File dir;
    static IpRecorder rec;
    /**
     * Read by the audio source callback, which the app's recording runs, while the test thread
     * changes it, so it is volatile.
     */
    static volatile int hz = 500; // the phone's tone

    static IpRecorder recorder() throws Exception {
        // Created on first use, and again after d_ has closed it and set it to null. The SIP port
        // 5090 is the one d_ binds for itself.
        if (rec == null) {
            dir = Files.createTempDirectory("iprecorder").toFile();
            rec = new IpRecorder(Harness.PEER_IP, 5090, 5510, 5520, dir);
        }
        return rec;
    }

    @AfterClass
    public static void stopRecorder() throws Exception {
        // The null check covers a run in which no test created a recorder.
        if (rec != null)
            rec.close();
    }

    /** The app started for user 1501 with SIP INFO DTMF chosen in the media settings, dialling alias from the dialpad; returns the call screen. */
    static CallActivity dial(int sipPort, String alias) {
        Harness.profile("1501", 1, 0, sipPort);
        // Main is paused and stopped so that the media settings activity can be set up in front of
        // it.
        ActivityController<MainActivity> main = Harness.startApp().pause().stop();
        ActivityController<ConfigMediaActivity> media = Robolectric.buildActivity(ConfigMediaActivity.class).setup();
        ((Spinner) media.get().findViewById(R.id.spinner_dtmf)).setSelection(0);
        // The settings activity goes through pause, stop and destroy before main resumes and the
        // call is placed.
        media.pause().stop().destroy();
        MainActivity m = main.start().resume().get();
        assertTrue(Harness.waitStatus(2, 15000));
        ((EditText) m.findViewById(R.id.editTextNm)).setText(alias);
        m.findViewById(R.id.button_call).performClick();
        // The call button must start CallActivity, which is then launched with that intent.
        Intent i = Harness.nextStarted(5000);
        assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
        return Harness.launch(CallActivity.class, i).get();
    }

    static void key(CallActivity c, String digit) {
        // The DTMF button is clicked only when the keypad is hidden. The key is then found by its
        // tag, which is the digit string.
        if (c.findViewById(R.id.call_keypad).getVisibility() != android.view.View.VISIBLE)
            c.findViewById(R.id.call_dtmf).performClick();
        c.findViewById(R.id.call_keypad).findViewWithTag(digit).performClick();
    }

    /** the requests up to the hang-up in their order, then TEARDOWN (RTSP) and BYE (SIP), which come on two sockets in either order */
    static void assertLogEndsTheCall(String... before) {
        // Waits until both TEARDOWN and BYE have been logged.
        assertTrue(Harness.waitFor(() -> rec.log.containsAll(List.of("TEARDOWN", "BYE")), 10000));
        // The requests before hang-up must match exactly and in order.
        assertEquals(List.of(before), rec.log.subList(0, before.length));
        // The rest of the log, sorted, must be exactly BYE and TEARDOWN, so there is nothing extra
        // and no duplicate.
        assertEquals(List.of("BYE", "TEARDOWN"), rec.log.subList(before.length, rec.log.size()).stream().sorted().toList());
    }

    static long count(String method) {
        return rec.log.stream().filter(method::equals).count();
    }

    static short alaw(byte b) {
        // G.711 A-law decoding. XOR with 0x55 undoes the alternate-bit inversion, the low nibble
        // becomes the mantissa shifted left by 4, and bits 4 to 6 give the segment.
        int a = (b ^ 0x55) & 0xff, t = (a & 0x0f) << 4, seg = (a & 0x70) >> 4;
        // Segment 0 adds the half step 8, while the other segments add 0x108, which is the leading
        // bit plus the half step, and shift by seg-1. For example, byte 0xD5 gives a = 0x80, seg 0
        // and t = 8.
        t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
        // A set bit 7 means positive, so 0xD5 decodes to +8.
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** The samples of a PCMA recording from byte from on. */
    static short[] alaw(byte[] a, int from) {
        // One sample per byte from `from` on. A `from` equal to the length gives an empty array.
        short[] s = new short[a.length - from];
        for (int i = 0; i < s.length; i++)
            s[i] = alaw(a[from + i]);
        return s;
    }

    /** True when some 100 ms of the samples is a loud tone of the given frequency (Goertzel power against all power). */
    static boolean tone(short[] s, int n, int hz) {
        // Goertzel coefficient 2cos(2πf/8000) for 8000 Hz sampling, e.g. about 1.848 for 500 Hz.
        double c = 2 * Math.cos(2 * Math.PI * hz / 8000);
        // Windows of 800 samples (100 ms) step by 400, so they overlap by half. Fewer than 800
        // samples give false.
        for (int off = 0; off + 800 <= n; off += 400) {
            double p1 = 0, p2 = 0, e = 0;
            for (int i = off; i < off + 800; i++) {
                double p = s[i] + c * p1 - p2;
                p2 = p1;
                p1 = p;
                e += (double) s[i] * s[i];
            }
            // The mean power must be above 1e6, an RMS above 1000. For a pure tone of amplitude A,
            // the Goertzel power is about (800·A/2)² and e·400 is 400·A²·400, which is the same
            // value, so the ratio is near 1 and more than 0.8 must fall in the bin.
            if (e / 800 > 1e6 && (p1 * p1 + p2 * p2 - c * p1 * p2) / (e * 400) > 0.8)
                return true;
        }
        return false;
    }

    @Test
    public void a_recordsThePhonesAudioAndTearsDownBeforeBye() throws Exception {
        recorder();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t = 0;
            @Override
            public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                // `t` counts samples across reads, so the sine keeps its phase from one buffer to
                // the next. Its amplitude of 8000 gives a mean power of 32e6.
                for (int i = 0; i < len; i++, t++)
                    b[off + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * t / 8000));
                // Sleeping len/8 ms paces the source at 8000 samples per second, e.g. 160 samples
                // every 20 ms.
                Harness.sleep(len / 8);
                return len;
            }
        });
        CallActivity c = dial(39500, "rtsp/rec/1501/1502");
        assertTrue(Harness.waitFor(() -> count("RECORD") == 1, 15000));
        File[] f = dir.listFiles();
        assertEquals(1, f.length);
        // The name is made of caller, callee and a date and time part, and ends in "_0.pcma".
        assertTrue(f[0].getName(), f[0].getName().matches("1501_1502_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d{5}_0\\.pcma"));
        // 8000 bytes is one second of A-law, at one byte per sample.
        assertTrue(Harness.waitFor(() -> f[0].length() >= 8000, 10000));
        assertEquals(c.getString(R.string.in_call), ((TextView) c.findViewById(R.id.call_state)).getText().toString());
        short[] s = alaw(Files.readAllBytes(f[0].toPath()), 0);
        assertTrue(tone(s, s.length, 500));
        key(c, "0");
        assertTrue(Harness.waitFor(() -> count("PAUSE") == 1, 5000));
        byte[] paused = Files.readAllBytes(f[0].toPath());
        // The tone is switched while paused, so the audio after the resume can be told apart from
        // the audio before it.
        hz = 1000;
        key(c, "1");
        assertTrue(Harness.waitFor(() -> count("RECORD") == 2, 5000));
        // At least 4000 more bytes means half a second of audio after the resume.
        assertTrue(Harness.waitFor(() -> f[0].length() >= paused.length + 4000, 10000));
        c.findViewById(R.id.call_hangup).performClick();
        assertLogEndsTheCall("INVITE", "ANNOUNCE", "SETUP", "RECORD", "PAUSE", "RECORD");
        // the recording holds what the phone sent: the 500 Hz before the pause, then the 1000 Hz after it
        byte[] a = Files.readAllBytes(f[0].toPath());
        // The bytes written before the pause must be kept unchanged, so the resumed audio was
        // appended after them.
        assertArrayEquals(paused, Arrays.copyOf(a, paused.length));
        s = alaw(a, paused.length);
        assertTrue(tone(s, s.length, 1000));
        // After hang-up the stack must be back at status 2.
        assertTrue(Harness.waitStatus(2, 10000));
    }

    /** Robolectric's AudioTrack shadow, also taking the 16-bit sample writes (AudioDevices.playBuffer) its byte writes get. */
    @Implements(AudioTrack.class)
    public static class SampleAudioTrack extends ShadowAudioTrack {
        /**
         * The app's audio thread fills this list while the test reads and clears it, so every
         * access holds its lock.
         */
        static final List<Short> heard = new ArrayList<Short>();

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            synchronized (heard) {
                for (int i = 0; i < size; i++)
                    heard.add(data[off + i]);
            }
            return size;
        }
    }

    @Test
    @Config(shadows = SampleAudioTrack.class)
    public void b_replaysTheRecordingToThePhone() throws Exception {
        // Clearing the log makes the counts below start from zero for this test.
        recorder().log.clear();
        File[] f = dir.listFiles();
        assertEquals("the recording of a_", 1, f.length);
        // Splitting into at most three parts on "_" leaves the date and time part plus "_0.pcma".
        // Dropping that suffix gives the last segment of the play alias.
        String setup = f[0].getName().split("_", 3)[2].replace("_0.pcma", "");
        List<Short> heard = SampleAudioTrack.heard;
        CallActivity c = dial(39510, "rtsp/play/1501/1502/" + setup);
        assertTrue(Harness.waitFor(() -> count("PLAY") == 1, 15000));
        // The replay must bring back the 500 Hz tone that was recorded first.
        assertTrue(Harness.waitFor(() -> heardTone(heard), 10000));
        key(c, "0");
        assertTrue(Harness.waitFor(() -> count("PAUSE") == 1, 5000));
        // Clearing after the pause makes the next check look only at audio after the second PLAY.
        synchronized (heard) { heard.clear(); }
        key(c, "1");
        assertTrue(Harness.waitFor(() -> count("PLAY") == 2, 5000));
        assertTrue(Harness.waitFor(() -> heardTone(heard), 10000));
        c.findViewById(R.id.call_hangup).performClick();
        assertLogEndsTheCall("INVITE", "DESCRIBE", "SETUP", "PLAY", "PAUSE", "PLAY");
    }

    static boolean heardTone(List<Short> heard) {
        synchronized (heard) {
            // Copying under the lock keeps the audio thread from changing the list in the middle
            // of the copy.
            short[] s = new short[heard.size()];
            for (int i = 0; i < s.length; i++)
                s[i] = heard.get(i);
            return tone(s, s.length, 500);
        }
    }

    @Test
    public void c_twoLinesRecordAtOnce() throws Exception {
        recorder().log.clear();
        CallActivity c = dial(39520, "rtsp/rec/1501/1502");
        assertTrue(Harness.waitFor(() -> count("RECORD") == 1, 15000));
        // The lines button opens ManagerActivity, whose new-line button returns to MainActivity to
        // dial a second alias while the first call stays up.
        c.findViewById(R.id.call_lines).performClick();
        ActivityController<ManagerActivity> mgr = CallPeers.next(ManagerActivity.class, null);
        mgr.get().findViewById(R.id.button_newline).performClick();
        MainActivity home = CallPeers.next(MainActivity.class, mgr).get();
        ((EditText) home.findViewById(R.id.editTextNm)).setText("rtsp/rec/1501/1503");
        home.findViewById(R.id.button_call).performClick();
        assertTrue(Harness.waitFor(() -> count("RECORD") == 2, 15000));
        // After cleanup both recordings must get a TEARDOWN.
        CallPeers.cleanup();
        assertTrue(Harness.waitFor(() -> count("TEARDOWN") == 2, 10000));
    }

    /** The SIP side of a recorder of the test's own: 200 to each request, to INVITE with its RTSP port. */
    static void answer(DatagramSocket sip, int rtspPort) {
        byte[] b = new byte[4096];
        // The loop ends once the socket is closed. IOExceptions are swallowed, so a close only
        // stops the next turn.
        while (!sip.isClosed()) try {
            DatagramPacket p = new DatagramPacket(b, b.length);
            sip.receive(p);
            String m = new String(b, 0, p.getLength()), r = "SIP/2.0 200 OK\r\nContact: <sip:r@10.99.0.2:5090>\r\n", sdp = "";
            // ACKs and responses get no answer.
            if (m.startsWith("ACK") || m.startsWith("SIP/2.0"))
                continue;
            for (String h : m.split("\r\n"))
                if (h.matches("(Via|From|To|Call-ID|CSeq): .*"))
                    r += h + (h.startsWith("To:") && !h.contains(";tag=") ? ";tag=r" : "") + "\r\n";
            if (m.startsWith("INVITE"))
                sdp = "v=0\r\no=- 1 1 IN IP4 10.99.0.2\r\ns=r\r\nc=IN IP4 10.99.0.2\r\nt=0 0\r\nm=application " + rtspPort + " rtsp rec\r\n";
            // Content-Type is added only when there is a body. `sdp.length()` equals its byte
            // count because the text is ASCII.
            byte[] o = (r + (sdp.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp).getBytes();
            sip.send(new DatagramPacket(o, o.length, p.getSocketAddress()));
        } catch (IOException e) { }
    }

    /** The app's RTSP session on the given local port, while its reader runs. */
    static JSC_RtspSession session(int port) {
        // The accepted socket's remote port is the app's local port, so the session thread is
        // found by matching it. This gives null before the reader starts or after it ends.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof JSC_RtspSession && ((JSC_RtspSession) t).getRtspSock().getLocalPort() == port)
                return (JSC_RtspSession) t;
        return null;
    }

    /** A recorder that ends the RTSP connection in the call, closing it, then resetting it: the phone closes its session. */
    @Test
    public void d_aConnectionTheRecorderEndsClosesTheSession() throws Exception {
        // The shared recorder is closed to free its ports, and `recorder()` builds a new one when
        // e_ runs.
        recorder().close();
        rec = null; // its SIP port serves the recorder below
        InetAddress peer = InetAddress.getByName(Harness.PEER_IP);
        // The accept thread adds to this list while the test reads it, so it is a synchronized
        // Vector.
        List<Socket> taken = new Vector<>();
        try (DatagramSocket sip = new DatagramSocket(5090, peer); ServerSocket rtsp = new ServerSocket(5511, 5, peer)) {
            new Thread(() -> answer(sip, 5511)).start();
            new Thread(() -> {
                while (!rtsp.isClosed()) try { taken.add(rtsp.accept()); } catch (IOException e) { }
            }).start();
            // Round 0 half-closes the socket (a FIN, so the app reads end of stream), and round 1
            // closes it with linger 0, which resets it. The two calls use SIP ports 39530 and
            // 39540.
            for (int n = 0; n < 2; n++) {
                CallActivity c = dial(39530 + 10 * n, "rtsp/rec/1501/1502");
                // A final copy of `n` for the lambda.
                int k = n;
                // Waits for the n-th accepted connection and for a live session thread on it.
                assertTrue(Harness.waitFor(() -> taken.size() > k && session(taken.get(k).getPort()) != null, 15000));
                Socket s = taken.get(n);
                JSC_RtspSession session = session(s.getPort());
                if (n == 0) {
                    s.shutdownOutput();
                } else {
                    s.setSoLinger(true, 0);
                    s.close();
                }
                // The phone's side must end its reader thread and close its socket.
                assertTrue(Harness.waitFor(() -> !session.isAlive() && session.getRtspSock().isClosed(), 5000));
                c.findViewById(R.id.call_hangup).performClick();
                assertTrue(Harness.waitStatus(2, 10000));
            }
        } finally {
            // Try-with-resources closes the SIP and RTSP sockets, which ends both helper threads'
            // loops. The accepted connections are closed here.
            for (Socket s : taken) s.close();
        }
    }

    @Test
    public void e_anOrdinaryCallAfterARecordingSendsItsKeysToThePeer() throws Exception {
        // A new recorder is created here, since d_ left `rec` null.
        recorder().log.clear();
        CallActivity c = dial(39520, "rtsp/rec/1501/1503");
        assertTrue(Harness.waitFor(() -> count("RECORD") == 1, 15000));
        c.findViewById(R.id.call_hangup).performClick();
        assertLogEndsTheCall("INVITE", "ANNOUNCE", "SETUP", "RECORD");
        assertTrue(Harness.waitStatus(2, 10000));
        Process peer = CallPeers.callee("1101", 5101, 5150, 8, "PCMA", 1);
        try {
            ActivityController<CallActivity> call = CallPeers.call(Harness.startApp(), "1101");
            key(call.get(), "5"); // SIP INFO, as dial() chose
            assertTrue(Harness.waitFor(() -> {
                try {
                    // The log may not exist yet, so any exception makes the lambda return false
                    // and the poll tries again.
                    return CallPeers.log("calls_uas.xml").contains("INFO sip:");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
            call.get().findViewById(R.id.call_hangup).performClick();
            // The peer's scenario must pass once the call is hung up.
            assertTrue(CallPeers.passed(peer));
        } finally {
            CallPeers.cleanup();
        }
    }
}
