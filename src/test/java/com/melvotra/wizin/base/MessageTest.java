/*
 * Robolectric tests of the app's text messages against the local kamailio and sipp peers, covering
 * sending to several destinations, receiving with LED and sound, working with the history list,
 * refusing bad input, and texts that arrive while the call screen or the background has focus.
 * Tests run in name order and share static state: `players` gathers every MediaPlayer shadow
 * created since the last `start()`, `home` holds the main activity's controller, and `history()`
 * reads the preferences where MessageHistory keeps its entries. Each test calls `start()` first,
 * so sound checks see only that test's players. What a sipp peer received is checked by reading
 * its scenario log from /tmp.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.misc.MessageHistory;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.MessageHistoryFragment;
import com.melvotra.wizin.base.ui.call.CallActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {

    /** Runs a sipp peer to its end (or kills it after 30 s) and returns its exit code. */
    static int peer(Process p) throws Exception {
        // Callers assert the result against 0, so a timeout makes them fail.
        try {
            // `waitFor` returns false when the process is still running after 30 s, and then -1 is
            // returned instead of an exit code.
            return p.waitFor(30, TimeUnit.SECONDS) ? p.exitValue() : -1;
        } finally {
            // The peer is killed even after a normal exit or a timeout, so a hung peer does not
            // keep running into later steps or tests.
            p.destroy();
        }
    }

    /** Registers user on kamailio with its contact at the given sipp UAS port. */
    static void registerPeer(String user, int port) throws Exception {
        // Registration goes through a separate sipp run on local port 5200, with the password
        // built as "pw" plus the user, e.g. "pw1201". In a_ both 1201 and 1202 register with port
        // 5201, so a single UAS run receives the messages for both.
        assertEquals(0, peer(Harness.sipp("msg_register.xml", 5200, "-s", user, "-au", user, "-ap", "pw" + user,
                "-key", "cport", "" + port, Harness.PEER_IP + ":5060")));
    }

    /**
     * The create listener set in `start()` fills this list, and `start()` clears it again, so each
     * index is a player created during the current test.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** True once a sound started after the first n players (the notification ringtone plays through a MediaPlayer). */
    static boolean soundPlayedAfter(int n) {
        // `skip(n)` ignores the first n players. e_ passes the count taken after the incoming-call
        // screen opened, so only a player started later counts as the message sound.
        return players.stream().skip(n).anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    static ActivityController<MainActivity> home;

    static MainActivity start() {
        players.clear();
        // Every data source the app sets gets a 60000 ms media info, so the shadow player can
        // prepare and start any notification sound.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // Profile for user 1200. A nonzero ring stream volume is set below before the app starts.
        Harness.profile("1200", 1, 0, 39200);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The controller is kept in `home` so that e_ and f_ can pause it and deliver intents to
        // it.
        home = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 10000));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return home.get();
    }

    static SharedPreferences history() {
        // The tests read MessageHistory's stored keys directly from here, e.g. "historySize",
        // "history_text_0", "history_alias_0" and "history_msgid_0".
        return RuntimeEnvironment.getApplication().getSharedPreferences(MessageHistory.PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
    }

    /**
     * Each destination is typed and then added with its button, before the text is set. With no
     * destinations only the text is written, as in c_'s reply, where the open conversation
     * supplies the recipient.
     */
    static void compose(MainActivity main, String text, String... dests) {
        for (String d : dests) {
            ((EditText) main.findViewById(R.id.editText_msgDest)).setText(d);
            main.findViewById(R.id.button_msgAddDest).performClick();
        }
        ((EditText) main.findViewById(R.id.editText_msgWrite)).setText(text);
    }

    @Test
    public void a_sendsTheTextToSeveralDestinationsThroughTheChallengeAndMarksItAcknowledged() throws Exception {
        registerPeer("1201", 5201);
        registerPeer("1202", 5201);
        MainActivity main = start();
        // "-m 2" lets the UAS end after two messages, one for each destination. It starts only
        // after the app is up.
        Process uas = Harness.sipp("msg_uas.xml", 5201, "-m", "2");
        // The message editor appears after the dialpad tab is selected, so the test waits for
        // `editText_msgWrite` before composing.
        main.findViewById(R.id.button_dialpadTab).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.editText_msgWrite) != null, 5000);
        compose(main, "hello peers", "1201", "1202");
        assertTrue(main.findViewById(R.id.button_call).isEnabled());
        main.findViewById(R.id.button_call).performClick();
        assertEquals(0, peer(uas));
        String got = new String(Files.readAllBytes(Paths.get("/tmp/sipp-msg_uas.xml.log")));
        // A request line for each destination must be present. "CSeq: 2 MESSAGE" shows a MESSAGE
        // was sent again with a new CSeq, which is the answer to the challenge named in the test.
        assertTrue(got, got.contains("MESSAGE sip:1201@") && got.contains("MESSAGE sip:1202@") && got.contains("CSeq: 2 MESSAGE"));
        // Each "MESSAGE sip:" request must pair with one body starting with "hello peers" after
        // the header gap. For example, 3 requests and 3 bodies split into 4 pieces each. The -1
        // limit keeps trailing empty pieces, so a match at the end of the log still counts.
        assertEquals(got.split("MESSAGE sip:", -1).length, got.split("\r\n\r\nhello peers", -1).length);
        // The first stored entry's msgid value turns into "Ack" once the sends are acknowledged.
        assertTrue(Harness.waitFor(() -> "Ack".equals(history().getString("history_msgid_0", null)), 5000));
        // After sending, the conversation view is titled with the first destination and lists a
        // single row.
        assertEquals("1201", ((TextView) main.findViewById(R.id.hist_title)).getText().toString());
        ListView list = main.findViewById(R.id.history_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    static int led(MainActivity main) {
        // Index 3 of `getCompoundDrawables` is the bottom drawable. The function returns the
        // resource id it was inflated from, or 0 when there is none.
        android.graphics.drawable.Drawable d = ((Button) main.findViewById(R.id.btnMwi)).getCompoundDrawables()[3];
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void b_receivedTextIsStoredShownInItsConversationWithLedAndSound() throws Exception {
        MainActivity main = start();
        // The uac scenario sends "first" to 1200. The assertions below expect the sender alias
        // 1201 and the stored text "first 1".
        assertEquals(0, peer(Harness.sipp("msg_uac.xml", 5202, "-s", "1200", "-key", "text", "first", Harness.PEER_IP + ":5060")));
        assertTrue(Harness.waitFor(() -> history().getInt("historySize", 0) > 0, 5000));
        assertEquals("1201", history().getString("history_alias_0", null));
        assertEquals("first 1", history().getString("history_text_0", null).trim());
        assertTrue(MessageHistory.getNbNewMessage() > 0);
        // The LED shows as the `ledr_on` resource in the bottom drawable of the MWI button.
        assertTrue(Harness.waitFor(() -> led(main) == R.drawable.ledr_on, 5000));
        assertTrue(Harness.waitFor(() -> soundPlayedAfter(0), 5000));
        // Switching to the dialpad tab and back to the history tab makes the history list get
        // shown again with the stored entry.
        main.findViewById(R.id.button_dialpadTab).performClick();
        main.findViewById(R.id.button_historyTab).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 5000);
        ListView list = main.findViewById(R.id.history_list);
        shadowOf(list).performItemClick(0);
        assertEquals("1201", ((TextView) main.findViewById(R.id.hist_title)).getText().toString());
        assertEquals(0, MessageHistory.getNbNewMessage());
        assertEquals(0, peer(Harness.sipp("msg_uac.xml", 5202, "-s", "1200", "-key", "text", "second", Harness.PEER_IP + ":5060")));
        // With the conversation still open, the second text must show as its last row without
        // reopening.
        assertTrue(Harness.waitFor(() -> row(list, list.getAdapter().getCount() - 1).getText().trim().equals("second 1"), 5000));
    }

    static MessageEntry row(ListView list, int row) {
        // The adapter's items are MessageEntry objects, so each row's alias and text can be read.
        return (MessageEntry) list.getAdapter().getItem(row);
    }

    static MenuItem menu(int item, int pos) {
        // Gives back a menu item with the given id whose menu info points at adapter position
        // `pos`, with id `pos` and no target view, as a long press on that row would produce. In
        // c_, item 0 copies, item 1 erases and item 2 clears a conversation, each as the following
        // assertions show.
        return new RoboMenuItem(item) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, pos, pos); }
        };
    }

    static void confirm() {
        // Clicks the positive button of the latest dialog, then runs the main looper, so work the
        // click posted is done before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void c_historyListsOpensCopiesErasesClearsAndReplies() throws Exception {
        registerPeer("1201", 5201);
        MainActivity main = start();
        // Two texts "note" arrive. The list later shows two rows, and after 1201's conversation is
        // cleared one row with alias 1202 remains.
        assertEquals(0, peer(Harness.sipp("msg_uac.xml", 5202, "-s", "1200", "-m", "2", "-key", "text", "note", Harness.PEER_IP + ":5060")));
        assertTrue(Harness.waitFor(() -> history().getInt("historySize", 0) >= 2, 5000));
        main.findViewById(R.id.button_dialpadTab).performClick();
        main.findViewById(R.id.button_historyTab).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 5000);
        ListView list = main.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        // The order of the two rows is not fixed here, so whichever row has alias 1201 gets
        // clicked.
        shadowOf(list).performItemClick(row(list, 0).getAlias().equals("1201") ? 0 : 1);
        assertEquals("1201", ((TextView) main.findViewById(R.id.hist_title)).getText().toString());
        main.findViewById(R.id.button_writemsg).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.editText_msgWrite) != null, 5000);
        // The UAS listens on the port 1201 registered with, so the reply reaches it.
        Process uas = Harness.sipp("msg_uas.xml", 5201);
        compose(main, "my reply");
        main.findViewById(R.id.button_call).performClick();
        assertEquals(0, peer(uas));
        assertTrue(new String(Files.readAllBytes(Paths.get("/tmp/sipp-msg_uas.xml.log"))).contains("\r\n\r\nmy reply"));
        Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 5000);
        ListView conv = main.findViewById(R.id.history_list);
        int n = conv.getAdapter().getCount();
        // After sending, the conversation is shown again with the reply as its last row.
        assertEquals("my reply", row(conv, n - 1).getText());
        MessageHistoryFragment frag = (MessageHistoryFragment) main.getHomeTabFragment().getCurrentFragment();
        // Copy on row 0, the received note, puts "note 1" on the clipboard.
        frag.onContextItemSelected(menu(0, 0));
        ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("note 1", cb.getPrimaryClip().getItemAt(0).getText().toString().trim());
        // Erase on the last row, the reply, takes one row away after confirmation, and also
        // removes the entry from MessageHistory.
        frag.onContextItemSelected(menu(1, n - 1));
        confirm();
        assertEquals(n - 1, conv.getAdapter().getCount());
        assertFalse(MessageHistory.getEntries().stream().anyMatch(e -> e.getText().equals("my reply")));
        // Clearing the open conversation leaves no conversation reference, and the same ListView
        // then lists the remaining conversation, 1202's.
        frag.onContextItemSelected(menu(2, 0));
        confirm();
        assertNull(frag.getConversationRefMsg());
        assertEquals(1, conv.getAdapter().getCount());
        assertEquals("1202", row(conv, 0).getAlias());
        frag.onContextItemSelected(menu(2, 0));
        confirm();
        assertEquals(0, conv.getAdapter().getCount());
        // The default -1 makes the assertion fail if the size key is missing rather than 0.
        assertEquals(0, history().getInt("historySize", -1));
    }

    @Test
    public void d_emptyTextOrNoDestinationIsRefused() {
        MainActivity main = start();
        main.findViewById(R.id.button_dialpadTab).performClick();
        Harness.waitFor(() -> main.findViewById(R.id.editText_msgWrite) != null, 5000);
        // A destination with empty text must be refused with the "message is empty" toast.
        compose(main, "", "1201");
        main.findViewById(R.id.button_call).performClick();
        assertEquals(main.getString(R.string.message_is_empty), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.button_msgClear).performClick();
        // A blank destination is not added to the list, so the send is refused for having no
        // recipient.
        compose(main, "text", " ");
        assertEquals(0, ((ListView) main.findViewById(R.id.list_msgDest)).getAdapter().getCount());
        main.findViewById(R.id.button_call).performClick();
        assertEquals(main.getString(R.string.no_recipient), ShadowToast.getTextOfLatestToast());
        // Neither refused send stores anything.
        assertEquals(0, history().getInt("historySize", 0));
    }

    @Test
    public void e_textArrivingWhileTheCallScreenIsInFrontIsStoredWithSound() throws Exception {
        start();
        // An incoming call from sipp with media port 5230. Its `Process` is checked at the end,
        // after the reject.
        Process caller = Harness.sipp("msg_invite.xml", 5203, "-s", "1200", "-mp", "5230", Harness.PEER_IP + ":5060");
        Intent i = Harness.nextStarted(10000);
        assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
        // Pausing home leaves the call screen as the activity in front.
        home.pause();
        CallActivity call = Harness.launch(CallActivity.class, i).get();
        // Players created up to here, the ringtone among them, are excluded from the sound check.
        int ringing = players.size();
        assertEquals(0, peer(Harness.sipp("msg_uac.xml", 5202, "-s", "1200", "-key", "text", "during call", Harness.PEER_IP + ":5060")));
        assertTrue(Harness.waitFor(() -> history().getInt("historySize", 0) > 0, 5000));
        assertEquals("during call 1", history().getString("history_text_0", "").trim());
        assertTrue(Harness.waitFor(() -> soundPlayedAfter(ringing), 5000));
        // Rejecting the call lets the caller scenario end, which must exit with 0.
        call.findViewById(R.id.call_reject).performClick();
        assertEquals(0, peer(caller));
    }

    @Test
    public void f_textArrivingWhileTheAppIsInTheBackgroundIsStoredWhenItComesBack() throws Exception {
        start();
        // With home paused, the app is in the background when the text arrives.
        home.pause();
        assertEquals(0, peer(Harness.sipp("msg_uac.xml", 5202, "-s", "1200", "-key", "text", "meanwhile", Harness.PEER_IP + ":5060")));
        // The incoming text starts MainActivity. The intent is handed to the paused controller as
        // a new intent, then the activity resumes.
        Intent back = Harness.nextStarted(5000);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        home.newIntent(back).resume();
        assertTrue(Harness.waitFor(() -> history().getInt("historySize", 0) > 0, 5000));
        assertEquals("meanwhile 1", history().getString("history_text_0", "").trim());
    }
}
