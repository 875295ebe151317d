/*
 * Binds CallHistory entries to history rows, reusing inflated rows through a ViewHolder. Each row
 * shows a name built from the entry's display name or shortened alias, the time, the duration, a
 * contact photo when ContactManager finds one, and an icon for missed, outgoing or other calls.
 * The full alias is kept on the holder for CallHistoryFragment's click handler.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.ContactManager;
import com.melvotra.wizin.base.misc.CallHistory;

import java.util.List;

public class CallHistoryListAdapter extends BaseAdapter {

    private List<CallHistory.Entry> _entries;
	private LayoutInflater _inflater;

	CallHistoryListAdapter(Activity activity) {
		_inflater = LayoutInflater.from(activity);
		_entries = CallHistory.getEntries();
	}

	/**
	 * Rereads the entries before notifying, so every notify picks up calls added or removed in
	 * CallHistory since the last one.
	 */
	public void notifyDataSetChanged() {
		_entries = CallHistory.getEntries();
		super.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.hist_item, null);
			holder = new ViewHolder();

			holder.typeImg = (ImageView) convertView
					.findViewById(R.id.hist_item_typeImg);
			holder.name = (TextView) convertView
					.findViewById(R.id.hist_item_name);
			// The layout's default colours are saved once per inflated row, for reuse by later
			// binds.
			holder.nameColors = holder.name.getTextColors();
			holder.date = (TextView) convertView
					.findViewById(R.id.hist_item_date);
			holder.duration = (TextView) convertView
					.findViewById(R.id.hist_nfy);
			
			holder.icon = (ImageView) convertView
					.findViewById(R.id.hist_item_img2);
			holder.txt = (TextView) convertView
					.findViewById(R.id.hist_item_txt);
			holder.txt.setVisibility(View.GONE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CallHistory.Entry entry = _entries.get(position);

		String alias=entry.alias;
        // The alias is cut before the first '@' only when something precedes it: "bob@host" shows
        // "bob", while "@host" stays whole.
        int pos=alias.indexOf('@');
        if(pos>0)
            alias=alias.substring(0,pos);

        String name;
        if (entry.display.equals("unknown")) {
			name=alias;
            holder.name.setText(name);
			// A recycled row drops the named entry's colour and italics.
			holder.name.setTextColor(holder.nameColors);
			holder.name.setTypeface(null, Typeface.NORMAL);
		} else {
            name=entry.display;
            // A named entry shows the display name, plus the full alias on a second line when it
            // differs from the name.
            if(!entry.alias.equals(name))
                name+="\n"+entry.alias;
            holder.name.setText(name);
			holder.name.setTextColor(0xffeed79a);
			holder.name.setTypeface(null, Typeface.ITALIC);
		}

		holder.date.setText(entry.time);
		
		holder.duration.setTextColor(0xffbbffbb);
		holder.duration.setText(entry.duration);

		// The contact is looked up by the shortened alias, and its photo is scaled to 140 by 140
		// on every bind.
		Contact contact=ContactManager.findContact(alias,null,true);
		if (contact!=null&&contact.getPhoto()!=null) {
			Bitmap photo=Bitmap.createScaledBitmap(contact.getPhoto(), 140, 140, false);
			holder.typeImg.setImageBitmap(photo);
		} else {
			holder.typeImg.setImageResource(R.drawable.unknown_ico);
		}
		
		// Any type other than MISSED and OUT gets the incoming icon.
		if (entry.type == CallHistory.MISSED) {
			holder.icon.setImageResource(R.drawable.missed_ico);
		} else if (entry.type == CallHistory.OUT) {
			holder.icon.setImageResource(R.drawable.outgoing_ico);
		} else {
			holder.icon.setImageResource(R.drawable.incoming_ico);
		}
		
		// Even positions get the lighter grey, odd ones black.
		convertView.setBackgroundColor(position%2 == 0 ? 0xff242424 : 0xff000000);
		holder.alias = entry.alias;

		return convertView;
	}

	public int getCount() {
		return _entries.size();
	}

	public Object getItem(int position) {
		return _entries.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView typeImg;
		TextView name;
		ColorStateList nameColors;
		TextView date;
		TextView duration;
		ImageView icon;
		TextView txt;
		String alias;
	}

}
