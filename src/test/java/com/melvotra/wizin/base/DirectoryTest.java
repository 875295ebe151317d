/*
 * Exercises the web directory tab against a DirectoryServer on PEER_IP:5300 that serves a
 * phonebook file behind the password "dirpw": paging four names at a time, searching, calling an
 * entry, and the no-response state while the server is down. start() enters the URL and password
 * on the advanced settings screen, goes back home so the profile is applied again, and opens the
 * directory list, while names() reads the shown rows back as one comma-joined string. The tests
 * run in name order, and stopPeers shuts down whatever each test started.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;
import com.melvotra.wizin.base.ui.config.ConfigAdvancedActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;

import directory.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectoryTest {
    /**
     * PAGE1 is the first page of four names, shown both on opening and after paging back.
     */
    static final String URL = "http://" + Harness.PEER_IP + ":5300", PAGE1 = "Alice Martin,Bruno Marchand,Carla Dupont,David Leroy";

    private DirectoryServer server;
    private Process peer;

    @After
    public void stopPeers() {
        // Either field is still null if a test failed before creating it, hence the checks;
        // stopping the server frees port 5300 for the next test.
        if (server != null) server.stop();
        if (peer != null) peer.destroy();
    }

    static DirectoryServer directory() throws Exception {
        // A new server is bound on each call, which is how b_ brings the directory back after
        // stopping it.
        return new DirectoryServer(new InetSocketAddress(Harness.PEER_IP, 5300), "stubs/directory/phonebook.txt", "dirpw");
    }

    /** Starts the app, enters the directory in the advanced settings as a user would, comes back and opens the directory. */
    static MainActivity start(String user, int sipPort) {
        // Mode 1 is automatic registration, so the app registers without a button press.
        Harness.profile(user, 1, 0, sipPort);
        ActivityController<MainActivity> main = Harness.startApp();
        assertTrue(Harness.waitStatus(2, 20000));
        ActivityController<ConfigAdvancedActivity> adv = Harness.launch(ConfigAdvancedActivity.class, new Intent());
        adv.get().<EditText>findViewById(R.id.editText_directoryURL).setText(URL);
        adv.get().<EditText>findViewById(R.id.editText_directoryPwd).setText("dirpw");
        // Pausing and stopping the settings screen is what stores the typed URL and password.
        adv.pause().stop();
        main.pause().stop().restart().resume(); // back home: the profile is applied again
        // Waits up to 3 s for the re-registration to begin; the result is not asserted, because
        // the next line only needs status 2 again.
        Harness.waitFor(() -> SipStackWrapper.getInstance().getStatus() != 2, 3000);
        assertTrue(Harness.waitStatus(2, 20000));
        MainActivity m = main.get();
        m.findViewById(R.id.button_contactsTab).performClick();
        // The contacts tab fills in asynchronously, so each view is awaited before it is clicked.
        assertTrue(Harness.waitFor(() -> m.findViewById(R.id.button_wcontacts_p) != null, 10000));
        m.findViewById(R.id.button_wcontacts_p).performClick();
        assertTrue(Harness.waitFor(() -> m.findViewById(R.id.wcontacts_list) != null, 10000));
        return m;
    }

    /** The names the directory list shows. */
    static String names(MainActivity main) {
        ListView list = main.findViewById(R.id.wcontacts_list);
        StringBuilder s = new StringBuilder();
        // Each row is built through the adapter with a null convertView, so rows that were never
        // laid out are read as well; for example, four rows give "Alice Martin,Bruno
        // Marchand,Carla Dupont,David Leroy".
        for (int i = 0; i < list.getCount(); i++)
            s.append(i > 0 ? "," : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.wcontacts_item_name)).getText());
        return s.toString();
    }

    @Test
    public void a_searchPagesAndCallAnEntry() throws Exception {
        server = directory();
        // The busy callee for 1306 listens on 5310 + 4 * (1306 - 1305) = 5314, following
        // FarEnd.port.
        peer = FarEnd.busyCallee("1306");
        MainActivity main = start("1303", 39330);
        View prev = main.findViewById(R.id.wcontacts_nav_prev), next = main.findViewById(R.id.wcontacts_nav_next);
        // The assertion message is the list as it stood when the wait timed out.
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals(PAGE1), 20000));
        assertTrue(next.isEnabled());
        // Previous is disabled on the first page, and next is enabled while more entries follow.
        assertFalse(prev.isEnabled());

        next.performClick();
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals("Emma Girard,Farid Benali,Gilles Omar,Hugo Lambert"), 20000));
        assertTrue(prev.isEnabled());
        prev.performClick();
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals(PAGE1), 20000));

        main.<EditText>findViewById(R.id.wcontacts_search).setText("hél"); // its UTF-8 bytes go into the query as they are
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals("Hélène Roux"), 20000));
        main.<EditText>findViewById(R.id.wcontacts_search).setText("mar");
        // "mar" matches anywhere in a name and regardless of case, as the expected Martin,
        // Marchand and Omar show.
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals("Alice Martin,Bruno Marchand,Gilles Omar"), 20000));
        // While a search is active the paging bar is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.wcontacts_nav_layout).getVisibility());

        ListView list = main.findViewById(R.id.wcontacts_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping an entry opens a chooser with two items; item 1 places the call.
        assertEquals(2, shadowOf(chooser).getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertNotNull(FarEnd.started(CallActivity.class, 20000));
        // done waits for the sipp callee to exit cleanly and returns its message log, which must
        // hold the INVITE to 1306.
        assertTrue(FarEnd.done(peer, "c5_busy.xml").contains("INVITE sip:1306@"));
    }

    @Test
    public void b_reloadShowsNoResponseWhileTheDirectoryDoesNotAnswer() throws Exception {
        server = directory();
        MainActivity main = start("1304", 39340);
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals(PAGE1), 20000));

        // With the server stopped, a reload must leave the list empty and show the noResponse text
        // in its empty view.
        server.stop();
        main.findViewById(R.id.wcontacts_nav_reload).performClick();
        TextView empty = main.findViewById(R.id.wcontacts_list_empty_text);
        assertTrue(Harness.waitFor(() -> empty.getText().toString().equals(main.getString(R.string.noResponse)), 20000));
        assertEquals(0, main.<ListView>findViewById(R.id.wcontacts_list).getCount());

        // A fresh server on the same port, followed by another reload, brings the first page back.
        server = directory();
        main.findViewById(R.id.wcontacts_nav_reload).performClick();
        assertTrue(names(main), Harness.waitFor(() -> names(main).equals(PAGE1), 20000));
    }
}
