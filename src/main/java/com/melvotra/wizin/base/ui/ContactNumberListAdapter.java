/*
 * Shows one contact's phone numbers as list rows, each with the number text and an icon picked by
 * whether the number is mobile. Rows are recycled: the first time a row view is built, its child
 * views are looked up once and kept in a ViewHolder stored as the view's tag, and later calls
 * reuse them. Count, item and view lookups all index the same list taken from the contact.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.contacts.Contact;

import java.util.List;

public class ContactNumberListAdapter extends BaseAdapter {
	private static final String TAG = "ContactNumberListAdapter";

	/**
	 * Holds the list returned by contact.getNumbers() as given, so getCount, getItem and getView
	 * all read that same list.
	 */
	private List<Contact.PhoneNumber> _entries;
	private LayoutInflater _inflater;

	ContactNumberListAdapter(Activity parent, Contact contact) {
		_inflater = LayoutInflater.from(parent);
		_entries = contact.getNumbers();
	}

	public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder attached; otherwise the holder from the tag is reused.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.phonenumber_item, null);

			holder = new ViewHolder();
			holder.phone = (TextView) convertView.findViewById(R.id.phonenumber_item_phone);
			holder.phoneType = (ImageView) convertView.findViewById(R.id.phonenumber_item_phoneType);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The position must be below getCount(), since it indexes _entries directly.
		Contact.PhoneNumber number = _entries.get(position);
		if(number.isMobile) holder.phoneType.setImageResource(R.drawable.mobile_ico);
		else holder.phoneType.setImageResource(R.drawable.fixed_ico);
		holder.phone.setText(number.number);
		holder.alias = number.number;

		return convertView;
	}

	public int getCount() {
		return _entries.size();
	}

	public Object getItem(int position) {
		return _entries.get(position);
	}

	/**
	 * The row id is just its position, so ids are not stable if the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		TextView phone;
		ImageView phoneType;
		String alias;
	}
}
