/*
 * Tests the personal contacts tab, its number chooser, message-mode recipients and caller naming
 * in history, using a small contacts provider that setup registers under the contacts authority
 * before each test. Each test starts the app on its own account and SIP port and waits for
 * registration status 2. It then taps through the contacts, dialpad or history tabs. Peers from
 * FarEnd are kept in the peer field, so stopPeer can destroy them after the test. The last test
 * revokes READ_CONTACTS after the grant made in setup.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    /** The host's contacts provider, reduced to the queries the app makes: two contacts with numbers. */
    public static class Provider extends ContentProvider {
        /**
         * PEOPLE rows are {id, name}; PHONES rows are {contact id, number, type}. Alice has 1305
         * and 1306, and Bob has 1307.
         */
        static final Object[][] PEOPLE = { { 1L, "Alice Martin" }, { 2L, "Bob Durand" } };
        static final Object[][] PHONES = { { 1L, "1305", Phone.TYPE_MOBILE }, { 1L, "1306", Phone.TYPE_WORK }, { 2L, "1307", Phone.TYPE_HOME } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> seg = uri.getPathSegments();
            // Phone rows are picked by the selection's last token. For example, "contact_id = 1"
            // matches only the two rows of Alice.
            if (seg.get(0).equals("data")) { // Phone.CONTENT_URI, "contact_id = N"
                MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE });
                for (Object[] p : PHONES)
                    if (selection.endsWith(" " + p[0])) c.addRow(p);
                return c;
            }
            // A bare "contacts" path has one segment, so the key is "", which every name contains,
            // and both people are returned.
            String key = seg.size() > 1 ? seg.get(seg.size() - 1).toLowerCase() : ""; // contacts[/filter/X], phone_lookup/X
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] p : PEOPLE) {
                boolean match = ((String) p[1]).toLowerCase().contains(key);
                // For phone_lookup, the name match is replaced by an exact number match. For
                // example, "phone_lookup/1305" returns Alice only.
                if (seg.get(0).equals("phone_lookup")) {
                    match = false;
                    for (Object[] n : PHONES) match |= n[0].equals(p[0]) && n[1].equals(key);
                }
                if (!match) continue;
                // Only _ID and DISPLAY_NAME get values; every other requested column is null.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = projection[i].equals(ContactsContract.Contacts._ID) ? p[0]
                            : projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? p[1] : null;
                c.addRow(row);
            }
            return c;
        }

        /**
         * Only queries are answered; the write operations change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Process peer;

    @Before
    public void contactsProvider() {
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        // The permission is granted in every setup; the last test revokes it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopPeer() {
        // Destroys the peer even when the test failed, so its port is free for the next test.
        if (peer != null) peer.destroy();
    }

    static MainActivity start(String user, int sipPort) {
        Harness.profile(user, 1, 0, sipPort);
        MainActivity main = Harness.startApp().get();
        // Waits up to 20 s for registration status 2 before any test steps.
        assertTrue(Harness.waitStatus(2, 20000));
        return main;
    }

    /** Taps row `pos` of the personal contacts list and returns the number chooser it opens. */
    static AlertDialog choose(MainActivity main, int pos) {
        ListView list = main.findViewById(R.id.pcontacts_list);
        // Builds the row's view from the adapter and clicks it; the chooser is then the most
        // recent AlertDialog.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void a_searchChooseANumberAndCallIt() throws Exception {
        peer = FarEnd.busyCallee("1306");
        MainActivity main = start("1300", 39300);
        main.findViewById(R.id.button_contactsTab).performClick();
        assertTrue(Harness.waitFor(() -> main.<ListView>findViewById(R.id.pcontacts_list).getCount() == 2, 20000));

        main.<EditText>findViewById(R.id.pcontacts_search).setText("ali");
        ListView list = main.findViewById(R.id.pcontacts_list);
        // "ali" matches only "Alice Martin", because the provider lowercases both the filter and
        // the name.
        assertTrue(Harness.waitFor(() -> list.getCount() == 1, 20000));
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.pcontacts_item_name);
        assertEquals("Alice Martin", name.getText().toString());

        AlertDialog chooser = choose(main, 0);
        // Alice has two numbers, so the chooser lists two items. Item 1 is 1306, as the INVITE
        // check confirms.
        assertEquals(2, shadowOf(chooser).getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertNotNull(FarEnd.started(CallActivity.class, 20000));
        assertTrue(FarEnd.done(peer, "c5_busy.xml").contains("INVITE sip:1306@"));
    }

    @Test
    public void b_inMessageModeTheNumberBecomesARecipient() {
        MainActivity main = start("1301", 39310);
        main.findViewById(R.id.button_dialpadTab).performClick(); // phone -> message mode
        main.findViewById(R.id.button_contactsTab).performClick();
        assertTrue(Harness.waitFor(() -> main.<ListView>findViewById(R.id.pcontacts_list).getCount() == 2, 20000));
        // Row 1 is Bob, and his only number, 1307, must become the single recipient.
        shadowOf(choose(main, 1)).clickOnItem(0);
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.list_msgDest) != null, 10000));
        ListView dests = main.findViewById(R.id.list_msgDest);
        assertEquals(1, dests.getCount());
        assertEquals("1307", dests.getAdapter().getItem(0));
    }

    @Test
    public void c_callerIsNamedFromTheContacts() throws Exception {
        MainActivity main = start("1302", 39320);
        // The peer calls 1302 from 1305 and cancels. The provider's phone_lookup maps 1305 to
        // Alice Martin.
        peer = FarEnd.call("c5_call_cancel.xml", "1305", "1302", 5330);
        FarEnd.done(peer, "c5_call_cancel.xml");
        assertTrue(FarEnd.removed("Alice Martin"));
        main.findViewById(R.id.button_historyTab).performClick();
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.history_list) != null, 10000));
        ListView list = main.findViewById(R.id.history_list);
        assertEquals(1, list.getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.hist_item_name);
        // The history row shows the contact name and the number, separated by a newline.
        assertEquals("Alice Martin\n1305", name.getText().toString());
    }

    @Test
    public void d_withoutThePermissionASearchQueriesNoContacts() {
        MainActivity main = start("1303", 39330);
        // The permission is revoked after the app has started but before the contacts tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        main.findViewById(R.id.button_contactsTab).performClick();
        assertTrue(Harness.waitFor(() -> main.findViewById(R.id.pcontacts_search) != null, 10000));
        main.<EditText>findViewById(R.id.pcontacts_search).setText("ali");
        // Runs pending main-looper work, so a loader that a search started would exist by now.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(main.getHomeTabFragment().getCurrentFragment().getLoaderManager().getLoader(0));
        assertEquals(0, main.<ListView>findViewById(R.id.pcontacts_list).getCount());
    }
}
