/*
 * Keeps a capped message history in a private SharedPreferences file: one set of keys per entry,
 * suffixed by its position, plus a historySize count and a cached nbNewMessage count. Reads go
 * through syncFromPref, which rebuilds the whole list in stored order. addEntry and the erase
 * helpers change a list in memory and rewrite every entry with syncToPref. Read and ack marking
 * edit single keys instead. Both full passes recount MT_NEW entries into nbNewMessage. The
 * conversation helpers group a list the caller got from getEntries by alias.
 */
package com.melvotra.wizin.base.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.ui.MainActivity;

import java.util.LinkedList;

public class MessageHistory {

    final static String TIME_FORMAT = "%d/%m/%Y - %H:%M";
    public static final String PREFS_MESSAGEHISTORY = "message_history_pref_file";

    private static final String TAG = "MessageHistory";
    /**
     * Entry types are stored under history_way_<i>. MT_NEW entries count toward nbNewMessage until
     * syncToPrefForReadMsg rewrites them as MT_IN, and an entry with no stored type reads back as
     * MT_OUT.
     */
    public static final int MT_NEW = 0;
    static final int MT_IN = 1;
    public static final int MT_OUT = 2;
    /**
     * Capacity: addEntry removes the head entry when the loaded list holds exactly this many, so
     * the history holds at most 100 entries after an add.
     */
    private static final int max_entries = 100;

    /**
     * Appends by loading the full history, trimming it and rewriting every key. Any exception is
     * logged and swallowed, so the entry is then not stored and the caller is not told.
     */
    public static synchronized void addEntry(final MessageEntry entry) {
        Log.v(TAG, "addEntry()");
        LinkedList<MessageEntry> entries = new LinkedList<MessageEntry>();

        try {
            syncFromPref(entries);
            // drop the oldest entry when the history is full
            if (entries.size() == max_entries)
                entries.removeFirst();
            entries.addLast(entry);
            syncToPref(entries);
        } catch (Exception e) {
            Log.d(TAG, "addEntry exception : " + e);
        }
    }

    /**
     * Returns a fresh list read from preferences and, as a side effect, refreshes nbNewMessage.
     * Each entry gets its list position, which equals the i in its history_*_i keys and is the
     * position syncToPrefForReadMsg expects.
     */
    public static synchronized LinkedList<MessageEntry> getEntries() {
        Log.v(TAG, "getEntries");
        LinkedList<MessageEntry> entries = new LinkedList<MessageEntry>();
        syncFromPref(entries);

        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setIndex(i);
        }

