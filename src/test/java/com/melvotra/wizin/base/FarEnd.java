package com.melvotra.wizin.base;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** sipp far ends for the contacts, directory and history tests: callers, and callees registered on kamailio. */
class FarEnd {
    /** The callee of user 1305..1309 listens on 5310 + 4 * (user - 1305); its registration sipp on the next port. */
    static int port(String user) {
        return 5310 + 4 * (Integer.parseInt(user) - 1305);
    }

    static Process sipp(String scenario, int port, String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "-mp"; all[1] = "" + (port + 40); all[2] = "-timeout"; all[3] = "40s";
        System.arraycopy(args, 0, all, 4, args.length);
        return Harness.sipp(scenario, port, all);
    }

    /** Registers user on kamailio with a sipp callee that answers 486 Busy Here; returns the callee. */
    static Process busyCallee(String user) throws Exception {
        Process callee = sipp("c5_busy.xml", port(user));
        Process reg = sipp("c5_reg.xml", port(user) + 1, "-s", user, "-au", user, "-ap", "pw" + user,
                "-key", "uasport", "" + port(user), Harness.PEER_IP + ":5060");
        assertTrue("registration of " + user, reg.waitFor(20, TimeUnit.SECONDS) && reg.exitValue() == 0);
        return callee;
    }

    /** A sipp caller from user `from` to the app's user `to` through kamailio. */
    static Process call(String scenario, String from, String to, int port) throws Exception {
        return sipp(scenario, port, "-s", to, "-key", "caller", from, Harness.PEER_IP + ":5060");
    }

    /** Idles the app until the sipp peer ends, asserts it succeeded and returns the messages it saw. */
    static String done(Process p, String scenario) throws Exception {
        assertTrue(scenario + " still running", Harness.waitFor(() -> !p.isAlive(), 45000));
        assertTrue(scenario + " failed, see /tmp/sipp-" + scenario + ".*", p.exitValue() == 0);
        return new String(Files.readAllBytes(Paths.get("/tmp/sipp-" + scenario + ".log")));
    }

    /** Idles the app until home has put the call with `who` away (its toast; home then goes back to the dialpad). */
    static boolean removed(String who) {
        return Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(" : " + who), 20000);
    }

    /** The next activity of the given class the app starts (others started meanwhile are passed over). */
    static Intent started(Class<?> c, long ms) {
        long end = System.currentTimeMillis() + ms;
        for (Intent i; System.currentTimeMillis() < end; )
            if ((i = Harness.nextStarted(end - System.currentTimeMillis())) != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(c.getName()))
                return i;
        return null;
    }
}
