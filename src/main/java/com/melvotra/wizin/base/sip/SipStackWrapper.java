/*
 * Wraps the native SIP stack as one process-wide singleton that tracks registration state, drives
 * calls through a LineManager, and keeps wake, Wi-Fi and multicast locks, ringing, tones and the
 * home-screen widget in step with that state. Public methods turn UI requests into stack calls
 * such as dialOut or terminateCall. The stack reports back through _sipcb, and each event is
 * handled on a new thread that first takes DATA_LOCK and then calls synchronized methods such as
 * setStatus, which lock the instance. setStatus is the single place that maps IDLE, REGISTERING
 * and REGISTERED onto the widget and tells the current Listener. Events that arrive while no
 * listener is set, such as a message or a voicemail indicator, are held and handed to the next
 * listener passed to setListener.
 */
package com.melvotra.wizin.base.sip;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.melvotra.wizin.base.appwidget.DesktopAppWidgetProvider;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.ringing.Ringer;
import com.melvotra.wizin.base.ringing.Tone;
import com.melvotra.wizin.base.ui.MainActivity;

import brariTra.JSC_Call;
import brariTra.JSC_Config;
import brariTra.JSC_DiscoverEntry;
import brariTra.JSC_Main;
import brariTra.JSC_SMS;
import brariTra.JSC_SipCallBack;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class SipStackWrapper {
    
    /**
     * Created and started once by getInstance and never set back to null, so after ultrakill only
     * _beingkilled marks the instance as stopped.
     */
    private static SipStackWrapper _instance = null;
    private static final String TAG = "SipStackWrapper";
    /**
     * Values for _status, passed to Listener.onStatusChange; INCALL makes register and setProfile
     * return without doing anything.
     */
    public static final int
        IDLE = 0,
        REGISTERING = 1,
        REGISTERED = 2,
        INCALL = 3
    ;
    /**
     * Serializes the per-event callback threads and the profile-apply thread, so stack events are
     * handled one at a time; those threads take this lock before the instance monitor used by
     * setStatus.
     */
    public static final Object DATA_LOCK = new Object();
    
    private int _status = IDLE;
    /**
     * Set by ultrakill so that isRunning reports false even though _instance is still set.
     */
    public boolean _beingkilled = false;
    private LineManager _linemgr = null;
    private JSC_Main _m2mstack = null;
    private SipRegistrationProfile _profile = null;
    public boolean _settings_changed = true;
    private SipWakeLock _sip_wake_lock;
    private PowerManager.WakeLock _incomingcall_wake_lock;
    /**
     * High-performance lock that is acquired once for each call that reaches CONNECTED and
     * released when such a call closes or is swept in setStatus(IDLE).
     */
    private WifiManager.WifiLock _wifi_lock;
    /**
     * Plain full Wi-Fi lock, acquired in start and dropped only by unregister.
     */
    private WifiManager.WifiLock _minimum_wifi_lock;
    private WifiManager.MulticastLock _mcLock;
    private Ringer _ringer = null;
    private Tone _tone = null;
    /**
     * Holds only the latest message that arrived while no listener was set; a newer one overwrites
     * it until setListener delivers it.
     */
    private JSC_SMS _pendingSMS = null;
    /**
     * _currentVMWI is the indicator last passed to a listener. _pendingVMWI is a value waiting for
     * the next listener; setListener sets it to null once delivered.
     */
    private Boolean _currentVMWI = false, _pendingVMWI = false;
    /**
     * Filled from the EVT_REGISTERED event and cleared on EVT_UNREGISTERED, so both are null while
     * not registered.
     */
    private String _registrarIP = null, _registrarID = null;
    
    public String getRegistrarIP() {
        return _registrarIP;
    }

    public String getRegistrarID() {
        return _registrarID;
    }

    /**
     * Lazily builds the singleton and starts it in the same class-locked step, so no caller can
     * get an instance whose start has not run.
     */
    public static synchronized SipStackWrapper getInstance() {
        if (_instance == null) {
            _instance = new SipStackWrapper();
            _instance.start();
        }
        return _instance;
    }
    
    public String getLocalInterface() {
        return _m2mstack.getLocalInteface();
    }
    
    public String getLocalAddress() {
        return _m2mstack.getLocalAddress();
    }
    
    public int getLocalPort() {
        return _m2mstack.getLocalPort();
    }

    /**
     * True only when the singleton exists and ultrakill has not been called on it.
     */
    public synchronized boolean isRunning() {
        return _instance != null && !_beingkilled;
    }
    
    /**
     * Applying a new profile has to wait until the unregistration has gone through. The stack is
     * replaced at once, and the config, licensing and service start happen on a background thread
     * once the EVT_UNREGISTERED callback has set the status back to IDLE.
     */
    public synchronized void setProfile(SipRegistrationProfile profile) {
        if (_status == INCALL)
            return;
        // Unregisters on the old stack instance before it is replaced on the next line, so the old
        // registration is dropped.
        unregister();
        _m2mstack = new JSC_Main(_sipcb);
        _profile = profile;
        new Thread() {
            
            public void run() {
                try {
                    // Short delay that gives the unregistration time to start before status is
                    // polled.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Polls every 40 ms with no timeout; if the status never returns to IDLE, the
                // profile is never applied.
                while (_status != IDLE)
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                
                // Holding DATA_LOCK keeps stack events that arrive early from being handled while
                // the config and licence are being set.
                synchronized(DATA_LOCK) {
                    _m2mstack.setConfig(_profile._sipcfg);
                    if (_profile._sipcfg.getRegistrationMode() == JSC_Config.REG_AUTO) {
                        // In auto-registration mode the wake lock is taken and the widget shows
                        // registering before the services start.
                        _sip_wake_lock.acquire(this);
                        setStatus(REGISTERING);
                    }
                    // The first licence check decides the Pro flag; the second is tried only when
                    // the first is refused.
                    _m2mstack.checkLicStr("-c 008 -srtp", "WZPRO", MainActivity.LICKEY, null);
                    boolean lic_wizin_srtp = _m2mstack.isLicGranted();
                    MainActivity.setPro(lic_wizin_srtp);
                    boolean lic_nlcctl = false;
                    if (!lic_wizin_srtp) {
                        _m2mstack.checkLicStr("-c 003", "NLCCTL", null, null);
                        lic_nlcctl = _m2mstack.isLicGranted();
                    }
                    // If both checks are refused the app is marked expired and startServices is
                    // skipped, so the stack never registers.
                    if (!(lic_wizin_srtp || lic_nlcctl)) {
                        MainActivity.setExpired();
                    }
                    else {
                        MainActivity.setLicExpires(_m2mstack.getLicExpire());
                        // The service string gets "Pro" added only when the first licence was
                        // granted, followed by the app version.
                        _m2mstack.startServices("Android-Wizin" + (MainActivity.isPro() ? "Pro" : "") + "-V" + MainActivity.getVersion());
                    }
                    Log.d(TAG, "jsc_callback : LIC GRANTED = " + _m2mstack.isLicGranted());
                }
            }
        }.start();
    }
    
    public boolean isMaxCallReached() {
        // A call cap of 8 for Pro and 3 otherwise. For example, a non-Pro user with 3 lines in the
        // list gets true, so no new call should be placed.
        int maxallowedcalls = MainActivity.isPro() ? 8 : 3;
        return _linemgr != null && _linemgr.getListSize() >= maxallowedcalls;
    }
    
    public LineManager getLineManager() {
        return _linemgr;
    }
    
    /**
     * Returns an empty string and 0 below when the stack has not been created, for example when
     * start returned early.
     */
    public String getJSCVersion() {
        String version = "";
        if (_m2mstack != null)
            version = _m2mstack.getVersion();
        return version;
    }
    
    public int getJSCMaxChannels() {
        int mc = 0;
        if (_m2mstack != null)
            mc = _m2mstack.getMaxChannels();
        return mc;
    }
    
    public void buildHTTPSContext() {
        _m2mstack.buildHTTPSContext();
    }
    
    public String getDirectoryURL() {
        return _profile._sipcfg.getDirectoryURL();
    }
    
    public String getDirectoryPwd() {
        return _profile._sipcfg.getDirectoryPwd();
    }

    public String getVoiceMessagingNumber() {
        return _profile._sipcfg.getVoiceMessagingNumber();
    }

    /**
     * Builds the stack, line manager, ringer, tone generator and locks, then starts SipService. If
     * there is no application context it returns before creating anything, and later calls on the
     * null fields would fail.
     */
    public synchronized void start() {
        if (AppContext.get() == null)
            return;

        _m2mstack = new JSC_Main(_sipcb);
        _linemgr = new LineManager();
        _ringer = new Ringer(AppContext.get());
        _tone = new Tone();
        
        PowerManager pm = (PowerManager)AppContext.get().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            _sip_wake_lock = new SipWakeLock(pm);
            // Screen-bright lock that wakes the device; it is used with a timeout when an incoming
            // call arrives.
            _incomingcall_wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "m2m.SipService._incomingcall_wake_lock");
        }
        WifiManager wm = (WifiManager)AppContext.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The plain Wi-Fi lock and the multicast lock are held from start onwards; the
            // high-performance one is only created here and is acquired later for each connected
            // call.
            _minimum_wifi_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "m2m.SipService._wifi_lock");
            _minimum_wifi_lock.acquire();
            _wifi_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "m2m.SipService._wifi_lock");
            // The multicast lock lets the stack receive multicast packets, which discoverClients
            // may rely on.
            _mcLock = wm.createMulticastLock("mcast");
            _mcLock.acquire();
        }
        Log.d(TAG, "jsc_callback : MCASTLOCK created");

        AppContext.get().startService(new Intent().setClass(AppContext.get(), SipService.class));
    }
    
    /**
     * Full shutdown: drops the multicast lock, registration and calls, then marks the instance as
     * being killed and stops the service. The singleton itself is kept.
     */
    public synchronized void ultrakill() {
        _mcLock.release();
        Log.d(TAG, "jsc_callback : MCASTLOCK released");
        unregister();
        // With IDLE set here, any calls still listed are released by the sweep in setStatus.
        setStatus(IDLE);
        _beingkilled = true;
        _tone.releaseToneGenerator();
        AppContext.get().stopService(new Intent(AppContext.get(), SipService.class));
    }
    
    /**
     * Does nothing during a call. Otherwise it holds the wake lock and shows the registering state
     * until the stack reports REGISTERED or UNREGISTERED.
     */
    public synchronized void register() {
        Log.v(TAG, "register()");
        if (_status == INCALL)
            return;
        _sip_wake_lock.acquire(this);
        setStatus(REGISTERING);
        _m2mstack.sipRegistration();
    }
    
    /**
     * Asks the stack to unregister and frees the SIP wake lock. The status is not changed here;
     * that waits for the EVT_UNREGISTERED callback.
     */
    public synchronized void unregister() {
        Log.v(TAG, "sipUnregistration()");
        _m2mstack.sipUnregistration();
        _sip_wake_lock.release(this);
        // Wi-Fi locks count references by default, so release is repeated until none are held.
        while (_wifi_lock.isHeld())
            _wifi_lock.release();
        while (_minimum_wifi_lock.isHeld())
            _minimum_wifi_lock.release();
    }
    
    /**
     * Uses the outbound proxy when one is set and the domain otherwise, then adds the SIP port.
     * For example, with no proxy, a domain d and port 5060, the result is "d:5060".
     */
    public synchronized String getRegisteredServer() {
        String server = _profile._sipcfg.getOutboundProxy();
        if (server == null)
            server = _profile._sipcfg.getDomain();
        server += ":" + _profile._sipcfg.getServerSipPort();
        return server;
    }
    
    public synchronized String getRegisteredAlias() {
        return _profile._sipcfg.getAlias();
    }
    
    public int getRegistrationMode() {
        return _profile._sipcfg.getRegistrationMode();
    }
    
    public int getProtocol() {
        return _profile._sipcfg.getProtocol();
    }
    
    public String getLogin() {
        return _profile._sipcfg.getLogin();
    }
    
    public int getTTL() {
        return _profile._sipcfg.getTtl();
    }
    
    /**
     * Refuses to dial while an incoming or outgoing call is still being set up, and returns null
     * if the stack cannot create the call.
     */
    public synchronized SipCall makeCall(String remote) {
        Log.v(TAG, "trying to call " + remote);
        if (_linemgr.hasIncomingOrOutgoingCall())
            return null;

        JSC_Call call = _m2mstack.dialOut(remote);
        if (call == null)
            return null;
        SipCall sc = new SipCall(call, SipCall.OUT);
        // Timeout is the assumed end until the call connects, when CALLCONNECTED changes it to
        // graceful close.
        sc.setEndState(SipCall.ES_OSIDE_TIMEOUT);

        _linemgr.addCall(sc);
        // Marking the call as the outgoing call is what lets closeCall and the callbacks stop the
        // ringback tone and detect a cancel.
        _linemgr.setOutgoingCall(sc);
        _linemgr.putCallInGroup(sc, null);
        _linemgr.listenGroup(sc.getCallGroup());
        
        // Once dialled the wrapper is INCALL, so register and setProfile are blocked until the
        // call ends.
        setStatus(INCALL);
        return sc;
    }
    
    /**
     * Same flow as makeCall(String), but the SipCall also carries the chosen contact.
     */
    public synchronized SipCall makeCall(String remote, Contact contact) {
        Log.v(TAG, "trying to call " + remote);
        if (_linemgr.hasIncomingOrOutgoingCall())
            return null;

        JSC_Call call = _m2mstack.dialOut(remote);
        if (call == null)
            return null;
        SipCall sc = new SipCall(call, SipCall.OUT, contact);
        sc.setEndState(SipCall.ES_OSIDE_TIMEOUT);

        _linemgr.addCall(sc);
        _linemgr.setOutgoingCall(sc);
        _linemgr.putCallInGroup(sc, null);
        _linemgr.listenGroup(sc.getCallGroup());
        
        setStatus(INCALL);
        return sc;
    }
        
    public synchronized void rejectCall(SipCall sc) {
        if (sc == null)
            return;
        sc.setEndState(SipCall.ES_REJECTED_INCOMING);
        // Declines the incoming call with SIP status 486, busy; the line is removed later when the
        // stack reports the rejection.
        _m2mstack.rejectDialIn(sc.getJSCCall(), 486);
    }
    
    public synchronized void acceptCall(SipCall sc) {
        if (sc == null)
            return;
        // Records graceful close as the expected end, replacing the missed-call state set when the
        // call arrived, then routes the call group's audio to the user.
        sc.setEndState(SipCall.ES_GRACEFULLY_CLOSED);
        _m2mstack.acceptDialIn(sc.getJSCCall());
        _linemgr.listenGroup(sc.getCallGroup());
    }
    
    /**
     * Only asks the stack to end the call; ringing, tones and removal from the list are handled
     * when EVT_CALLCLOSED arrives.
     */
    public synchronized void closeCall(SipCall sc) {
        if (sc == null)
            return;
        // A call that is still the outgoing call has not connected yet, because CALLCONNECTED
        // clears it from the special calls, so closing it counts as a cancel.
        if (sc == _linemgr.getOutgoingCall()) {
            Log.v(TAG, "call set to CANCELLED");
            sc.setEndState(SipCall.ES_CANCELLED);
        }
        sc.setClosedByThisSide();
        _m2mstack.terminateCall(sc.getJSCCall());
    }
    
    synchronized void holdCall(SipCall sc) {
        if (sc == null)
            return;
        Log.v(TAG, "holdCall sc=" + sc);
        _m2mstack.holdCall(sc.getJSCCall());
        Log.v(TAG, "holdCall done");
    }
    
    synchronized void retrieveCall(SipCall sc) {
        if (sc == null)
            return;
        _m2mstack.resumeCall(sc.getJSCCall());
    }

    /**
     * Blind-transfers the call kept as the BXfer call to remote, then clears that slot so a second
     * call does nothing.
     */
    public synchronized void doBXfer(String remote) {
        SipCall sc = _linemgr.getBXferCall();
        if (sc == null)
            return;
        sc.setEndState(SipCall.ES_BTRANSFERRED);
        _m2mstack.transferCall(sc.getJSCCall(), remote);
        _linemgr.setBXferCall(null);
    }

    /**
     * Transfers call1 to call2 and marks both as ended by transfer before the stack reports them
     * closed.
     */
    public synchronized void doXfer(SipCall call1, SipCall call2) {
        if (call1 == null || call2 == null)
            return;
        call1.setEndState(SipCall.ES_TRANSFERRED);
        call2.setEndState(SipCall.ES_TRANSFERRED);
        _m2mstack.transferCall(call1.getJSCCall(), call2.getJSCCall());
    }
    
    public synchronized boolean isRfc2833() {
        return _profile._sipcfg.isRfc2833();
    }
    
    /**
     * An empty DTMF string is ignored; otherwise the digits go to the stack for this call.
     */
    public synchronized void sendDtmfViaSip(SipCall sc, String dtmf) {
        if (sc == null || dtmf.length() == 0)
            return;
        _m2mstack.sendDtmf(sc.getJSCCall(), dtmf);
    }
    
    /**
     * Wakes the screen for at most 10000 ms. If the listener does not handle the new call, or
     * there is no listener, MainActivity is started with the app's incoming-call action.
     */
    private void wakeOnCallActivity() {
        _incomingcall_wake_lock.acquire(10000);
        if (!onNewIncomingCall()) {
            Intent it = new Intent(AppContext.get(), MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setAction(AppContext.get().getPackageName() + ".intent.INCOMING_CALL");
            AppContext.get().startActivity(it);
        }
    }
    
    /**
     * Setting the current status again returns at once, with no sweep and no listener notice. Each
     * real change updates the widget and then tells the listener.
     */
    public synchronized void setStatus(int status) {
        if (_status == status)
            return;
        _status = status;
        switch (_status) {
        case IDLE:
            // release the remaining calls, giving up after a few attempts
            int count = 0;
            boolean stop = false;
            SipCall sc;

            // Releases the first listed call on each pass. A call stays listed when removed calls
            // are not treated and its notification fails, so the same call can be tried again on
            // the next pass.
            while (!stop) {
                try {
                    if (_linemgr.getListSize() <= 0) {
                        stop = true;
                    }
                    else {
                        sc = _linemgr.getFirstCall();
                        Log.d(TAG, "setStatus: IDLE => release call " + sc.getFullDisplay() + "  count=" + count);

                        if (_linemgr.getIncomingCall() == sc)
                            _ringer.stopRinging();
                        if (_linemgr.getOutgoingCall() == sc)
                            _tone.stopTone();
                        _linemgr.clearFromSpecialCalls(sc);

                        // The high-performance Wi-Fi lock is taken only when a call reaches state
                        // 5, so it is released only for calls in that state, unless unregister()
                        // has already dropped it.
                        if (sc.getState() == SipCall.CONNECTED && _wifi_lock.isHeld())
                            _wifi_lock.release();
                        sc.setState(SipCall.TERMINATED);

                        if (_linemgr.areRemovedCallsTreated() || SipService.sendNotification(sc.getRemovedCallMsg()))
                            _linemgr.removeCall(sc);

                        Thread.sleep(300);
                        // Stops after four passes. With 300 ms between passes this keeps the
                        // instance lock for about 1.2 s at most.
                        if (++count > 3)
                            stop = true;
                    }
                }
                catch (Exception e) {
                    // Any error, such as a null call from the manager, ends the sweep; the widget
                    // is still set to unregistered below.
                    stop = true;
                }
            }
            DesktopAppWidgetProvider.setunreg(AppContext.get());
            break;

        case REGISTERING:
            DesktopAppWidgetProvider.setregin(AppContext.get());
            break;
            
        case REGISTERED:
            DesktopAppWidgetProvider.setreged(AppContext.get());
            break;
            
        case INCALL:
            break;
            
        default:
            break;
        }
        // The listener is told after the widget, and only when the status really changed.
        if (_listener != null)
            _listener.onStatusChange(_status);
    }
    
    /**
     * False when there is no listener, which makes wakeOnCallActivity start the activity itself.
     */
    private synchronized boolean onNewIncomingCall() {
        return (_listener != null) && _listener.onNewIncomingCall();
    }
    
    public synchronized int getStatus() {
        return _status;
    }
    
    /**
     * Callbacks to the UI. Those for status, new calls and held events come from synchronized
     * methods, while onCallRefer and onMessage from a live event run on a stack event thread.
     */
    public interface Listener {
        
        public void onStatusChange(int status);
        
        public boolean onNewIncomingCall();

        public void onCallRefer(String uri);

        /**
         * align is always 0 in the calls made from this class.
         */
        public void onMessage(JSC_SMS newsms, int align);

        public void onVMWI(Boolean bool);
        
    }
    
    /**
     * Receives every event from the stack; the meaning of option and user_data depends on cb_type.
     */
    private JSC_SipCallBack _sipcb  = new JSC_SipCallBack() {
        
        // Events are dropped when there is no singleton. Each accepted event runs on a new thread
        // so the stack's own thread is not blocked by locks or sleeps.
        public void processClientCallBack(final int cb_type, final Object option, final Object user_data) {
            if (_instance == null)
                return;
            new Thread() {
                @Override
                public void run() {
                    synchronized(DATA_LOCK) {
                        
                        switch (cb_type) {
                        // For this event option carries the registrar ID and user_data its IP
                        // address.
                        case JSC_Main.EVT_REGISTERED :
                            Log.d(TAG, "jsc_callback : REGISTERED");
                            setStatus(SipStackWrapper.REGISTERED);
                            _registrarID = (String)option;
                            _registrarIP = (String)user_data;
                            break;
                        
                        // Final step of an unregistration; setting IDLE here is what releases
                        // setProfile's waiting thread.
                        case JSC_Main.EVT_UNREGISTERED :
                            Log.d(TAG, "jsc_callback : UNREGISTERED");
                            setStatus(SipStackWrapper.IDLE);
                            _sip_wake_lock.release(this);
                            _registrarID = null;
                            _registrarIP = null;
                            break;
                            
                        // Stops ringing or ringback, frees the high-performance Wi-Fi lock if the
                        // call was connected, and removes the line once its end is reported.
                        case JSC_Main.EVT_CALLCLOSED : {
                            Log.d(TAG, "jsc_callback : CALLCLOSED");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(CALLCLOSED, sc) : sc not in linemgr ! WTF ??!?!");
                                return;
                            }
                            if (_linemgr.getIncomingCall() == sc)
                                _ringer.stopRinging();
                            if (_linemgr.getOutgoingCall() == sc)
                                _tone.stopTone();
                            _linemgr.clearFromSpecialCalls(sc);
                            if (sc.getState() == SipCall.CONNECTED && _wifi_lock.isHeld())
                                _wifi_lock.release();
                            sc.setState(SipCall.TERMINATED);
                            if (_linemgr.areRemovedCallsTreated() || SipService.sendNotification(sc.getRemovedCallMsg()))
                                _linemgr.removeCall(call);
                            // When no live call is left, point-to-point optional mode goes back to
                            // IDLE and every other mode goes back to REGISTERED.
                            if (!_linemgr.isThereUnterminatedCall()) {
                                if (getRegistrationMode() == JSC_Config.REG_PTTOPT)
                                    setStatus(SipStackWrapper.IDLE);
                                else
                                    setStatus(SipStackWrapper.REGISTERED);
                            }
                            break;
                        }
                            
                        case JSC_Main.EVT_CALLTRYING : {
                            Log.d(TAG, "jsc_callback : CALLTRYING : " + option);
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(CALLTRYING, sc) : sc not in linemgr ! WTF ??!?!");
                                break;
                            }
                            // events run on their own threads: a 100 handled after the 180 must not undo it
                            if (sc.getState() == 0)
                                sc.setState(SipCall.DIALOUT);
                            break;
                        }
                            
                        // End state is set to graceful even when the event repeats. The state
                        // check makes sure a repeated event does not acquire the Wi-Fi lock twice.
                        case JSC_Main.EVT_CALLCONNECTED : {
                            Log.d(TAG, "jsc_callback : CALLCONNECTED");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(CALLCONNECTED, sc) : sc not in linemgr ! WTF ??!?!");
                                return;
                            }
                            if (_linemgr.getIncomingCall() == sc)
                                _ringer.stopRinging();
                            _linemgr.clearFromSpecialCalls(sc);
                            sc.setEndState(SipCall.ES_GRACEFULLY_CLOSED);
                            if (sc.getState() == SipCall.CONNECTED)
                                break;
                            sc.setState(SipCall.CONNECTED);
                            // Taken once per connected call and balanced by the release in
                            // CALLCLOSED or in the IDLE sweep.
                            _wifi_lock.acquire();
                            _tone.stopTone();

                            break;
                        }

                        // Duplicate events for a known call are ignored. A call is logged as
                        // missed until acceptCall changes its end state.
                        case JSC_Main.EVT_INCOMINGCALL : {
                            Log.d(TAG, "jsc_callback : INCOMINGCALL");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc != null)
                                return;
                            sc = new SipCall(call, SipCall.IN);
                            _linemgr.addCall(sc);
                            sc.setEndState(SipCall.ES_MISSED_INCOMING);
                            // When the line manager refuses the call as the incoming call, it is
                            // rejected as busy with 486, marked dropped and stays listed.
                            if (!_linemgr.setIncomingCall(sc)) {
                                _m2mstack.rejectDialIn(call, 486);
                                Log.d(TAG, "Call with " + sc.getJSCCall().getRemoteAlias() + " REJECTED 486 during 2 establishing");
                                sc.setState(SipCall.DROPPED);
                                return;
                            }
                            // Grouping, status change, screen wake and ringing happen only for an
                            // accepted incoming call, and in that order.
                            _linemgr.putCallInGroup(sc, null);
                            sc.setState(SipCall.DIALIN);
                            setStatus(SipStackWrapper.INCALL);
                            wakeOnCallActivity();
                            _ringer.startRinging(sc.getContact(), Settings.System.DEFAULT_RINGTONE_URI);
                            
                            break;
                            }
 
                        case JSC_Main.EVT_CALLRINGING : {
                            Log.d(TAG, "jsc_callback : CALLRINGING");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(CALLRINGING, sc) : sc not in linemgr ! WTF ??!?!");
                                break;
                            }
                            // Only calls at or before DIALOUT move to RINGING, so a late ringing
                            // event does not start ringback on a connected call.
                            if (sc.getState() <= SipCall.DIALOUT) {
                                sc.setState(SipCall.RINGING);
                                _tone.startRingbackTone();
                            }
                            break;
                        }
                            
                        // For the outgoing call the SIP code sets the end state: 404 means no such
                        // user, 415 a codec failure, 486 busy, and any other code unknown.
                        case JSC_Main.EVT_CALLREJECTED : {
                            Log.d(TAG, "jsc_callback : CALLREJECTED");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(CALLREJECTED, sc) : sc not in linemgr ! WTF ??!?!");
                                break;
                            }
                            if (sc == _linemgr.getOutgoingCall()) {
                                int err_code = sc.getJSCCall().getStatusCode();
                                switch (err_code) {

                                case 404:
                                    sc.setEndState(SipCall.ES_OSIDE_DOESNTEXIST);
                                   break;
                                case 415:
                                    sc.setEndState(SipCall.ES_FAILCODEC);
                                    break;
                                case 486:
                                    sc.setEndState(SipCall.ES_OSIDE_BUSY);
                                    break;
                                default:
                                    sc.setEndState(SipCall.ES_UNKNOWN);
                                }
                            }
                            if (_linemgr.getIncomingCall() == sc)
                                _ringer.stopRinging();
                            if (_linemgr.getOutgoingCall() == sc) {
                                _tone.stopTone();
                                // The 2-second busy tone runs on its own thread so this handler
                                // does not keep DATA_LOCK during the sleep.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        _tone.startBusyTone();
                                        try {
                                            sleep(2000);
                                        }
                                        catch (Exception e) {}
                                        _tone.stopTone();
                                    }
                                }.start();
                            }
                            _linemgr.clearFromSpecialCalls(sc);
                            sc.setState(SipCall.TERMINATED);
                            if (_linemgr.areRemovedCallsTreated() || SipService.sendNotification(sc.getRemovedCallMsg()))
                                _linemgr.removeCall(call);
                            if (!_linemgr.isThereUnterminatedCall()) {
                                if (getRegistrationMode() == JSC_Config.REG_PTTOPT)
                                    setStatus(SipStackWrapper.IDLE);
                                else
                                    setStatus(SipStackWrapper.REGISTERED);
                            }
                            break;
                        }
                            
                        // Media update, hold and resume are all handled by refreshing the call's
                        // media state.
                        case JSC_Main.EVT_MEDIAUPDATE :
                        case JSC_Main.EVT_CALLHOLD :
                        case JSC_Main.EVT_CALLRESUME :
                        {
                            Log.d(TAG, "jsc_callback : MEDIAUPDATE");
                            JSC_Call call = (JSC_Call)option;
                            SipCall sc = _linemgr.findCall(call);
                            if (sc == null) {
                                Log.e(TAG, "jsc_callback(MEDIAUPDATE, sc) : sc not in linemgr ! WTF ??!?!");
                                break;
                            }
                            sc.onMediaUpdate();

                            break;
                        }

                        // A registration timeout only shows the registering state; retrying is
                        // left to the stack.
                        case JSC_Main.EVT_REGTIMEOUT :
                            Log.d(TAG, "jsc_callback : REGTIMEOUT");
                            setStatus(SipStackWrapper.REGISTERING);
                            break;

                        case JSC_Main.EVT_LOG :
                            Log.d(TAG, "jsc_callback : " + option);
                            break;
                            
                        // option is the identifier of the acknowledged message, which is passed to
                        // the history.
                        case JSC_Main.EVT_MESSAGEOK :
                            MessageHistory.syncToPrefForAckMsg((String)option);
                            break;
                            
                        case JSC_Main.EVT_MESSAGE :
                            JSC_SMS sms = (JSC_SMS)option;
                            Log.d(TAG, "jsc_callback : MESSAGE from " + sms.getRemoteAlias() + " listener=" + _listener);
                            if (_listener != null)
                                _listener.onMessage(sms, 0);
                            else {
                                // With no listener the message is held and the main activity is
                                // brought forward so a listener can attach and collect it.
                                _pendingSMS = sms;
                                MainActivity.gotoMe();
                            }
                            break;
                            
                        case JSC_Main.EVT_CALLREFER :
                            String url = (String)user_data;
                            if (url != null && url.length() > 0 && _listener != null)
                                _listener.onCallRefer(url);
                            break;
                            
                        // Acts only when the indicator differs from the value last delivered; with
                        // no listener the value is held and the activity brought forward.
                        case JSC_Main.EVT_VMWI :
                            Boolean vmwi = (Boolean)option;
                            Log.d(TAG, "jsc_callback : VMWI=" + vmwi + " listener=" + _listener);
                            if (vmwi != _currentVMWI) {
                                if (_listener != null) {
                                    _listener.onVMWI(vmwi);
                                    _currentVMWI = vmwi;
                                }
                                else {
                                    _pendingVMWI = vmwi;
                                    MainActivity.gotoMe();
                                }
                            }
                            
                        default :
                        }
                    }
                };
            }.start();
        }
    };

    /**
     * Declared after _sipcb; a field initializer runs before the constructor, so both are set
     * before start uses them.
     */
    private Listener _listener = null;
    
    /**
     * Null is ignored, so clearing is done through unsetListener. forward sends the current status
     * at once.
     */
    public synchronized void setListener(Listener listener, boolean forward) {
        if (listener == null)
            return;
        _listener = listener;
        if (forward)
            _listener.onStatusChange(_status);
        // Delivers at most one held item per call, and a held message comes first. Since
        // _pendingVMWI starts as false rather than null, a listener set with no message waiting
        // receives onVMWI(false) unless the value was delivered earlier.
        if (_pendingSMS != null) {
            Log.d(TAG, "jsc_callback : MESSAGE from " + _pendingSMS.getRemoteAlias() + " listener=" + _listener);
            _listener.onMessage(_pendingSMS, 0);
            _pendingSMS = null;
        }
        else if (_pendingVMWI != null) {
            Log.d(TAG, "jsc_callback : VMWI listener=" + _listener);
            _listener.onVMWI(_pendingVMWI);
            _currentVMWI = _pendingVMWI;
            _pendingVMWI = null;
        }
    }
    
    /**
     * Clears the listener only if it is the one passed in, so a stale listener cannot remove a
     * newer one.
     */
    public synchronized void unsetListener(Listener listener) {
        if (listener == null)
            return;
        if (_listener == listener)
            _listener = null;
    }

    public void discoverClients() {
        _m2mstack.discoverClients();
    }

    public ArrayList<JSC_DiscoverEntry> getDiscoveredClients() {
        return _m2mstack.getDiscoveredClients();
    }
    
    public Boolean getCurrentVMWI() {
        return _currentVMWI;
    }
    
    /**
     * Builds an optional time and sender header in front of the text and returns what the stack
     * returns for the send.
     */
    public String sendMessage(String txt, Vector<String> to, boolean timestamped, boolean signed) {
        String hhmm = "";
        String header = "";
        if (timestamped) {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone(_profile._sipcfg.getTimezone()));
            String[] months = new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            DecimalFormat df  = new DecimalFormat("00");
            // Uses the profile's time zone and a zero-based month index into the array. For
            // example, 7 March at 9:05 gives "Mar/07-09:05 ## ".
            hhmm = months[now.get(Calendar.MONTH)] + "/" + df.format(now.get(Calendar.DAY_OF_MONTH)) + "-"
                + df.format(now.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(now.get(Calendar.MINUTE)) + " ## ";
        }
        // When signed, the alias follows the timestamp, as in "Mar/07-09:05 ## From:alias ## "
        // followed by the text; without a timestamp the header starts at "From:".
        header = signed ? (hhmm + "From:" + _profile._sipcfg.getAlias() + " ## ") : hhmm;
        return _m2mstack.sendMessage(header + txt, to);
    }

}