        return entries;
    }

    /**
     * Clears the given list and refills it from keys 0 to historySize-1 in stored order. Missing
     * strings read as empty and a missing type reads as MT_OUT. It also rewrites nbNewMessage with
     * the count of MT_NEW entries; for example, types NEW, IN, NEW store 2.
     */
    private static void syncFromPref(LinkedList<MessageEntry> entries) {
        entries.clear();
        Context context = AppContext.get();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        int historySize = prefs.getInt("historySize", 0);
        int nNewMessage = 0;

        for (int i = 0; i < historySize; i++) {
            String text     = prefs.getString("history_text_" + i, "");
            String alias    = prefs.getString("history_alias_" + i, "");
            String display  = prefs.getString("history_display_" + i, "");
            String time     = prefs.getString("history_time_" + i, "");
            int type        = prefs.getInt("history_way_" + i, MT_OUT);
            String localSender = null;

            if (type == MT_OUT) {
                // Entries without a stored local sender are assumed
                // to have been sent by the current local alias

                localSender = prefs.getString("history_localsender_" + i, MainActivity.getMyAlias());
            }
            String msgId = prefs.getString("history_msgid_" + i, "");
            MessageEntry historyEntry = new MessageEntry(text, alias, display, time, type, msgId);

            // Only outgoing entries get a setLocalSender call; other types keep whatever the
            // MessageEntry constructor gave them.
            if (localSender != null) historyEntry.setLocalSender(localSender);

            entries.addLast(historyEntry);
            if (historyEntry.getType() == MT_NEW) {
                nNewMessage++;
            }
        }

        // update number of new message
        setNbNewMessage(nNewMessage);

    }

    /**
     * Writes entries under keys 0 to size-1 and sets historySize to the size. Keys from a longer
     * earlier history are left behind but never read, because syncFromPref stops at historySize.
     * apply() commits asynchronously, and the counter is recomputed from the written list.
     */
    private static void syncToPref(LinkedList<MessageEntry> entries) {
        int index = 0;
        int nNewMessage = 0;
        Context context = AppContext.get();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("historySize", entries.size());
        for (MessageEntry entry : entries) {
            editor.putString("history_text_" + index, entry.getText());
            editor.putString("history_alias_" + index, entry.getAlias());
            editor.putString("history_display_" + index, entry.getDisplay());
            editor.putString("history_time_" + index, entry.getTime());
            editor.putInt("history_way_" + index, entry.getType());
            editor.putString("history_msgid_" + index, entry.getMsgId());
            editor.putString("history_localsender_" + index,entry.getLocalSender());
            if (entry.getType() == MT_NEW) {
                nNewMessage++;
            }
            index++;
        }
        editor.apply();

        // update number of new message
        setNbNewMessage(nNewMessage);
    }

    /**
     * Marks the entry at a stored position as read by setting its type to MT_IN, without loading
     * the list. It then decrements nbNewMessage, floored at 0, so a counter of 0 stays 0. The
     * position must be the one set by getEntries.
     */
    static void syncToPrefForReadMsg(int position) {
        Log.d(TAG, "syncToPrefForReadMsg pos=" + position);
        Context context = AppContext.get();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("history_way_" + position, MT_IN);
        editor.apply();

        int newValue = getNbNewMessage() - 1;
        if (newValue < 0)
            newValue = 0;
        setNbNewMessage(newValue);
    }

    /**
     * Finds the first entry whose message id equals uuid and replaces that stored id with the
     * string "Ack". Later entries with the same id keep it, and with no match preferences are left
     * unchanged.
     */
    public static synchronized void syncToPrefForAckMsg(String uuid) {
        LinkedList<MessageEntry> entries = getEntries();
        if (entries == null)
            return;

        Context context = AppContext.get();
        int index = 0;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (MessageEntry entry : entries) {
            if (entry.getMsgId() != null && entry.getMsgId().equals(uuid)) {
                editor.putString("history_msgid_" + index, "Ack");
                break;
            }
            index++;
        }
        editor.apply();
    }

    /**
     * Sets historySize to 0 so syncFromPref reads no entries. The per-entry keys stay until a
     * later syncToPref overwrites them.
     */
    public static synchronized void eraseHistory() {
        Context context = AppContext.get();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("historySize", 0);
        editor.apply();

        // update number of new message
        setNbNewMessage(0);
    }

    /**
     * Removes the first entry equal to the given one from the caller's list, then stores that
     * whole list as the history, so the list must be one read by getEntries.
     */
    public static synchronized void eraseMessage(LinkedList<MessageEntry> entries, MessageEntry entry) {
        entries.remove(entry);
        try {
            syncToPref(entries);
        } catch (Exception e) {
            Log.d(TAG, "eraseMessage exception : " + e);
        }
    }

    /**
     * Reads the cached unread count kept by syncFromPref, syncToPref, syncToPrefForReadMsg and
     * eraseHistory; it is 0 when never written.
     */
    public static synchronized int getNbNewMessage() {
        Context context = AppContext.get();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);

        return prefs.getInt("nbNewMessage", 0);
    }

    private static synchronized void setNbNewMessage(int nNewMessage) {
        Context context = AppContext.get();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MESSAGEHISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nbNewMessage", nNewMessage);
        editor.apply();
    }

    /**
     * Returns the newest entry of each alias, newest conversation first. For aliases A, B, A, C,
     * the backward pass builds the names B, A, C, in order of each alias's last appearance. Adding
     * each conversation's last entry to the front then gives C's entry, A's second entry, then
     * B's.
     */
    public static synchronized LinkedList<MessageEntry> getConversationsList(LinkedList<MessageEntry> entries) {
        LinkedList<String> conversationsName = new LinkedList<String>();
        LinkedList<MessageEntry> conversations = new LinkedList<MessageEntry>();
        LinkedList<MessageEntry> conv = null;

        for (int i = entries.size() - 1; i >= 0; i--) {
            MessageEntry me = entries.get(i);
            if (!conversationsName.contains(me.getAlias())) {
                conversationsName.addFirst(me.getAlias());
            }
        }

        for (int i = 0; i < conversationsName.size(); i++) {
            conv = getConversation(entries, conversationsName.get(i));
            conversations.addFirst(conv.getLast());
        }

        return conversations;
    }

    /**
     * Collects every entry with the given alias in list order, starting from the first match.
     * contains() skips the entry already added, using MessageEntry equality. A null list or alias
     * yields null.
     */
    public static synchronized LinkedList<MessageEntry> getConversation(LinkedList<MessageEntry> entries, String alias) {
        int i;
        if (entries == null || alias == null)
            return null;

        int index = -1;
        for (i = 0; i < entries.size(); i++) {
            if (entries.get(i).getAlias().equals(alias)) {
                index = i;
                break;
            }
        }
        LinkedList<MessageEntry> conversation = new LinkedList<MessageEntry>();

        MessageEntry ref = entries.get(index);
        conversation.add(ref);

        for (i = 0; i < entries.size(); i++) {
            MessageEntry me = entries.get(i);
            if (ref.getAlias().equals(me.getAlias()) && !conversation.contains(me)) {
                conversation.add(me);
            }
        }

        return conversation;
    }

    /**
     * Iterates over a clone so that removals from entries do not shift the indices being walked.
     * Each matching entry is removed from the caller's list, which is then stored as the whole
     * history.
     */
    public static synchronized void eraseConversation(LinkedList<MessageEntry> entries, String alias) {
        LinkedList<MessageEntry> removedEntries = (LinkedList<MessageEntry>) entries.clone();

        for (int i = 0; i < removedEntries.size(); i++) {
            MessageEntry e = removedEntries.get(i);
            if (e.getAlias().equals(alias))
                entries.remove(e);
        }

        try {
            syncToPref(entries);
        } catch (Exception e) {
            Log.d(TAG, "eraseConversation exception : " + e);
        }
    }

    /**
     * Counts the MT_NEW entries in the alias's conversation as built by getConversation; a null
     * list gives 0.
     */
    public static synchronized int getNbNewMessageInConversation(LinkedList<MessageEntry> entries, String alias) {
        if (entries == null)
            return 0;

        int ret = 0;
        LinkedList<MessageEntry> conversation = MessageHistory.getConversation(entries, alias);

        for (int j = 0; j < conversation.size(); j++) {
            if (conversation.get(j).getType() == MT_NEW) {
                ret++;
            }
        }

        return ret;
    }

}
