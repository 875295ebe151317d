/*
 * Holds one voice message row and builds its display text once, at construction, from the alias
 * and a contact name. Names come from the static cache in MsgFragment. When the cache has no
 * entry, a ContactManager lookup runs, and its result is cached for later entries, or '?' when no
 * contact is found.
 */
package com.melvotra.wizin.base.m5000;

import android.util.Log;

import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.ContactManager;

/*
 * Message Entry class
 */
public class MsgEntry {
    private static final String   TAG = "MsgEntry";

    private String _alias = null;
    private String _display = null;
    private String _time = null;
    private int   _type = 0;    // 1=New, otherwise old
    private String _duration = null;

    MsgEntry(String alias, String time, int type, String duration) {
        // _alias must be set before getFullDisplay() runs on the next line, because that method
        // reads it.
        _alias = alias;
        _display = getFullDisplay();
        _time = time;
        _type = type;
        _duration = duration;
    }

    public String getAlias() { return(_alias); }
    public String getDisplay() { return(_display); }
    public String getTime() { return(_time); }
    public int getType() { return(_type); }
    public void setType(int t) { _type = t; }
    String getDuration() { return(_duration); }

    public String getFullDisplay() {
        String name;
        Contact c = null;

        name = MsgFragment.getContactCache().get(_alias);
        if ( name == null ) {
            try {
                c = ContactManager.findContact(_alias, null, false);
            }
            catch(Exception ex) {
                // A lookup that throws is handled like a lookup that found no contact, so '?' is
                // cached.
                Log.d(TAG, "MessageEntry.getFullDisplay error : " + ex);
            }
            if (c != null) {
                name = c.name();
                MsgFragment.getContactCache().put(_alias, name);
            }
            else
                MsgFragment.getContactCache().put(_alias, "?"); // To store something in the hashtable...
        }

        String display = _alias;
        // For example, alias '100' with cached name 'N' gives '100 (N)', while '?' or no name
        // gives just '100'.
        if ((name != null) && ! name.equals("?"))
            display = display + " (" + name + ")";
        return(display);
    }
}
