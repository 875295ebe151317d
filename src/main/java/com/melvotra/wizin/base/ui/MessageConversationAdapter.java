/*
 * Supplies rows of message history to a list view in one of two modes chosen at construction. In
 * list mode the history is reduced to one entry per conversation, and each row shows the contact
 * name and alias, time, photo and unread count. In conversation mode the list is used as given,
 * and each message gets an outgoing or incoming layout. Every getView call inflates a new row.
 */
package com.melvotra.wizin.base.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.misc.MessageEntry;
import com.melvotra.wizin.base.misc.MessageHistory;

import java.util.LinkedList;

public class MessageConversationAdapter extends BaseAdapter {

	private final static String TAG = "MessageConversAdapt";
	
	private LayoutInflater _inflater = null;
	/**
	 * Rows shown; in conversation mode this is the same list object passed to the constructor.
	 */
	private LinkedList<MessageEntry> _listMsg = null;
	/**
	 * Complete history, needed to count unread messages per alias in list mode.
	 */
	private LinkedList<MessageEntry> _fullHistory = null;
	private boolean _conversationMode = false;

	public class ViewHolder{
		ImageView typeImg;
		TextView name;
		TextView date;
		TextView txt;
		TextView nfy;
	}

	/**
	 * The conversation list is derived once here; later changes to the history need a new adapter
	 * to appear in list mode.
	 */
	MessageConversationAdapter(Activity activ, LinkedList<MessageEntry> list, boolean conversationMode) {
		_inflater = LayoutInflater.from(activ);
		_fullHistory = list;
		_conversationMode = conversationMode;
		
		if(!_conversationMode){
			_listMsg = MessageHistory.getConversationsList(_fullHistory);
		}
		else{
			_listMsg = list;
		}
	}

	/**
	 * Only logs and defers to the base class; the derived conversation list is not rebuilt.
	 */
	public void notifyDataSetChanged(){
		Log.v(TAG,"notifyDataSetChanged()");
		super.notifyDataSetChanged();
	}
	
	/**
	 * The recycled convertView is ignored and a new row is inflated each time. With a null list,
	 * convertView is returned unchanged, although getCount is then 0.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(_listMsg!=null){
			MessageEntry histOb = _listMsg.get(position);
			
			if(!_conversationMode){
				
				// conversations list
				convertView = _inflater.inflate(R.layout.hist_item, null);
				ViewHolder holder = new ViewHolder();
				holder.typeImg = (ImageView) convertView.findViewById(R.id.hist_item_typeImg);
				holder.name = (TextView) convertView.findViewById(R.id.hist_item_name);
				holder.date = (TextView) convertView.findViewById(R.id.hist_item_date);
				holder.nfy = (TextView) convertView.findViewById(R.id.hist_nfy);
				convertView.setTag(holder);
	
				String display = histOb.getDisplay();
				// Shows the alias on a second line when it differs from the display name, e.g.
				// display "Ann" with alias "4021" gives "Ann\n4021".
				if(!histOb.getAlias().equals(display)){
					display+="\n"+histOb.getAlias();
				}
				holder.name.setText(display);
				holder.name.setTextColor(0xffeed79a);
				holder.name.setTypeface(null, Typeface.ITALIC);
				
				holder.date.setText(histOb.getTime());
				
				// The count is blank when zero; 3 unread shows "3".
				int nb = MessageHistory.getNbNewMessageInConversation(_fullHistory, histOb.getAlias());
				String sNb = "";
				if(nb>0) sNb+=nb;
				holder.nfy.setText(sNb);
				holder.nfy.setTextColor(0xffff8888);
				
				if(histOb.getContact()!=null && histOb.getContact().getPhoto()!=null){
					Bitmap photo = histOb.getContact().getPhoto();
					// Contact photos are scaled to 140×140 pixels without filtering.
					holder.typeImg.setImageBitmap(Bitmap.createScaledBitmap(photo, 140, 140, false));
				}
				else{
					holder.typeImg.setImageResource(R.drawable.unknown_ico);
				}

				// Conversation-list rows hide the message text field.
				holder.txt = (TextView) convertView.findViewById(R.id.hist_item_txt);
				holder.txt.setVisibility(View.GONE);
			}
			else if(histOb.getType()==MessageHistory.MT_OUT){
				
				// outgoing message in conversation
				convertView = _inflater.inflate(R.layout.hist_item_out, null);
				ViewHolder holder = new ViewHolder();
				holder.typeImg = (ImageView) convertView.findViewById(R.id.hist_item_typeImg);
				holder.name = (TextView) convertView.findViewById(R.id.hist_item_name);
				holder.date = (TextView) convertView.findViewById(R.id.hist_item_date);
				holder.txt = (TextView) convertView.findViewById(R.id.hist_item_txt);

				holder.date.setText(histOb.getTime());

				// Outgoing rows show the user's own name and photo from MainActivity, not those
				// stored on the entry.
				holder.name.setText(MainActivity.getMyDisplay());
				if(MainActivity.getMyContact()!=null && MainActivity.getMyContact().getPhoto()!=null){
					Bitmap photo = MainActivity.getMyContact().getPhoto();
					holder.typeImg.setImageBitmap(Bitmap.createScaledBitmap(photo, 140, 140, false));
				}
				else{
					holder.typeImg.setImageResource(R.drawable.unknown_ico);
				}
				
				holder.txt.setTextColor(0xff000000);
				holder.txt.setText(histOb.getText());
				
				convertView.setTag(holder);
			}
			else{
				
				// incoming message in conversation
				convertView = _inflater.inflate(R.layout.hist_item, null);
				ViewHolder holder = new ViewHolder();
				holder.typeImg = (ImageView) convertView.findViewById(R.id.hist_item_typeImg);
				holder.name = (TextView) convertView.findViewById(R.id.hist_item_name);
				holder.date = (TextView) convertView.findViewById(R.id.hist_item_date);
				holder.txt = (TextView) convertView.findViewById(R.id.hist_item_txt);
				convertView.setTag(holder);

				holder.name.setText(histOb.getDisplay());
				holder.date.setText(histOb.getTime());
				if(histOb.getContact()!=null && histOb.getContact().getPhoto()!=null){
					Bitmap photo = histOb.getContact().getPhoto();
					holder.typeImg.setImageBitmap(Bitmap.createScaledBitmap(photo, 140, 140, false));
				}
				else{
					holder.typeImg.setImageResource(R.drawable.unknown_ico);
				}
				
				holder.txt.setTextColor(0xff000000);
				// Incoming text is parsed as HTML, while outgoing text above is set as plain text.
				holder.txt.setText(Html.fromHtml(histOb.getText()));
			}
			
			// odd and even rows with different background color
			if(position%2 == 0 || _conversationMode){
				convertView.setBackgroundColor(0x0);
			}
			else{
				convertView.setBackgroundColor(0xff303030);
			}
		}
		
		return convertView;
	}

	public int getCount() {
		return _listMsg == null ? 0 : _listMsg.size();
	}

	/**
	 * Returns a boxed 0, not an entry, when there is no list.
	 */
	public Object getItem(int position) {
		return _listMsg == null ? 0 : _listMsg.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

}
