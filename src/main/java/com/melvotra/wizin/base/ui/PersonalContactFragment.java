/*
 * Lists the device contacts that have a phone number, filtered by the search field, and turns a
 * picked number into a message destination or a SIP call. onCreateView must run first: it sets up
 * the list, the search and button listeners, and `_sipstack`. onActivityCreated then builds the
 * adapter and starts loader 0, but only when contacts permission is granted. Each text change
 * stores `_curFilter` and restarts the loader, whose onCreateLoader reads it. A row tap builds a
 * Contact from the row and its phone rows, shows its numbers in a dialog, and passes the chosen
 * one to callNumber.
 */
package com.melvotra.wizin.base.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.call.CallActivity;

public class PersonalContactFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "PersonalContactFragment";

    /**
     * Set in onCreateView and used later by onActivityCreated, so the view must exist before the
     * adapter is attached.
     */
    private ListView _listview = null;
    // This is the Adapter being used to display the list's data.
    private SimpleCursorAdapter _adap = null;

    /**
     * The view binder and onListItemClick read `_ID`, `DISPLAY_NAME` and `PHOTO_ID` from the
     * loaded cursor by name, so all three columns must stay in this projection.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * Current search text, or null when the field is empty; onCreateLoader uses it to choose
     * between the filter URI and the plain contacts URI.
     */
    private String _curFilter;

    // Sip Stack
    private SipStackWrapper _sipstack = null;

    /**
     * `_sipstack` is fetched here once and used by callNumber for every later call or transfer.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.pcontacts_layout, container, false);

        _listview = view.findViewById(R.id.pcontacts_list);

        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the position is forwarded; onListItemClick reads the row's cursor from the
                // list itself.
                onListItemClick((ListView) parent, position);
            }
        });

        // Filter func
        EditText edittext = view.findViewById(R.id.pcontacts_search);

        edittext.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Empty text becomes null rather than "", so onCreateLoader falls back to the
                // unfiltered URI instead of filtering on an empty segment.
                _curFilter = !TextUtils.isEmpty(s) ? s.toString() : null;
                // Without the contacts permission no adapter exists and no loader may run.
                if (_adap == null) return;
                // Restarting loader 0 makes the LoaderManager call onCreateLoader again with the
                // new `_curFilter`; typing "an" reloads from CONTENT_FILTER_URI with "an"
                // appended.
                getLoaderManager().restartLoader(0, null, PersonalContactFragment.this);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        ImageButton btn = view.findViewById(R.id.button_wcontacts_p);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A click can arrive after the fragment has left its activity, in which case there
                // is nothing to cast to MainActivity.
                if (getActivity() == null) return;

                ((MainActivity) getActivity()).getHomeTabFragment().gotoWContactsView();
            }
        });

        // Sip
        _sipstack = SipStackWrapper.getInstance();

        return view;
    }

    /**
     * Below Android M the permission is granted at install, so only M and later need the runtime
     * check.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(AppContext.get(), R.string.you_have_no_permission_for_extStorage, Toast.LENGTH_LONG).show();
                // Returning here leaves `_adap` null and starts no loader; the text watcher tests
                // `_adap` for exactly this case.
                return;
            }
        }

        final FragmentActivity a = getActivity();
        if (a == null) return;

// Create an empty adapter we will use to display the loaded data.
        _adap = new SimpleCursorAdapter(a, R.layout.pcontacts_item, null,
                new String[]{Contacts.PHOTO_ID, Contacts.DISPLAY_NAME},
                new int[]{R.id.pcontacts_item_photo, R.id.pcontacts_item_name}, 0);

        // Contact photo, or a default icon when none is found
        _adap.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                // Only the photo view is bound here; returning false for the name view lets the
                // adapter set its text the default way.
                if (aView.getId() == R.id.pcontacts_item_photo) {
                    final long contactId = aCursor.getLong(aCursor.getColumnIndex(Contacts._ID));

                    final int colPhotoId = aCursor.getColumnIndex(Contacts.PHOTO_ID);
                    Bitmap b = null;
                    // A null PHOTO_ID means the contact has no photo, so `b` stays null and the
                    // default icon is shown.
                    if (!aCursor.isNull(colPhotoId)) {
                        final long photoId = aCursor.getLong(aCursor.getColumnIndex(Contacts.PHOTO_ID));
                        b = Contact.findPhoto(contactId, photoId);
                    }

                    if (b != null) {
                        ((ImageView) aView).setImageBitmap(b);
                    } else {
                        ((ImageView) aView).setImageResource(R.drawable.unknown_ico);
                    }

                    // True tells the adapter this view is fully bound and it must not apply its
                    // own binding.
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Our adapter joins the data to the list display.
        _listview.setAdapter(_adap);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        // Runs the lifecycle step under the same lock that callNumber holds, so resuming cannot
        // interleave with call setup code that holds it.
        synchronized (SipStackWrapper.DATA_LOCK) {
            super.onResume();
            Log.v(TAG, "onResume");
        }
    }


    /**
     * The order of the checks below decides the outcome. Message mode comes first, then an empty
     * number, a pending BXfer call, an outgoing ringing call and an incoming ringing call, and
     * only then a new call.
     */
    public void callNumber(String number, Contact contact) {

        final FragmentActivity a = getActivity();
        if (a == null) return;

        // Check selected view
        MainActivity ma = ((MainActivity) a);
        // In message mode the number is queued as a message destination and no SIP code is
        // touched.
        if (ma.getCallMode() == MainActivity.CM_MESSAGE) {
            ma.getNewMessageOut().addDest(number);
            ma.getHomeTabFragment().gotoMessageView();
            return;
        }

        // Calling
        synchronized (SipStackWrapper.DATA_LOCK) {
            if (number.length() == 0) {
                Toast.makeText(a, R.string.cant_call_anonymous, Toast.LENGTH_SHORT).show();
                return;
            }

            // When a BXfer call exists, the picked number becomes the target of doBXfer and the
            // call screen opens. This check comes before the ringing checks, so it wins over them.
            if(_sipstack.getLineManager().getBXferCall() != null){
                _sipstack.unsetListener((MainActivity) a);
                _sipstack.doBXfer(number);
                Intent intent = new Intent(a, CallActivity.class);
                startActivity(intent);
                return;
            }

            if (_sipstack.getLineManager().getOutgoingCall() != null) {
                Toast.makeText(a, R.string.you_already_have_an_outgoing_ringing_call, Toast.LENGTH_SHORT).show();
                return;
            }

            if (_sipstack.getLineManager().getIncomingCall() != null) {
                Toast.makeText(a, R.string.you_already_have_an_incoming_ringing_call, Toast.LENGTH_SHORT).show();
                return;
            }

            // Make the call

            if (_sipstack.makeCall(number, contact) != null) {
                // The main activity stops listening to the stack before CallActivity takes over
                // the call screen.
                _sipstack.unsetListener((MainActivity) a);
                Intent intent = new Intent(a, CallActivity.class);
                startActivity(intent);
            } else {
                // Status is compared by order: any value up to REGISTERING means the stack cannot
                // place calls yet; a failed call in a later state is reported as a stack error.
                if (_sipstack.getStatus() <= SipStackWrapper.REGISTERING) {
                    Toast.makeText(a, R.string.cant_call_in_this_state, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(a, R.string.sip_stack_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds a Contact from the clicked row, then adds each of its phone numbers from the Phone
     * table before showing the number picker.
     */
    public void onListItemClick(ListView l, int position) {
        final FragmentActivity a = getActivity();
        if (a == null) return;

        // Get selected contact
        Cursor cursor = (Cursor) l.getItemAtPosition(position);

        final long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));

        final int colPhotoId = cursor.getColumnIndex(Contacts.PHOTO_ID);
        // -1 marks a contact without a photo, since a null PHOTO_ID column cannot be read as a
        // long.
        long pid = -1;
        if (!cursor.isNull(colPhotoId)) {
            pid = cursor.getLong(colPhotoId);
        }

        String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

        // New Contact
        final Contact contact = new Contact();

        // Set details
        contact.setName(name);
        contact.setContactId(contactId);
        contact.setPhotoId(pid);

        // Query and loop for every phone number of the contact
        Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);

        // If the query returns null, the contact keeps no numbers and the dialog has none to
        // offer.
        if (phones != null) {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                // Only TYPE_MOBILE and TYPE_WORK_MOBILE set the mobile flag; every other type is
                // added as non-mobile.
                int phoneType = phones.getInt(phones.getColumnIndex(Phone.TYPE));
                // Add a number and set as mobile if phone type is mobile
                contact.addNumber(phoneNumber, phoneType == Phone.TYPE_WORK_MOBILE || phoneType == Phone.TYPE_MOBILE);
            }
            // Closed once all rows are copied into the Contact, which keeps no reference to the
            // cursor.
            phones.close();
        }

        // The dialog's row index is passed to `contact.getNumber`, so ContactNumberListAdapter
        // must list the numbers in the order `addNumber` received them.
        new AlertDialog.Builder(l.getContext())
                .setTitle(contact.name())
                .setAdapter(new ContactNumberListAdapter(a, contact), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final Contact.PhoneNumber number = contact.getNumber(which);
                        callNumber(number.number, contact);
                    }
                })
                .show();

    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {


        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.
        // First, pick the base URI to use depending on whether we are
        // currently filtering.
        Uri baseUri;
        // `Uri.encode` escapes the filter so characters such as "/" or spaces stay inside one path
        // segment.
        if (_curFilter != null) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(_curFilter));
        } else {
            baseUri = Contacts.CONTENT_URI;
        }


        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + Contacts.DISPLAY_NAME + " != '' ))";

        // Only contacts with a non-null, non-empty name and at least one phone number are loaded,
        // sorted by name with locale-aware ordering.
        return new CursorLoader(getActivity(), baseUri, CONTACTS_SUMMARY_PROJECTION, select, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {


        // swapCursor does not close the previous cursor; the loader still owns it and closes it
        // itself.
        _adap.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        _adap.swapCursor(null);

    }

}
