/*
 * Tests the voice-messaging screens against a local M5000Box that serves a temporary directory of
 * wav messages. The tests cover the list, downloading and playing, the player's pause, seek and
 * resume, deletion, forwarding settings, the return to message mode and the tablet layout. Each
 * test starts a fresh box on port 5500 for user 1500 and hooks a listener into Robolectric's
 * AudioTrack shadow. That way every byte the player writes lands in played and can be compared
 * with the file on the box. Tests that set step pace the player one write at a time, while openBox
 * carries the app from its start to the box's list.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvotra.wizin.base.m5000.MsgActivity;
import com.melvotra.wizin.base.m5000.MsgEntry;
import com.melvotra.wizin.base.m5000.PaActivity;
import com.melvotra.wizin.base.m5000.PaFragment;
import com.melvotra.wizin.base.m5000.PlayMsgActivity;
import com.melvotra.wizin.base.m5000.PlayMsgFragment;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.MessageHistoryFragment;
import com.melvotra.wizin.base.ui.config.ConfigMsgActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import m5000box.M5000Box;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Voice-messaging box (issue 7, jobs 1-5): list, listen, player, delete, PA settings, back to message mode. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceBoxTest {
    /**
     * File names the box serves: the tests expect the caller and time to come from the name's
     * fields, and the .new and .old suffixes to give the new and old counts.
     */
    static final String NEW_MSG = "20240105090733_1502_.new.wav", OLD_MSG = "20231220174501_1503_.old.wav";

    File dir;
    M5000Box box;
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    volatile Semaphore step; // when set, each write to the AudioTrack waits for a permit once recorded
    /**
     * Each write is appended under the lock on played, then, when step is set, waits for a permit.
     * After n permits the player has recorded n+1 writes and is held in the last one: with
     * 1024-byte writes, release(3) gives 4096 bytes.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener sound = (t, b, f) -> {
        synchronized (played) { played.write(b, 0, b.length); }
        if (step != null) step.acquireUninterruptibly();
    };

    @Before
    public void startBox() throws Exception {
        // A fresh directory for each test, so a delete or extra files from one test never reach
        // the next.
        dir = Files.createTempDirectory("m5000box").toFile();
        box = new M5000Box(Harness.PEER_IP, 5500, dir, "1500", "pw1500", "0123456789");
        box.start();
        // The listener stays registered until stopBox removes it, so it records only this test's
        // playback.
        ShadowAudioTrack.addAudioDataListener(sound);
    }

    @After
    public void stopBox() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(sound);
        // Closing the box frees port 5500 for the next test's box.
        box.close();
    }

    /** From the app's start: the box typed into the voice-messaging settings, home again, message mode, message history, voice-mail button. */
    static MsgActivity openBox(String pwd) {
        Harness.profile("1500", 0, 0, 39500);
        // The home activity is started, then paused and stopped, so the settings screen can run on
        // its own.
        ActivityController<MainActivity> main = Harness.startApp().pause().stop();
        ActivityController<ConfigMsgActivity> cfg = Robolectric.buildActivity(ConfigMsgActivity.class).setup();
        // The values line up with ids by index: address, port, login, password.
        String[] v = { Harness.PEER_IP, "5500", "1500", pwd };
        int[] ids = { R.id.editText_msgserveraddr, R.id.editText_msgserverport, R.id.editText_msglogin, R.id.editText_msgpwd };
        for (int i = 0; i < ids.length; i++)
            ((EditText) cfg.get().findViewById(ids[i])).setText(v[i]);
        // The settings activity is fully ended before home resumes and goes to the box.
        cfg.pause().stop().destroy();
        MainActivity m = main.start().resume().get();
        // The dial pad first, then the history tab: the history in message mode carries the
        // voice-mail button.
        m.findViewById(R.id.button_dialpadTab).performClick();
        m.findViewById(R.id.button_historyTab).performClick();
        assertTrue(Harness.waitFor(() -> m.findViewById(R.id.button_voicemessaging) != null, 5000));
        m.findViewById(R.id.button_voicemessaging).performClick();
        Intent i = Harness.nextStarted(5000);
        assertEquals(MsgActivity.class.getName(), i.getComponent().getClassName());
        // Harness.launch builds the MsgActivity from the intent the app asked to start.
        return Harness.launch(MsgActivity.class, i).get();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static ListView listed(MsgActivity a, int count) {
        ListView lv = (ListView) a.findViewById(R.id.msg_list);
        // The count must match exactly; the list fills asynchronously, so this polls for up to 15
        // s.
        assertTrue(Harness.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count, 15000));
        return lv;
    }

    byte[] played() {
        synchronized (played) { return played.toByteArray(); }
    }

    /**
     * A byte range of the message file on the box, which is what the player should have written.
     */
    byte[] boxFile(String name, int from, int to) throws Exception {
        return Arrays.copyOfRange(Files.readAllBytes(new File(dir, name).toPath()), from, to);
    }

    @Test
    public void a_listShowsNewAndOldMessages() {
        MsgActivity a = openBox("pw1500");
        ListView lv = listed(a, 2);
        assertEquals("1500", text(a, R.id.txt_userval));
        assertEquals("0123456789", text(a, R.id.txt_phoneval));
        assertEquals("1 new", text(a, R.id.txt_nbnewmsgval));
        assertEquals("1 old", text(a, R.id.txt_nboldmsgval));
        // The new message comes first, then the old one; the durations go with the bytes played
        // for each, 32000 for the new and 16000 for the old.
        String[][] rows = { { "1502", "2024-01-05 09:07:33", "2 s." }, { "1503", "2023-12-20 17:45:01", "1 s." } };
        for (int i = 0; i < 2; i++) {
            View item = lv.getAdapter().getView(i, null, lv);
            assertArrayEquals(rows[i], new String[] { text(item, R.id.hist_item_name), text(item, R.id.hist_item_date), text(item, R.id.hist_item_duration) });
        }
    }

    @Test
    public void b_wrongPasswordShowsSessionError() {
        MsgActivity a = openBox("wrong");
        // With a wrong password the box refuses the session: a toast shows the error and the list
        // never gets an adapter.
        String err = a.getString(R.string.session_error);
        assertTrue(Harness.waitFor(() -> err.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertNull(((ListView) a.findViewById(R.id.msg_list)).getAdapter());
    }

    @Test
    public void c_listenDownloadsAndPlaysTheMessage() throws Exception {
        MsgActivity a = openBox("pw1500");
        listed(a, 2).performItemClick(null, 0, 0);
        Intent i = Harness.nextStarted(15000);
        assertEquals(PlayMsgActivity.class.getName(), i.getComponent().getClassName());
        // The downloaded copy named in the mfile extra must equal the first 32000 bytes of the
        // message on the box.
        byte[] wave = boxFile(NEW_MSG, 0, 32000);
        assertArrayEquals(wave, Files.readAllBytes(new File(i.getStringExtra("mfile")).toPath()));
        PlayMsgActivity p = Harness.launch(PlayMsgActivity.class, i).get();
        assertEquals("1502", text(p, R.id.txt_dtmsgfrom));
        assertEquals("2024-01-05 09:07:33", text(p, R.id.txt_dtmsgdate));
        // Waits for at least the whole message, then requires exactly it, so nothing extra was
        // written.
        assertTrue(Harness.waitFor(() -> played().length >= wave.length, 15000));
        assertArrayEquals(wave, played());
        // 32000 bytes in 1024-byte blocks make 31.25 blocks, so the last block index, and the
        // bar's maximum, is 31.
        assertEquals(31, ((SeekBar) p.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void d_playerPausesSeeksAndResumes() throws Exception {
        step = new Semaphore(0);
        try {
            MsgActivity a = openBox("pw1500");
            listed(a, 2).performItemClick(null, 0, 0);
            PlayMsgActivity p = Harness.launch(PlayMsgActivity.class, Harness.nextStarted(15000)).get();
            SeekBar bar = (SeekBar) p.findViewById(R.id.seekbar);
            ImageButton play = (ImageButton) p.findViewById(R.id.bt_play);
            // Three permits let the writes of blocks 0 to 2 finish; block 3 is recorded and held,
            // giving 4096 bytes with the bar at 3.
            step.release(3);
            assertTrue(Harness.waitFor(() -> played().length == 4096 && bar.getProgress() == 3, 10000));
            bar.setProgress(20); // the user drags the seek bar to block 20 while block 3 plays
            // setProgress alone does not count as the user's move; calling the listener with
            // fromUser true plays the drag.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
            // Block 20 starts at byte 20480; at 16000 bytes a second that is 1 s into the 2 s
            // message.
            assertEquals("1 / 2 s.", text(p, R.id.txt_dtmsgpos));
            step.release();
            // One permit ends block 3's write; the next recorded write must be block 20, bringing
            // the total to 5120, so the seek takes effect before block 4.
            assertTrue(Harness.waitFor(() -> played().length == 5120, 10000));
            play.performClick(); // pause
            // This permit lets block 20's write end; the pause then stops the player, its icon
            // turns to play, and the bar stands at 21.
            step.release();
            assertTrue(Harness.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play_btn, 10000));
            assertEquals(21, bar.getProgress());
            play.performClick(); // play on from block 21
            step.release(100);
            // From block 21 the player runs to the end: 4096 + (32000 − 20480) = 15616 bytes, and
            // the bar goes back to 0 when the message ends.
            assertTrue(Harness.waitFor(() -> played().length == 4096 + 32000 - 20480 && bar.getProgress() == 0, 10000));
            ByteArrayOutputStream want = new ByteArrayOutputStream();
            want.write(boxFile(NEW_MSG, 0, 4096));
            want.write(boxFile(NEW_MSG, 20480, 32000));
            assertArrayEquals(want.toByteArray(), played());
            assertTrue(Harness.waitFor(() -> "0 / 2 s.".equals(text(p, R.id.txt_dtmsgpos)), 5000));
        } finally {
            // Releases plenty of permits so a player still waiting on step cannot hang after a
            // failed assertion.
            step.release(1000);
        }
    }

    @Test
    public void e_deleteReloadsTheListWithoutIt() {
        MsgActivity a = openBox("pw1500");
        ListView lv = listed(a, 2);
        // A long press on the first row, the new message, asks to delete it; the positive button
        // confirms.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        listed(a, 1);
        assertEquals("0 new", text(a, R.id.txt_nbnewmsgval));
        // Only the chosen message's file is gone from the box.
        assertFalse(new File(dir, NEW_MSG).exists());
        assertTrue(new File(dir, OLD_MSG).exists());
    }

    @Test
    public void f_paReadsAndAppliesForwardingSettings() throws Exception {
        MsgActivity a = openBox("pw1500");
        a.findViewById(R.id.button_pa).performClick();
        Intent i = Harness.nextStarted(5000);
        assertEquals(PaActivity.class.getName(), i.getComponent().getClassName());
        PaActivity p = Harness.launch(PaActivity.class, i).get();
        // The PA settings load from the box asynchronously; once the phone number shows, they have
        // arrived, with cell forwarding off.
        assertTrue(Harness.waitFor(() -> "0123456789".equals(text(p, R.id.txt_phoneval2)), 15000));
        assertFalse(((CheckBox) p.findViewById(R.id.check_pacell)).isChecked());
        ((Spinner) p.findViewById(R.id.spinner_paenabled)).setSelection(1);
        ((CheckBox) p.findViewById(R.id.check_pacell)).setChecked(true);
        ((EditText) p.findViewById(R.id.txt_pacellnb)).setText("06 11 22 33 44");
        // Apply sends spinner position 1, the checked cell box and the number; the box keeps them
        // in pa.properties in its directory.
        p.findViewById(R.id.button_apapply).performClick();
        String ok = p.getString(R.string.update_sucessful);
        assertTrue(Harness.waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()), 15000));
        Properties kept = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(dir, "pa.properties"))) { kept.load(in); }
        assertEquals("1", kept.getProperty("PaEnabled"));
        assertEquals("1", kept.getProperty("PaCell"));
        assertEquals("06 11 22 33 44", kept.getProperty("PaCellNb"));
        // PaBoss was left alone and stays 0.
        assertEquals("0", kept.getProperty("PaBoss"));
        // A new PaActivity from the same intent reads the settings back from the box, showing they
        // were kept.
        PaActivity again = Harness.launch(PaActivity.class, i).get();
        assertTrue(Harness.waitFor(() -> "06 11 22 33 44".equals(text(again, R.id.txt_pacellnb)), 15000));
        assertTrue(((CheckBox) again.findViewById(R.id.check_pacell)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_paenabled)).getSelectedItemPosition());
    }

    @Test
    public void g_smsButtonGoesBackToMessageMode() {
        MsgActivity a = openBox("pw1500");
        a.findViewById(R.id.button_sms).performClick();
        assertTrue(a.isFinishing());
        Intent i = Harness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The intent back home carries bmode 257, and home must then show the message history with
        // call mode 1.
        assertEquals(257, i.getIntExtra("bmode", 0));
        MainActivity m = Harness.launch(MainActivity.class, i).get();
        assertTrue(Harness.waitFor(() -> m.getHomeTabFragment().getCurrentFragment() instanceof MessageHistoryFragment, 5000));
        assertEquals(1, m.getCallMode());
    }

    /**
     * The large qualifier gives the tablet layout, where MsgActivity holds the player and PA
     * screens as fragments instead of starting activities.
     */
    @Test
    @Config(qualifiers = "large")
    public void z_tabletPlaysInPlaceAndSwapsInPa() throws Exception {
        MsgActivity a = openBox("pw1500");
        // Clicking the second row, the old message, must play its 16000 bytes in the player
        // fragment.
        listed(a, 2).performItemClick(null, 1, 1);
        assertTrue(Harness.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.playmsg_fragment) instanceof PlayMsgFragment, 15000));
        byte[] wave = boxFile(OLD_MSG, 0, 16000);
        assertTrue(Harness.waitFor(() -> played().length >= wave.length, 15000));
        assertArrayEquals(wave, played());
        assertEquals("1503", text(a, R.id.txt_dtmsgfrom));
        a.findViewById(R.id.button_pa).performClick();
        // The PA button must swap a PaFragment into the msg_fragment slot.
        assertTrue(Harness.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.msg_fragment) instanceof PaFragment, 5000));
        Fragment pa = a.getSupportFragmentManager().findFragmentById(R.id.msg_fragment);
        assertTrue(Harness.waitFor(() -> "0123456789".equals(text(pa.getView(), R.id.txt_phoneval2)), 15000));
    }

    @Test
    public void h_longListArrivesWhole() throws Exception {
        for (int i = 0; i < 100; i++) // a busy box: the list reply outgrows one read of the session
            Files.write(new File(dir, "20240106100000_" + (2000 + i) + "_.new.wav").toPath(), new byte[16000]);
        // 102 rows are expected: the 100 added files plus the two messages. Rows 1 to 100 must be
        // the added ones, in order, each with the time and caller taken from its name.
        ListView lv = listed(openBox("pw1500"), 102);
        for (int i = 0; i < 100; i++) {
            MsgEntry e = (MsgEntry) lv.getAdapter().getItem(i + 1);
            assertEquals("2024-01-06 10:00:00 " + (2000 + i), e.getTime() + " " + e.getAlias());
        }
    }

    @Test
    public void i_failedDownloadGivesTheListBack() throws Exception {
        MsgActivity a = openBox("pw1500");
        ListView lv = listed(a, 2);
        box.close(); // the box restarts: the session it gave is gone
        box.join();
        // Same credentials as before, so only the session is lost.
        box = new M5000Box(Harness.PEER_IP, 5500, dir, "1500", "pw1500", "0123456789");
        box.start();
        // The first click meets the restarted box, which no longer knows the session; the second
        // meets no box at all.
        String[] errors = { a.getString(R.string.session_error), a.getString(R.string.server_connection_failed) };
        for (String err : errors) {
            lv.performItemClick(null, 0, 0);
            // The list is disabled while the download runs; after each failure the list and all
            // three buttons must be enabled again.
            assertFalse(lv.isEnabled());
            assertTrue(Harness.waitFor(() -> err.equals(ShadowToast.getTextOfLatestToast()), 15000));
            for (int id : new int[] { R.id.msg_list, R.id.button_sms, R.id.button_msg, R.id.button_pa })
                assertTrue(a.findViewById(id).isEnabled());
            box.close(); // then it is off
            box.join();
        }
    }

    @Test
    public void j_playerPlaysOnceWhenResumedAndLetsTheScreenGo() throws Exception {
        step = new Semaphore(0);
        // A default handler collects exceptions from any thread, the player's included, so a crash
        // after the screen goes is caught; finally restores the previous handler.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            MsgActivity a = openBox("pw1500");
            listed(a, 2).performItemClick(null, 0, 0);
            ActivityController<PlayMsgActivity> p = Harness.launch(PlayMsgActivity.class, Harness.nextStarted(15000));
            SeekBar bar = (SeekBar) p.get().findViewById(R.id.seekbar);
            step.release(3);
            assertTrue(Harness.waitFor(() -> played().length == 4096 && bar.getProgress() == 3, 10000));
            // Pausing and resuming during block 3's write must not restart or duplicate playback.
            p.pause().resume(); // the screen comes back while block 3 is still being written
            step.release(3);
            // Three more permits finish blocks 3 to 5; block 6 is recorded and held: 7 blocks of
            // 1024 bytes make 7168.
            assertTrue(Harness.waitFor(() -> played().length == 7168 && bar.getProgress() == 6, 10000));
            assertArrayEquals(boxFile(NEW_MSG, 0, 7168), played()); // block 3 once, then on from block 4
            p.pause().stop().destroy(); // the user leaves while block 6 is being written
            // Once released, the player must stop rather than write block 7. Its Playwave thread
            // must end, no exception may reach the handler, and played stays at 7168 bytes.
            step.release(1000);
            assertTrue(Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("$Playwave")), 10000));
            assertEquals("[]", crashes.toString());
            assertArrayEquals(boxFile(NEW_MSG, 0, 7168), played());
        } finally {
            step.release(1000);
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void k_passwordWithSpecialCharactersOpensTheBox() throws Exception {
        box.close();
        box.join();
        // The box restarts with a password holding an ampersand and a space; the app must pass it
        // through intact, both to open the list and to read the PA settings.
        box = new M5000Box(Harness.PEER_IP, 5500, dir, "1500", "p&w 1500", "0123456789");
        box.start();
        MsgActivity a = openBox("p&w 1500");
        listed(a, 2);
        a.findViewById(R.id.button_pa).performClick();
        PaActivity p = Harness.launch(PaActivity.class, Harness.nextStarted(5000)).get();
        assertTrue(Harness.waitFor(() -> "0123456789".equals(text(p, R.id.txt_phoneval2)), 15000));
    }
}
