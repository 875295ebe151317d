/*
 * Spinner adapter that lists stored account profiles by reading SharedPreferences on every call
 * rather than holding its own data. The item count is the stored_nb_profiles value in pref_file.
 * Position 0 is a fixed demo entry, and positions at or beyond that count show the new-profile
 * entry. Any other position reads its own preference file, pref_file_ followed by the position, to
 * build a label. Item ids are the positions themselves.
 */
package com.melvotra.wizin.base.ui.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.melvotra.wizin.base.R;

//////////////////////////////////////////////////
// CONFIG ADAPTER FOR SPINNER
//////////////////////////////////////////////////

public class ConfigSpinnerAdapter extends ArrayAdapter<String>
{

    ConfigSpinnerAdapter(Activity activity)
    {
        super(activity, R.layout.spinner_item);
        super.setDropDownViewResource(R.layout.spinner_item);
        _parentActivity = activity;
    }

    @Override
    public int getCount()
    {
        if (_parentActivity == null)
            return 0;
        // A missing stored_nb_profiles key gives 0, so the spinner shows no items.
        return _parentActivity.getSharedPreferences("pref_file", Activity.MODE_PRIVATE).getInt("stored_nb_profiles", 0);
    }

    @Override
    public String getItem(int position)
    {
        if (_parentActivity == null)
            return "";
        if (position == 0) // FIRST ITEM IS DEMO
            return "Demo MelvoTra";
        int nbProfiles = _parentActivity.getSharedPreferences("pref_file", Activity.MODE_PRIVATE).getInt("stored_nb_profiles", 0);
        if (position >= nbProfiles) // LAST ITEM IS "NEW ACCOUNT"
            return "New Profile ...";
        SharedPreferences pref = _parentActivity.getSharedPreferences("pref_file_" + position, Activity.MODE_PRIVATE);
        // CONSTRUCT ACCOUNT DISPLAY STRING
        String alias = pref.getString("stored_alias", "");
        String accountName = pref.getString("stored_accountname", "");
        if (alias.length() == 0)
            return _parentActivity.getString(R.string.new_account);
        else if (accountName.length() == 0)
        {
            String servIP = pref.getString("stored_servip", "unknown");
            String servPort = pref.getString("stored_servport", "");
            accountName = alias + "@" + servIP + ":" + servPort;
        }
        return accountName;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private Activity _parentActivity = null;

}
