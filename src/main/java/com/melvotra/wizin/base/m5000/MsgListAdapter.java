/*
 * Turns two caller-supplied lists of raw message history lines into rows for an Android list view.
 * The history lines are parsed into MsgEntry objects, new messages first and then old ones. The
 * parsing happens once when the adapter is built and again on every notifyDataSetChanged. getView
 * draws each row from that parsed list, reusing row views through a ViewHolder kept in the view's
 * tag. It marks new and old messages with different icons, stripes the rows, and highlights the
 * row whose index equals MsgFragment._downloadIdx.
 */
package com.melvotra.wizin.base.m5000;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MsgListAdapter extends BaseAdapter {

    private static final String TAG 		= "MsgListAdapter";
    
    private LayoutInflater _inflater 		= null;
    /**
     * The adapter keeps the caller's list references, not copies, so changes the caller makes to
     * them show up once notifyDataSetChanged reparses.
     */
    private ArrayList<String> _listNewMsg   = null;
    private ArrayList<String> _listOldMsg   = null;
    private List<MsgEntry> _entries 		= null;

    private static final int MSG_OLD 		= 0;
    static final int MSG_NEW 				= 1;
    
    MsgListAdapter(Activity activity, ArrayList<String> newfile, ArrayList<String> oldfile) {

        _inflater 		= LayoutInflater.from(activity);
        _listNewMsg 	= newfile;
        _listOldMsg 	= oldfile;
        if (_entries == null) {
        	_entries = getEntries( );
        }	
        if (_entries == null) {
            Toast.makeText(activity, "History loading failed !", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Each line must hold at least four space-separated tokens: two form the time, then the
     * display name, then the duration. For example "D T bob 12" gives time "D T", display "bob"
     * and duration "12 s."; any tokens after the fourth are ignored.
     */
    private List<MsgEntry> getEntries( ) {

    	ArrayList<MsgEntry> entries 	= new ArrayList<MsgEntry>();
    	String hline, dateTime, display, duration;
		StringTokenizer tokenizer;

    	try {
			for (int i=0; i < _listNewMsg.size(); i++) {
				hline 		= _listNewMsg.get(i);
				tokenizer 	= new StringTokenizer(hline," "); // white space delimiter
				dateTime 	= tokenizer.nextToken();
				dateTime	+= " " + tokenizer.nextToken();
				display 	= tokenizer.nextToken();
				duration	= tokenizer.nextToken() + " s."; 	// 'duration' in seconds
				entries.add(new MsgEntry(display, dateTime, MSG_NEW, duration));
			} 
			for (int i=0; i < _listOldMsg.size(); i++) {
				hline 		= _listOldMsg.get(i);
				tokenizer 	= new StringTokenizer(hline," "); // white space delimiter
				dateTime 	= tokenizer.nextToken();
				dateTime	+= " " + tokenizer.nextToken();
				display 	= tokenizer.nextToken();
				duration	= tokenizer.nextToken() + " s."; 	// 'duration' in seconds
				entries.add(new MsgEntry(display, dateTime, MSG_OLD, duration));
			} 
    	} catch (Exception e) {
    		Log.v(TAG,"XXXX Adapter exception="+e);
       	}
    	return entries;
    }
    
    @Override
    public void notifyDataSetChanged () {

    	// The list is rebuilt before the base call so the views redrawn after it read the new
    	// entries.
    	_entries 		= getEntries( );
    	super.notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only freshly inflated rows look up their child views; recycled rows get them back from
        // the ViewHolder stored in the tag.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.m5000_msg_item, null);

            holder = new ViewHolder();
            holder.typeImg = (ImageView) convertView.findViewById(R.id.hist_item_typeImg);
            holder.name = (TextView) convertView.findViewById(R.id.hist_item_name);
            holder.date = (TextView) convertView.findViewById(R.id.hist_item_date);
            holder.duration = (TextView) convertView.findViewById(R.id.hist_item_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (_entries != null) {
            MsgEntry entry = _entries.get(position);
            
            // Entries whose display is the literal "unknown" show their alias instead.
            if (entry.getDisplay().equals("unknown")) {
            	holder.name.setText(entry.getAlias());
            } else {
            	holder.name.setText(entry.getDisplay());
            }
            holder.date.setText(entry.getTime());
            holder.duration.setText(entry.getDuration());
            
            if (entry.getType() != MSG_NEW) {
            	 holder.typeImg.setImageResource(R.drawable.voicemail_ico);
            } else {
            	holder.typeImg.setImageResource(R.drawable.voicemailnew_ico); 
            }
            // Even positions get the darker shade, so row 0 is 0xff222222, row 1 is 0xff444444,
            // row 2 is 0xff222222 again.
            int backgroundColor = (position % 2 == 0) ? 0xff222222 : 0xff444444; // dark gray : gray
            // brown for 'downloading'
            convertView.setBackgroundColor(position == MsgFragment._downloadIdx ? 0xff551100 : backgroundColor);
            // The icon keeps the stripe color even when the row itself is highlighted for
            // downloading.
            holder.typeImg.setBackgroundColor(backgroundColor);
            // The holder travels with the row view through its tag, so whoever gets the view can
            // read the entry's alias from it.
            holder.alias = entry.getAlias();
        }
        return convertView;
    }
    
    @Override
    public int getCount() {
        if (_entries == null) return 0;
        return _entries.size();
    }
    
    @Override
    public Object getItem(int position) {
        if (_entries == null) return 0;
        return _entries.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the entry list is rebuilt.
        return position;
    }
    
    public class ViewHolder {
        TextView name, date, duration;
        ImageView typeImg;
        String alias;
    }
}
