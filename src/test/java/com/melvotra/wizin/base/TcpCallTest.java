/*
 * Checks that the app, registered over TCP, copes with two SIP responses that reach it in one
 * read. A small registrar thread on the peer address plays the server. It answers the REGISTER
 * with 200, and it answers an INVITE with 100 Trying followed at once by 486 Busy Here. The test
 * then expects a busy notice, an ACK from the app and the app back in its registered state.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The app registered over TCP from its start: several SIP messages in one read of the stream. */
@RunWith(RobolectricTestRunner.class)
public class TcpCallTest {

    @After
    public void tearDown() {
        CallPeers.cleanup();
    }

    /** A registrar on TCP that answers every request with 200, but an INVITE with a "100" and a "486" in one write. */
    static class BusyTcpRegistrar extends Thread {
        final ServerSocket server;
        volatile boolean registered, acked;

        BusyTcpRegistrar(int port) throws Exception {
            // A backlog of 1 and a single accept in run mean the registrar serves only one TCP
            // connection, the one the app opens.
            server = new ServerSocket(port, 1, InetAddress.getByName(Harness.PEER_IP));
            setDaemon(true);
            start();
        }

        /**
         * Builds a response with no body; each echoed header must already end in CRLF, which run
         * appends.
         */
        static String answer(String status, String headers) {
            return "SIP/2.0 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n";
        }

        public void run() {
            try (Socket s = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so skipping Content-Length chars below
                // skips exactly the body's bytes.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = s.getOutputStream();
                // Each pass handles one request on the stream: the start line, then headers up to
                // the blank line.
                for (String start; (start = in.readLine()) != null; ) {
                    StringBuilder h = new StringBuilder();
                    long body = 0;
                    for (String l; !(l = in.readLine()).isEmpty(); ) {
                        // Only the headers a response must echo are kept (Via, From, To, Call-ID,
                        // CSeq), matched case-insensitively.
                        if (l.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) h.append(l).append("\r\n");
                        if (l.regionMatches(true, 0, "Content-Length:", 0, 15)) body = Long.parseLong(l.substring(15).trim());
                    }
                    while (body > 0) body -= in.skip(body);
                    // Both responses go out in a single write so the app reads them together; the
                    // 486 gets a To tag, which the app's ACK for a final response has to carry.
                    if (start.startsWith("INVITE"))
                        out.write((answer("100 Trying", h.toString())
                                + answer("486 Busy Here", h.toString().replaceAll("(?im)^(To:.*)$", "$1;tag=busy"))).getBytes());
                    else if (start.startsWith("ACK")) acked = true;
                    else {
                        // Any other request, REGISTER included, gets 200 with a 60 s expiry and
                        // marks the app registered.
                        out.write(answer("200 OK", h + "Expires: 60\r\n").getBytes());
                        registered = true;
                    }
                }
            } catch (Exception e) { }
        }
    }

    @Test
    public void aHundredAndABusyInOneReadEndTheCallBusy() throws Exception {
        BusyTcpRegistrar registrar = new BusyTcpRegistrar(5071);
        try {
            Harness.profile("1100", 1, 1, 39100);
            // Points the app's stored server port at the registrar's port 5071 before the app
            // starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("pref_file_1", 0).edit().putString("stored_servport", "5071").commit();
            ActivityController<MainActivity> main = Harness.startApp();
            // Waits up to 15 s for the registrar to see the REGISTER and for the wrapper to report
            // status 2.
            assertTrue(Harness.waitFor(() -> registrar.registered && SipStackWrapper.getInstance().getStatus() == 2, 15000));
            CallPeers.dial(main.get(), "1190"); // the busy comes before the call screen is up
            assertTrue(CallPeers.told("Busy : 1190"));
            // The ACK shows the app acknowledged the 486 even though both responses came in one
            // read; status back at 2 shows the line is free again.
            assertTrue(Harness.waitFor(() -> registrar.acked && SipStackWrapper.getInstance().getStatus() == 2, 10000));
        } finally {
            // Closing the listening socket frees port 5071 and makes a still-pending accept throw,
            // which ends the thread.
            registrar.server.close();
        }
    }
}
