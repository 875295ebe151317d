/*
 * Holds its own copy of the directory contacts shown by BusinessContactFragment and binds each to
 * a row with the contact's name. setEntries only swaps the list, so the caller must call
 * notifyDataSetChanged afterwards to redraw.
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

import java.util.ArrayList;
import java.util.List;

class ContactListAdapter extends BaseAdapter {

    private static final String TAG="BusinessContactListAdapter";
    private List<Contact> _entries;
    private LayoutInflater _inflater;

    ContactListAdapter(Activity activity) {
        _inflater = LayoutInflater.from(activity);
        _entries = new ArrayList<Contact>();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A null list becomes an empty one. Otherwise the ArrayList is cloned as a shallow copy, so
     * later changes to the caller's list do not change the rows, but the Contact objects stay
     * shared.
     */
    @SuppressWarnings("unchecked")
    void setEntries(ArrayList<Contact> entries)
    {
        if(entries==null)
            _entries=new ArrayList<Contact>();
        else
            _entries=(ArrayList)entries.clone();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.wcontacts_item, null);
            holder = new ViewHolder();

            holder.photo = (ImageView) convertView.findViewById(R.id.wcontacts_item_photo);
            holder.name = (TextView) convertView.findViewById(R.id.wcontacts_item_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions index the current copy, so getCount and getView stay in step until the next
        // setEntries.
        Contact entry = _entries.get(position);

        holder.name.setText(entry.name());

        // The holder's alias is the contact's first number, or "-1" when it has none.
        Contact.PhoneNumber num=entry.getNumber(0);
        if(num!=null)
            holder.alias=num.number;
        else
            holder.alias="-1";
        // Rows alternate dark grey on even positions and black on odd ones.
        convertView.setBackgroundColor(position%2 == 0 ? 0xff303030 : 0xff000000);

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

    public class ViewHolder {
        ImageView photo;
        TextView name;
        String alias;
    }

}
