package com.melvotra.wizin.base;

import java.util.List;
import java.util.Vector;

import brariTra.JSC_Call;
import brariTra.JSC_Config;
import brariTra.JSC_Main;
import brariTra.JSC_SipCallBack;

/**
 * Another phone for the tests: a second copy of the app's own stack, in point-to-point mode accepting discovery, or
 * registered on the local kamailio (password "pw" + alias). It records incoming calls and messages and may answer calls.
 */
class StackPeer implements JSC_SipCallBack {
    final String alias;
    final JSC_Main main = new JSC_Main(this);
    final List<Object> calls = new Vector<>(), messages = new Vector<>();
    volatile boolean registered, answer;

    StackPeer(String alias, int port, boolean register) {
        this(alias, port, register, Harness.PEER_IP);
    }

    /** With domain null, a phone set with no server at all. */
    StackPeer(String alias, int port, boolean register, String domain) {
        this.alias = alias;
        JSC_Config c = new JSC_Config();
        c.setAlias(alias);
        c.setDisplay("Peer " + alias);
        c.setDomain(domain);
        c.setRegistrationMode(register ? JSC_Config.REG_AUTO : JSC_Config.REG_PTTOPT);
        c.setLogin(alias);
        c.setPassword("pw" + alias);
        c.setTtl(60);
        c.setRetryRegTimer(3);
        c.setLocalSipPort(port);
        c.setFirstRtpPort(port - 17000);
        c.setDiscoveryAccepted(!register);
        c.setLogFile(null);
        Vector<Integer> codecs = new Vector<>();
        codecs.add(JSC_Config.CODEC_PCMA);
        codecs.add(JSC_Config.CODEC_PCMU);
        c.setCodecList(codecs);
        main.setConfig(c);
        main.checkLicStr("-c 003", "NLCCTL", null, null);
        main.startServices();
    }

    public void processClientCallBack(int evt, Object o, Object data) {
        if (evt == JSC_Main.EVT_REGISTERED) registered = true;
        if (evt == JSC_Main.EVT_INCOMINGCALL) {
            calls.add(o);
            if (answer) main.acceptDialIn((JSC_Call) o);
        }
        if (evt == JSC_Main.EVT_MESSAGE) messages.add(o);
    }
}
