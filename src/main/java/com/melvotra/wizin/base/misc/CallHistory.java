/*
 * Keeps a call log of at most 100 entries, newest first, in a private SharedPreferences file. Each
 * entry is stored under indexed keys alongside a historySize count. Every change reads the whole
 * list, edits it in memory and writes the whole list back, and the synchronized public methods
 * keep these read-modify-write cycles from overlapping. The same file also holds a separate flag
 * for unseen missed calls.
 */
package com.melvotra.wizin.base.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvotra.wizin.base.core.AppContext;

import java.util.LinkedList;

public class CallHistory {
	private static final String TAG = "CallHistory";

	public static final String PREFS_CALLHISTORY = "call_history_pref_file";

	/**
	 * Call type values, stored under the history_way_ keys; an entry with no stored type reads
	 * back as OUT.
	 */
	public static int MISSED = 1;
	public static int IN = 2;
	public static int OUT = 3;
	
	/**
	 * Pattern for android.text.format.Time.format, giving day/month/year - hour:minute;
	 * MessageEntry.setTime uses it as well.
	 */
	public static final String TIME_FORMAT = "%d/%m/%Y - %H:%M";
	
	public static class Entry{
		public int type;
		public String alias;
		public String display;
		public String time;
		public String duration;
		
		public Entry(){
		}
		
	};
	
	private static final int max_entries = 100;

	public static synchronized void addEntry(String alias, String display, String time, String duration, int type){
		Log.d(TAG, "addEntry()");
		LinkedList<Entry> history = new LinkedList<Entry>();
		
		syncFromPref(history);
		
		// The list is capped by dropping the oldest entry when it is exactly full: with 100
		// stored, the last is removed and the new call goes first, so 100 remain.
		if(history.size() == max_entries)
			history.removeLast();
		
		Entry call = new CallHistory.Entry();
		call.alias = alias;
		call.display = display;
		call.time = time;
		call.duration = duration;
		call.type = type;
		history.addFirst(call);
		
		syncToPref(history);
	}

	/**
	 * The caller's list is written back in full. Entry does not override equals, so only the same
	 * object instance is removed.
	 */
	public static synchronized void delEntry(LinkedList<Entry> history, Entry entry){
		Log.d(TAG, "delEntry(obj)");
		history.remove(entry);
		
		syncToPref(history);
	}
	
	public static synchronized boolean hasNewMissedCall(){
		Context appCtx = AppContext.get();
		SharedPreferences settings = appCtx.getSharedPreferences(PREFS_CALLHISTORY, Context.MODE_PRIVATE);
		return settings.getBoolean("hasNewMissedCall", false);
	}
	
	public static synchronized void setNewMissedCall(boolean value){
		Context appCtx = AppContext.get();
		SharedPreferences settings = appCtx.getSharedPreferences(PREFS_CALLHISTORY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("hasNewMissedCall", value);
		editor.apply();
	}

	public static synchronized LinkedList<Entry> getEntries(){
		LinkedList<Entry> history = new LinkedList<Entry>();
		syncFromPref(history);
		return history;
	}
	
	private static void syncFromPref(LinkedList<Entry> history){
		Log.d(TAG, "syncFromPref()");
		history.clear();
		
		Context appCtx = AppContext.get();
		
		SharedPreferences settings = appCtx.getSharedPreferences(PREFS_CALLHISTORY, Context.MODE_PRIVATE);
		int size = settings.getInt("historySize", 0);
		
		Entry entry;
		// Keys missing for an index read back as empty strings, with type OUT.
		for(int i = 0; i < size; i++){
			entry = new Entry();
			entry.alias = settings.getString("history_alias_" + i, "");
			entry.display = settings.getString("history_display_" + i, "");
			entry.time = settings.getString("history_time_" + i, "");
			entry.duration = settings.getString("history_duration_" + i, "");
			entry.type = settings.getInt("history_way_" + i, OUT);
			
			history.addLast(entry);
		}
	}
	
	private static void syncToPref(LinkedList<Entry> history) {
		Log.v(TAG, "syncToPref() size:" + history.size());
		
		Context appCtx = AppContext.get();
		SharedPreferences.Editor settings = appCtx.getSharedPreferences(PREFS_CALLHISTORY, Context.MODE_PRIVATE).edit();
		// Indexed keys beyond the new size, left from a longer list, stay in the file but are
		// never read, because loading stops at historySize.
		settings.putInt("historySize", history.size());
		
		int i=0;
		for(Entry entry: history){
			settings.putString("history_alias_" + i, entry.alias);
			settings.putString("history_display_" + i, entry.display);
			settings.putString("history_time_" + i, entry.time);
			settings.putString("history_duration_" + i, entry.duration);
			settings.putInt("history_way_" + i, entry.type);
			
			i++;
		}
		
		// apply() commits in memory at once and writes to disk in the background.
		settings.apply();
	}
	
	/**
	 * Only the size is reset: the entry keys remain but become unreachable, and the missed-call
	 * flag is untouched.
	 */
	public static synchronized void cleanPref(){
		Context appCtx = AppContext.get();
		
		SharedPreferences.Editor settings = appCtx.getSharedPreferences(PREFS_CALLHISTORY, Context.MODE_PRIVATE).edit();
		settings.putInt("historySize", 0);
		settings.apply();
	}

}
