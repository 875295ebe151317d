/*
 * Drives the app's settings screens end to end under Robolectric and checks that each choice lands
 * in the shared-preference files and reaches the SIP stack, the registration information or real
 * SIP traffic exchanged with sipp peers. Tests run in name order, so their letter prefixes fix the
 * sequence, and the a_ test relies on an install with nothing stored yet. The static controllers
 * main and menu hold the current main screen and settings menu. Helpers such as next, done and
 * home move between screens: each checks the intent the app started, then stops or destroys the
 * old controller and resumes the next one, as Android would.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.config.ConfigAccountsActivity;
import com.melvotra.wizin.base.ui.config.ConfigAdvancedActivity;
import com.melvotra.wizin.base.ui.config.ConfigMediaActivity;
import com.melvotra.wizin.base.ui.config.ConfigMenuActivity;
import com.melvotra.wizin.base.ui.config.ConfigMsgActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Name-ascending order matters here: the a_ and b_ tests begin from firstStart, while c_ to i_
 * each seed their own profile through Harness.profile before starting the app.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * These are shared by the helpers instead of being passed around; a test reassigns main when
     * it starts the app, and firstStart and openSettings reassign menu, so helpers always act on
     * the latest controller.
     */
    static ActivityController<MainActivity> main;
    static ActivityController<ConfigMenuActivity> menu;

    /**
     * Opens the same private preference file the app writes, so assertions see values exactly as
     * stored: pref_file holds the profile bookkeeping, pref_file_N holds profile N, and _media,
     * _msg and _adv hold one screen each.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A new install: nothing stored; the app starts and opens the settings menu at once. */
    static void firstStart() {
        // The stack wrapper is a singleton that outlives a test in this JVM; once an app context
        // exists from an earlier test, the flag makes the next start reload settings instead of
        // keeping that test's values.
        if (com.melvotra.wizin.base.core.AppContext.get() != null)
            SipStackWrapper.getInstance()._settings_changed = true; // a new process loads the settings
        main = Harness.startApp();
        // On a first start the app opens the settings menu by itself, so the menu is taken from
        // the next started intent rather than from a click.
        menu = next(main, ConfigMenuActivity.class);
    }

    /** Runs the UI until the app opens c, and opens it over the activity from, as Android does. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> c) {
        // Waits up to 10 s for the app to start something; a null intent fails with the expected
        // class named in the message.
        Intent i = Harness.nextStarted(10000);
        assertNotNull("nothing opened, " + c.getSimpleName() + " expected", i);
        // An explicit intent is matched by its component's class, an implicit one by its action,
        // so c's name must equal whichever one is present.
        assertEquals(c.getName(), i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        // Clearing the list keeps this intent from being returned again by the next wait.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The old screen is only stopped, not destroyed, because it stays beneath the new one.
        from.pause().stop();
        return Harness.launch(c, i);
    }

    /** Main menu Settings. */
    static void openSettings() {
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        menu = next(main, ConfigMenuActivity.class);
    }

    /** Picks an entry of the settings menu (0 accounts, 1 media, 2 messaging, 3 advanced). */
    static <T extends Activity> ActivityController<T> item(int position, Class<T> c) {
        ListView list = menu.get().findViewById(R.id.ConfigMenuList);
        // The position is also passed as the row id; no view is passed.
        list.performItemClick(null, position, position);
        return next(menu, c);
    }

    /** A screen's Done button: back to the settings menu, which is singleTask and so closes the screen. */
    static void done(ActivityController<?> screen, int button) {
        // The click must start the settings menu within 5 s; the test then destroys the screen and
        // restarts the existing menu controller instead of launching a new one.
        screen.get().findViewById(button).performClick();
        Intent i = Harness.nextStarted(5000);
        assertNotNull(i);
        assertEquals(ConfigMenuActivity.class.getName(), i.getComponent().getClassName());
        screen.pause().stop().destroy();
        menu.restart().resume();
    }

    /** The settings menu's Home item: back to the main screen. */
    static void home() {
        shadowOf(menu.get()).clickMenuItem(R.id.menu_home);
        // Home must finish the menu rather than start anything; the stopped main controller is
        // then restarted and resumed, which is the return that appliedAndRegistered waits on.
        assertTrue(menu.get().isFinishing());
        menu.pause().stop().destroy();
        main.restart().resume();
    }

    /** Waits until the stack runs the profile applied on return (a new stack has no local address yet). */
    static void appliedAndRegistered() {
        // First a local address within 10 s, then status 2 within another 10 s; either timeout
        // fails the test.
        assertTrue(Harness.waitFor(() -> SipStackWrapper.getInstance().getLocalAddress() != null, 10000));
        assertTrue(Harness.waitStatus(2, 10000));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    static void choose(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // A spinner's selection reaches its listener through a posted message, so the main looper
        // is idled to let the screen react before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void yes() {
        // Accepts the latest dialog; idling runs work posted by its handler, such as the toasts
        // the tests read next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The registration information dialog (long press on the registration button). */
    static String regInfo() {
        main.get().findViewById(R.id.button_reg).performLongClick();
        // Callers search this message for fields such as "Alias : 1600\n" or " : TCP\n".
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static int peer(Process p) throws Exception {
        try {
            // Waits at most 30 s; a timeout gives -1, so assertEquals(0, ...) fails just as for a
            // nonzero exit, and finally kills the process even if it is still running.
            return p.waitFor(30, TimeUnit.SECONDS) ? p.exitValue() : -1;
        } finally {
            p.destroy();
        }
    }

    /** Dials user 1609 (a sipp UAS registered on kamailio that answers busy) and returns the INVITE it got. */
    static String inviteTo1609() throws Exception {
        // Registers 1609 through a short sipp run whose contact port (cport) is 5601, the port the
        // UAS started next listens on.
        assertEquals(0, peer(Harness.sipp("msg_register.xml", 5600, "-s", "1609", "-au", "1609", "-ap", "pw1609",
                "-key", "cport", "5601", Harness.PEER_IP + ":5060")));
        // The log is removed first so a previous run's log can never be read in its place.
        new File("/tmp/sipp-settings_busy.xml.log").delete();
        Process uas = Harness.sipp("settings_busy.xml", 5601);
        // Keys 1, 6, 0 and 9 dial 1609 on the keypad before the call button is pressed.
        for (int key : new int[] { R.id.button_num1, R.id.button_num6, R.id.button_num0, R.id.button_num9 })
            main.get().findViewById(key).performClick();
        main.get().findViewById(R.id.button_call).performClick();
        assertEquals(CallActivity.class.getName(), Harness.nextStarted(5000).getComponent().getClassName());
        // The UAS must exit with 0 within 30 s.
        assertEquals(0, peer(uas));
        assertTrue(Harness.waitStatus(2, 10000)); // the busy call has ended in the app too: settings open again
        String log = new String(Files.readAllBytes(Paths.get("/tmp/sipp-settings_busy.xml.log")));
        // Drops everything before the first logged INVITE; if none was logged, indexOf gives -1
        // and substring throws, failing the test.
        return log.substring(log.indexOf("INVITE sip:"));
    }

    @Test
    public void a_firstUseWritesTheDefaultsAndOpensTheSettings() {
        firstStart();
        String alias = MainActivity.getDemoAlias();
        // The generated alias must be 7, then 0 or 1, then six digits.
        assertTrue(alias, alias.matches("7[01]\\d{6}"));
        SharedPreferences p = prefs("pref_file");
        assertEquals(0, p.getInt("stored_current_profile", -1));
        assertEquals(1, p.getInt("stored_nb_profiles", 0));
        assertEquals(alias, p.getString("stored_demo_alias", null));
        p = prefs("pref_file_media");
        assertEquals(1, p.getInt("stored_codec1", -1));
        assertEquals(2, p.getInt("stored_codec2", -1));
        assertEquals(0, p.getInt("stored_dtmf", -1));
        assertEquals("", prefs("pref_file_msg").getString("stored_msgservernum", null));
        p = prefs("pref_file_adv");
        // The ports derive from the alias: for 70123456, characters 5 and 6 are "45", giving
        // "450", so the SIP port must be 38450 and the RTP port 21450.
        String port = alias.substring(5, 7) + "0";
        assertEquals("38" + port, p.getString("stored_localsipport", null));
        assertEquals("21" + port, p.getString("stored_localrtpport", null));
        assertEquals(0, p.getInt("stored_registration", -1));
        assertTrue(p.getBoolean("stored_acceptDiscovery", false));
        // the settings menu greets the demo account once
        assertEquals(menu.get().getString(R.string.demonstration_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The greeting is shown once, after which the first-use flag is off.
        assertFalse(MainActivity.isFirstUse());
    }

    @Test
    public void b_anAddedAccountIsAppliedOnReturnAndRegisters() {
        firstStart();
        ActivityController<ConfigAccountsActivity> acc = item(0, ConfigAccountsActivity.class);
        Activity a = acc.get();
        // With the demo profile at 0, the added profile becomes profile 1, which is why
        // pref_file_1 holds its account name below.
        a.findViewById(R.id.button_add_profile).performClick();
        type(a, R.id.editText_serverip, "wizin.test");
        type(a, R.id.editText_port, "5060");
        type(a, R.id.editText_outboundproxy, Harness.PEER_IP);
        type(a, R.id.editText_alias, "1600");
        type(a, R.id.editText_expires, "60");
        type(a, R.id.editText_login, "1600");
        type(a, R.id.editText_password, "pw1600");
        // Transport position 1 shows up later as TCP in the registration information.
        choose(a, R.id.spinner_transport, 1);
        done(acc, R.id.button_terminate_accounts);
        ActivityController<ConfigAdvancedActivity> adv = item(3, ConfigAdvancedActivity.class);
        choose(adv.get(), R.id.spinner_registration, 1);
        type(adv.get(), R.id.editText_localsipport, "39600");
        type(adv.get(), R.id.editText_localrtpport, "22600");
        done(adv, R.id.button_terminate_advanced);
        home();
        appliedAndRegistered();
        assertEquals(1, prefs("pref_file").getInt("stored_current_profile", 0));
        // The account name combines the 1600 user part with the server wizin.test and port 5060.
        assertEquals("1600@wizin.test:5060", prefs("pref_file_1").getString("stored_accountname", null));
        String info = regInfo();
        // ":39600" is the local SIP port typed on the advanced screen, and " : 60" is the expiry
        // typed here.
        assertTrue(info, info.contains("Alias : 1600\n") && info.contains("Login : 1600\n") && info.contains(":39600\n")
                && info.contains(" : " + Harness.PEER_IP + ":5060\n") && info.contains(" : TCP\n") && info.contains(" : 60\n"));
    }

    @Test
    public void c_theDemoProfileIsLockedButItsAliasAndAnAccountCanBeErased() {
        Harness.profile("1605", 0, 0, 39650);
        main = Harness.startApp();
        openSettings();
        ActivityController<ConfigAccountsActivity> acc = item(0, ConfigAccountsActivity.class);
        Activity a = acc.get();
        // The screen opens on the current profile, seeded with alias 1605.
        assertEquals("1605", text(a, R.id.editText_alias));
        a.findViewById(R.id.button_add_profile).performClick();
        type(a, R.id.editText_serverip, Harness.PEER_IP);
        type(a, R.id.editText_alias, "1606");
        // By the time spinner position 1 shows 1605 again, the added profile's alias has already
        // been saved to pref_file_2.
        choose(a, R.id.spinner_profile, 1);
        assertEquals("1605", text(a, R.id.editText_alias));
        assertEquals("1606", prefs("pref_file_2").getString("stored_alias", null));
        a.findViewById(R.id.button_erase_profile).performClick();
        yes();
        // Erasing shifts later profiles down: the count drops to 2, and 1606 moves from
        // pref_file_2 to pref_file_1.
        assertEquals(2, prefs("pref_file").getInt("stored_nb_profiles", 0));
        assertEquals("1606", prefs("pref_file_1").getString("stored_alias", null));
        assertEquals(a.getString(R.string.the_account_has_been_erased), ShadowToast.getTextOfLatestToast());
        // back on the demo profile: only its alias can be changed
        assertEquals(a.getString(R.string.DemoMelvoTra), text(a, R.id.editText_accountname));
        for (int id : new int[] { R.id.editText_accountname, R.id.editText_serverip, R.id.editText_port, R.id.editText_outboundproxy,
                R.id.editText_expires, R.id.editText_login, R.id.editText_password, R.id.spinner_transport, R.id.button_erase_profile })
            assertFalse(a.findViewById(id).isEnabled());
        assertTrue(a.findViewById(R.id.editText_alias).isEnabled());
        // The stored demo alias is normalized: "+33 6 12 34 56 78" becomes "0612345678", with the
        // +33 prefix turned into 0 and the spaces dropped.
        type(a, R.id.editText_alias, "+33 6 12 34 56 78");
        done(acc, R.id.button_terminate_accounts);
        assertEquals("0612345678", prefs("pref_file").getString("stored_demo_alias", null));
        // Editing the demo alias leaves profile 0 current.
        assertEquals(0, prefs("pref_file").getInt("stored_current_profile", -1));
    }

    @Test
    public void d_mediaChoicesShapeTheNextCallOffer() throws Exception {
        Harness.profile("1601", 1, 0, 39610);
        main = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        openSettings();
        ActivityController<ConfigMediaActivity> media = item(1, ConfigMediaActivity.class);
        Activity m = media.get();
        // Codec entry 4 is listed but disabled in the adapter, and the SRTP choice is disabled
        // altogether.
        ArrayAdapter<?> codecs = (ArrayAdapter<?>) ((Spinner) m.findViewById(R.id.spinner_codec3)).getAdapter();
        assertEquals("G729  (WiZiN Pro only)", codecs.getItem(4).toString());
        assertFalse(codecs.isEnabled(4));
        assertFalse(m.findViewById(R.id.spinner_srtp).isEnabled());
        choose(m, R.id.spinner_dtmf, 1);
        choose(m, R.id.spinner_codec1, 3);
        choose(m, R.id.spinner_codec2, 2);
        choose(m, R.id.spinner_codec3, 2);
        choose(m, R.id.spinner_ptime, 1);
        done(media, R.id.button_terminate_media);
        home();
        appliedAndRegistered();
        String invite = inviteTo1609();
        // The audio m-line must list payload types 9, 0 and 97 in that order, the order of the
        // three codec choices.
        assertTrue(invite, invite.matches("(?s).*\r\nm=audio \\d+ RTP/AVP 9 0 97\r\n.*"));
        // The ptime choice appears as 30 on payload 0, and a telephone-event rtpmap must be
        // offered.
        assertTrue(invite, invite.contains("a=fmtp:0 ptime=30") && invite.contains("telephone-event/8000"));
    }

    @Test
    public void e_voiceMessagingFieldsAreStoredAndLoaded() {
        Harness.profile("1602", 0, 0, 39620);
        main = Harness.startApp();
        openSettings();
        ActivityController<ConfigMsgActivity> msg = item(2, ConfigMsgActivity.class);
        // The port field starts at 8072 before anything is typed.
        assertEquals("8072", text(msg.get(), R.id.editText_msgserverport));
        type(msg.get(), R.id.editText_msgservernum, "888");
        type(msg.get(), R.id.editText_msgserveraddr, Harness.PEER_IP);
        type(msg.get(), R.id.editText_msgserverport, "5610");
        type(msg.get(), R.id.editText_msglogin, "box1");
        type(msg.get(), R.id.editText_msgpwd, "secret");
        done(msg, R.id.button_terminate_msg);
        home();
        // After home, the number reaches the stack and the other four fields the main screen's
        // static getters.
        assertEquals("888", SipStackWrapper.getInstance().getVoiceMessagingNumber());
        assertEquals(Harness.PEER_IP, MainActivity.getMsgServerAddr());
        assertEquals(5610, MainActivity.getMsgServerPort());
        assertEquals("box1", MainActivity.getMsgLogin());
        assertEquals("secret", MainActivity.getMsgPwd());
    }

    @Test
    public void f_advancedChoicesReachTheStack() throws Exception {
        Harness.profile("1603", 0, 0, 39630);
        main = Harness.startApp();
        openSettings();
        ActivityController<ConfigAdvancedActivity> adv = item(3, ConfigAdvancedActivity.class);
        Activity a = adv.get();
        EditText lic = a.findViewById(R.id.editText_lickey);
        // The licence key field is disabled and empty.
        assertFalse(lic.isEnabled());
        assertEquals("", lic.getText().toString());
        choose(a, R.id.spinner_registration, 1);
        type(a, R.id.editText_display, "Settings Tester");
        ((CheckBox) a.findViewById(R.id.checkBox_privacy)).setChecked(true);
        type(a, R.id.editText_localsipport, "39640");
        type(a, R.id.editText_localrtpport, "22641");
        type(a, R.id.editText_prefinterf, "wz0");
        type(a, R.id.editText_iptos, "184");
        ((CheckBox) a.findViewById(R.id.checkBox_acceptDiscovery)).setChecked(false);
        type(a, R.id.editText_directoryURL, "https://" + Harness.PEER_IP + ":5602/dir");
        type(a, R.id.editText_directoryPwd, "dirpw");
        choose(a, R.id.spinner_charset, 1);
        type(a, R.id.editText_private, "7e000010");
        done(adv, R.id.button_terminate_advanced);
        home();
        appliedAndRegistered();
        String info = regInfo();
        // The interface name and the typed SIP port 39640 both appear in the registration
        // information.
        assertTrue(info, info.contains("Interface : wz0") && info.contains("10.99.0.1:39640"));
        assertEquals("https://" + Harness.PEER_IP + ":5602/dir", SipStackWrapper.getInstance().getDirectoryURL());
        assertEquals("dirpw", SipStackWrapper.getInstance().getDirectoryPwd());
        assertTrue(MainActivity.hasSmsHeader());
        SharedPreferences p = prefs("pref_file_adv");
        assertEquals("184", p.getString("stored_iptos", null));
        assertFalse(p.getBoolean("stored_acceptDiscovery", true));
        assertEquals(1, p.getInt("stored_smscharset", 0));
        String invite = inviteTo1609();
        // With the privacy box checked, the INVITE's From header is anonymous.
        assertTrue(invite, invite.contains("From: <sip:anonymous@anonymous.invalid>"));
        // the odd RTP port is shown rounded down on the next visit
        openSettings();
        adv = item(3, ConfigAdvancedActivity.class);
        assertEquals("22640", text(adv.get(), R.id.editText_localrtpport));
        // The display name typed before is loaded back on this second visit.
        assertEquals("Settings Tester", text(adv.get(), R.id.editText_display));
    }

    @Test
    public void g_backupAndRestoreBringBackAChangedSettingAndBatteryOpensItsSettings() {
        Harness.profile("1604", 0, 0, 39680);
        main = Harness.startApp();
        // Storage permissions are granted before the menu actions that write and read external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings();
        shadowOf(menu.get()).clickMenuItem(R.id.menu_backup);
        yes();
        assertEquals(menu.get().getString(R.string.backup_successfull), ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStorageDirectory(), "backups/WiZiN");
        // The backup must exist as backups/WiZiN/wz_pref_bkp.zip under external storage.
        assertTrue(new File(dir, "wz_pref_bkp.zip").exists());
        ActivityController<ConfigAccountsActivity> acc = item(0, ConfigAccountsActivity.class);
        type(acc.get(), R.id.editText_alias, "1699");
        done(acc, R.id.button_terminate_accounts);
        // The change is confirmed as stored, so the restore can be seen undoing it.
        assertEquals("1699", prefs("pref_file_1").getString("stored_alias", null));
        shadowOf(menu.get()).clickMenuItem(R.id.menu_retore);
        yes();
        assertEquals(menu.get().getString(R.string.retore_success), ShadowToast.getTextOfLatestToast());
        // The restore brings back 1604 and keeps profile 1 current.
        assertEquals("1604", prefs("pref_file_1").getString("stored_alias", null));
        assertEquals(1, prefs("pref_file").getInt("stored_current_profile", 0));
        menu = next(menu, ConfigMenuActivity.class); // the menu reopens itself
        shadowOf(menu.get()).clickMenuItem(R.id.menu_battery);
        yes();
        // Confirming the battery dialog must start the system's battery-optimization settings by
        // action rather than by component.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Harness.nextStarted(5000).getAction());
    }

    @Test
    public void h_anEmptyAliasIsRefusedAndEmptyPortAndExpiryFallBack() {
        Harness.profile("1607", 1, 0, 39670);
        main = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        openSettings();
        ActivityController<ConfigAccountsActivity> acc = item(0, ConfigAccountsActivity.class);
        Activity a = acc.get();
        // A single space counts as empty: the toast asks for an alias and nothing starts within
        // 500 ms, so the screen stays open.
        type(a, R.id.editText_alias, " ");
        a.findViewById(R.id.button_terminate_accounts).performClick();
        assertEquals(a.getString(R.string.enter_at_least_an_alias), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.nextStarted(500));
        type(a, R.id.editText_alias, "1607");
        type(a, R.id.editText_port, "");
        type(a, R.id.editText_expires, "");
        done(acc, R.id.button_terminate_accounts);
        home();
        appliedAndRegistered();
        String info = regInfo();
        // The empty port and expiry fall back to 5060 and 120, as the registration information
        // shows.
        assertTrue(info, info.contains(" : " + Harness.PEER_IP + ":5060\n") && info.contains(" : 120\n"));
    }

    @Test
    public void i_aBackupWhoseFolderCannotBeMadeSaysItFailed() throws Exception {
        Harness.profile("1610", 0, 0, 39690);
        main = Harness.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File backups = new File(Environment.getExternalStorageDirectory(), "backups");
        assertTrue(backups.createNewFile()); // a file where the backups folder would be made
        openSettings();
        shadowOf(menu.get()).clickMenuItem(R.id.menu_backup);
        yes();
        // The blocked folder shows up as the backup-failed toast rather than as an exception.
        assertEquals(menu.get().getString(R.string.backup_faild), ShadowToast.getTextOfLatestToast());
    }
}
