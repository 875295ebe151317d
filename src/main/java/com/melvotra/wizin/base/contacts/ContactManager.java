/*
 * Resolves an alias, looked up as a phone number, to a Contact from the device contacts provider,
 * caching results per alias in a static table. findContact checks the cache, then the contacts
 * permission, then tries a name filter on the nickname and falls back to a phone lookup on the
 * alias. A match is accepted only when all rows share one display name; its numbers are then read
 * from the phone data rows. A miss is cached as a placeholder named "cnull", so later calls for
 * that alias return null without querying. buildContactsCache pre-fills the table from aliases
 * saved in a preferences file.
 */
package com.melvotra.wizin.base.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.melvotra.wizin.base.core.AppContext;

import java.util.Hashtable;

public class ContactManager {	
	/**
	 * Keyed by alias; each value is either a resolved contact or a "cnull" placeholder recorded
	 * for an alias with no match.
	 */
	private static Hashtable<String, Contact> _contactResolver; 

	private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.PHOTO_ID,
		ContactsContract.Contacts.CUSTOM_RINGTONE,
	};
	
	public static Contact findContact(String alias, String nickname, boolean findPhoto) {
		// Placeholder that is cached only when neither query returns a row.
		Contact contact = new Contact();
		contact.setName("cnull");
		
        if (_contactResolver != null) {
        	Contact c = _contactResolver.get(alias);
        	// A cached placeholder means an earlier lookup found nothing, so null is returned
        	// without querying again.
        	if (c != null) {
        		if (!c.name().equals("cnull"))
        			return c;
        		else
        			return null;
        	}
        }
        
        // On Android 6 and later the permission is checked at run time; without it null is
        // returned and nothing is cached, so a call after the user grants it queries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        ContentResolver cr = AppContext.get().getContentResolver();
        Cursor cur = null;
        // The nickname is matched against contact names; its result is used only when exactly one
        // row matches.
        if (nickname != null && nickname.length() > 0) {
	        cur = cr.query(
	        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, 
	        				Uri.encode(nickname)),
			        CONTACTS_SUMMARY_PROJECTION, 
			        ("((" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL) AND (" 
					+ ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1) AND (" 
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))"), 
			        null,
			        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }
        
        // Otherwise the alias goes through PhoneLookup, which matches it as a phone number; both
        // queries keep only rows with a non-empty display name and a phone number.
        if (cur == null || cur.getCount() != 1) {
        	if (cur != null) { cur.close(); }
	        cur = cr.query(
	        		Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
	        				Uri.encode(alias)),
			        CONTACTS_SUMMARY_PROJECTION, 
			        ("((" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL) AND (" 
					+ ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1) AND (" 
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))"), 
			        null,
			        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        // No row at all: cache the placeholder under the alias, unless the alias already has an
        // entry, and return null.
        if (cur == null || cur.getCount() < 1) {
        	if (cur != null && !cur.isClosed()) {
        		cur.close();
        	}
        	
            if (_contactResolver == null)
            	_contactResolver = new Hashtable<String, Contact>();
            if (!_contactResolver.containsKey(alias)) {
            	_contactResolver.put(alias, contact);
            }
            return null;
        }
        
        //there must be only 1 contact on the filter
        String name = "";
        long id, pId;
        Uri ringtoneUri;
        // Runs at most once because of the break below. Rows whose names differ case-insensitively
        // make the match ambiguous and return null without caching; e.g. "Anna" and "ANNA" are
        // accepted and the first row is used, while "Anna" and "Bob" give null.
        while (cur != null && cur.getCount() >= 1) {
        	contact = new Contact();
        	cur.moveToFirst();
        	
        	name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        	//make sure there is only one (or at least their names are the same)
        	while (cur.moveToNext()) {
        		if (!(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).
        				equalsIgnoreCase(name))) {
        			cur.close();
        			return null;
        		}
        	}
        	cur.moveToFirst();
        	
        	id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
        	
        	int photoIdIndex = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
        	// A missing photo id is stored as -1 so findPhoto skips the lookup.
        	if (cur.isNull(photoIdIndex))
        		pId = -1;
        	else
        		pId = cur.getLong(photoIdIndex);
        	
        	int ringtoneIndex = cur.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE);
        	if (cur.isNull(ringtoneIndex))
        		ringtoneUri = null;
        	else
        		ringtoneUri = Uri.parse(cur.getString(ringtoneIndex));
            
            contact.setName(name);
            contact.setContactId(id);
            contact.setPhotoId(pId);
            contact.setRingtoneUri(ringtoneUri);
            if (findPhoto) {
            	contact.setPhoto(Contact.findPhoto(id, pId));
            }
    		
            // Reads every phone row of this contact id; TYPE_MOBILE and TYPE_WORK_MOBILE rows are
            // flagged mobile, and addNumber drops duplicates after removing spaces.
            Cursor pCur = cr.query(
            		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
            		null, 
            		ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+id, 
            		null, 
            		null);
            
            if (pCur != null) {
	            String phoneNumber;
	            int ntype;
	            while (pCur.moveToNext()) {
	                phoneNumber = pCur.getString(
	                              pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                ntype = pCur.getInt(
	                		pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                contact.addNumber(
	                		phoneNumber, 
	                		ntype == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE 
	                			|| ntype == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
	            }
	            pCur.close();
            }
            
            cur.close();
            break;
        }
        
        // An existing entry for the alias is kept, so the first cached result wins.
        if (_contactResolver == null)
        	_contactResolver = new Hashtable<String, Contact>();
        if (!_contactResolver.containsKey(alias)) {
        	_contactResolver.put(alias, contact);
        }
        
        return contact;
	}
	
	/**
	 * Reads "historySize" and the keys history_alias_0 to history_alias_(n-1) from the named
	 * preferences; a missing alias key yields "", which is looked up as well. Every uncached alias
	 * costs provider queries and a photo decode on the calling thread.
	 */
	public static void buildContactsCache(String historyFile) {
		if (_contactResolver == null)
        	_contactResolver = new Hashtable<String, Contact>();
		
		SharedPreferences prefs = AppContext.get().getSharedPreferences(historyFile, 0);
        int n = prefs.getInt("historySize", 0);
        String s;
        Contact c;
        for (int i = 0; i < n; i++) {
        	s = prefs.getString("history_alias_" + i, "");
        	if (!_contactResolver.containsKey(s)) {
        		c = ContactManager.findContact(s, null, true);
        		if (c != null) {
        			// findContact has already cached this contact, so the put stores the same
        			// object again.
        			_contactResolver.put(s, c);
        		}
        	}
        }
	}
}
