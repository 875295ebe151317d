/*
 * Holds one contact: name, phone numbers with a mobile flag, provider ids, photo and ringtone URIs
 * and an optionally decoded photo. Ids start at -1, meaning unknown, and findPhoto only queries
 * when both ids are non-negative. findPhoto reads the contact's photo from the system contacts
 * provider, trying the contact photo stream first and falling back to the photo data row. Numbers
 * are normalised and de-duplicated on insertion, and the number methods that touch the list are
 * synchronized.
 */
package com.melvotra.wizin.base.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.melvotra.wizin.base.core.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Contact {
    private static final String TAG = "Contact";
	
    public class PhoneNumber {
		public String number;
		public boolean isMobile;
	}
	
	private String _name;
	private ArrayList<PhoneNumber> _numbers;
	private long _photoId, _contactId;
	private Uri _photoUri, _ringtoneUri;
	private Bitmap _photo;
	
	public Contact() {
		_name = "";
		_numbers = new ArrayList<PhoneNumber>();
		// -1 marks an id that was not found; findPhoto tests for >= 0.
		_photoId = _contactId = -1;
		_photoUri = _ringtoneUri = null;
		_photo = null;
	}
	
	/**
	 * Returns null when either id is negative, when the provider has no photo, or when decoding
	 * fails.
	 */
	public static Bitmap findPhoto(long contactId, long photoId) {
		Bitmap photo = null;

		Context context = AppContext.get();
		if (contactId >= 0 && photoId >= 0) {
			ContentResolver cr = context.getContentResolver();

			InputStream photoInputStream;
			photoInputStream = ContactsContract.Contacts
					.openContactPhotoInputStream(
							cr,
							ContentUris.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									contactId));
			if (photoInputStream != null) {
				photo = BitmapFactory.decodeStream(photoInputStream);
				// The bitmap is already decoded, so a failed close is ignored.
				try { photoInputStream.close(); } catch (IOException ex) {}
			}
			else {
				// No stream for the contact: read the PHOTO blob from the data row whose id is
				// photoId.
				byte[] blob = null;
				Cursor cursor = cr.query(
						ContentUris.withAppendedId(
								ContactsContract.Data.CONTENT_URI, photoId),
						new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						null, null, null);
				if (cursor != null) {
					// A read failure is logged and leaves the blob null; the cursor is closed on
					// every path.
					try {
						if (cursor.moveToFirst()) {
							blob = cursor.getBlob(0);
						}
					} catch (Exception ex) {
						Log.e(TAG, "getPhoto exception = " + ex);
					} finally {
						cursor.close();
					}
				}

				if (blob != null) {
					photo = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				}
			}
		}
		
		return photo;
	}
	
	public Bitmap getPhoto() {
		return _photo;
	}
	
	void setPhoto(Bitmap photo) {
		_photo = photo;
	}
	
	public String name() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public long photoId() {
		return _photoId;
	}
	
	public void setPhotoId(long id) {
		_photoId = id;
	}
	
	public long contactId() {
		return _contactId;
	}
	
	public void setContactId(long id) {
		_contactId = id;
	}
	
	public Uri photoUri() {
		return _photoUri;
	}
	
	public void setPhotoUri(Uri uri) {
		_photoUri = uri;
	}
	
	public Uri ringtoneUri() {
		return _ringtoneUri;
	}
	
	void setRingtoneUri(Uri uri) {
		_ringtoneUri = uri;
	}
	
	/**
	 * Spaces are stripped before comparing, so "+33 1 23" and "+33123" count as one number and the
	 * first mobile flag wins.
	 */
	public synchronized void addNumber(String number, boolean isMobile) {
		number = number.replaceAll(" ", "");

		for (int i = 0; i < _numbers.size(); i++)
			if (_numbers.get(i).number.equals(number))
				return;
		
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.number = number;
		phoneNumber.isMobile = isMobile;
		_numbers.add(phoneNumber);
	}
	
	/**
	 * An index past the end returns the last number, e.g. with two numbers getNumber(5) gives
	 * index 1; an empty list gives null.
	 */
	public synchronized PhoneNumber getNumber(int index) {
		int n = _numbers.size();
		if (index < n) {
			return _numbers.get(index);
		} else {
			//out of range: fall back to the last number
			if (n > 0)
				return _numbers.get(n - 1);
		}
		
		return null;
	}
	
	public ArrayList<PhoneNumber> getNumbers() {
		// ArrayList.clone copies the list but shares the PhoneNumber objects.
		return (ArrayList<PhoneNumber>)_numbers.clone();
	}
}
