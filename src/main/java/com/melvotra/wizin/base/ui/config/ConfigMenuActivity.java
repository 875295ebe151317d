/*
 * Lets the user open the four settings screens, shows which account profile is active, and backs
 * up or restores all stored settings through a folder on external storage. Backup copies each
 * SharedPreferences XML file into backups/WiZiN, zips the copies into wz_pref_bkp.zip, deletes the
 * loose copies and writes the licence key to lic.txt. Restore runs that path in reverse: it unzips
 * into the same folder, merges each XML file back into its preferences, deletes the extracted
 * copies and copies the licence line out. The helpers share that folder path and the rule that any
 * .xml file in it is a temporary copy, so calling removeAllPrefFiles before and after each step
 * keeps stale copies out of the archive and out of the restored settings.
 */
package com.melvotra.wizin.base.ui.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigMenuActivity extends Activity
{
    private static final String TAG = "ConfigMenuActivity";
    /**
     * Index of the active profile, read in onCreate from "pref_file"; 0 selects the demo account
     * text and is the only case in which openProfileInfoDialog shows anything.
     */
    private int _cur_profile = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppContext.onInit(this);

        setContentView(R.layout.config_menu);

        final ListView mListView = (ListView) findViewById(R.id.ConfigMenuList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Positions follow the order of the entries in the config_menu list; any other
                // position does nothing.
                switch (position) {
                    case 0:
                        Intent i = new Intent(AppContext.get(), ConfigAccountsActivity.class);
                        startActivity(i);
                        break;
                    case 1:
                        i = new Intent(AppContext.get(), ConfigMediaActivity.class);
                        startActivity(i);
                        break;
                    case 2:
                        i = new Intent(AppContext.get(), ConfigMsgActivity.class);
                        startActivity(i);
                        break;
                    case 3:
                        i = new Intent(AppContext.get(), ConfigAdvancedActivity.class);
                        startActivity(i);
                        break;
                }
            }
        });

        SharedPreferences prefs_all = getSharedPreferences("pref_file", MODE_PRIVATE);
        // Profile numbers select the per-profile preference file, so profile 2 reads
        // "pref_file_2".
        _cur_profile = prefs_all.getInt("stored_current_profile", 0);

        SharedPreferences prefs = getSharedPreferences("pref_file_" + _cur_profile,MODE_PRIVATE);
        String defaultalias = prefs.getString("stored_alias","");
        String accountname;

        // Profile 0 ignores its stored alias and uses the demo alias and a fixed account name
        // instead.
        if(_cur_profile==0)
        {
            defaultalias = MainActivity.getDemoAlias();
            accountname = "Demo Acme";
        }
        else
            accountname = prefs.getString("stored_accountname", defaultalias + "@" + prefs.getString("stored_servip","") + ":" + prefs.getString("stored_servport","5060"));


        TextView profileInfo = (TextView) findViewById(R.id.profileInfo);
        String profileInfoText = "<html>";
        profileInfoText += getString(R.string.selected_account) + ":<br>" + accountname;

        // Only the demo profile gets the number line and the bold prompt, which invites the user
        // to tap the label for the dialog.
        if(_cur_profile==0)
            profileInfoText += "<br>" + getString(R.string.your_number) + " : " + defaultalias + "<br><b><i>" + getString(R.string.click_here_for_more) + "</i></b><html>";

        profileInfo.setText(Html.fromHtml(profileInfoText));
        profileInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openProfileInfoDialog();
            }
        });

        // On first use the demo dialog opens at once and the flag is cleared, so later launches
        // show it only when the label is tapped.
        if(MainActivity.isFirstUse())
        {
            openProfileInfoDialog();
            MainActivity.setUsed();
        }

        if(MainActivity.isTablet())
        {
            // Ignore the orientation sensor
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    public void openProfileInfoDialog()
    {
        if(_cur_profile==0) {
            // Shows nothing for any profile other than 0; the OK button only dismisses the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

            alert.setTitle(getString(R.string.demonstration_account));
            alert.setMessage(getString(R.string.you_can_use_this_account) +
                    (MainActivity.isPro() ? getString(R.string.emptyField) : " " + getString(R.string.for_60_sec)) +
                    getString(R.string.with_this_account) + getString(R.string.you_can_also_use_wizin));

            // Set a positive button and its click listener on alert dialog
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Display the alert dialog on app interface
            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Backup and restore each ask for confirmation first; answering no closes the dialog
        // without touching any file.
        if (id == R.id.menu_backup)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(getString(R.string.settings_backup));
            alert.setMessage(R.string.confirm_backup);
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    configBackup();
                }
            });
            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.create().show();
            return true;
        }
        else if (id == R.id.menu_retore)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(getString(R.string.settings_restore));
            alert.setMessage(R.string.confirm_restore);
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // configRestore writes the preferences with apply(), which updates the
                    // in-memory values at once, so the profile sort and the restart below already
                    // see the restored data.
                    configRestore();

                    // Need to reset current profile number+reload SIP and media settings
                    _cur_profile = ConfigAccountsActivity.profilesSort();
                    SipStackWrapper.getInstance()._settings_changed = true;

                    // Reload all settings
                    Intent mIntent = getIntent();
                    // Finishing and relaunching with the same intent makes onCreate run again, so
                    // the label is rebuilt from the restored profile.
                    finish();
                    startActivity(mIntent);
                }
            });
            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.create().show();
            return true;
        }
        else if (id == R.id.menu_battery)
        {
            // Battery optimisation exemptions exist only from API 23, and older releases get a
            // toast instead of the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                String package_name = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                String messageToDisplay;
                // A null PowerManager is reported the same way as an app that is already exempt.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(package_name))
                    messageToDisplay = getString(R.string.battery_optim_is_enabled);
                else
                    messageToDisplay = getString(R.string.battery_optim_is_disabled);

                AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle(R.string.battery_optimization);
                alert.setMessage(messageToDisplay);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            Intent intent = new Intent();
                            // OK opens the system list of battery optimisation exemptions, where
                            // the user can change the setting.
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
                alert.show();
            }
            else
            {
                // Build.VERSION_CODES.M is the int 23, so the toast ends with that number.
                Toast.makeText(this, getString(R.string.feature_only_available_from) + Build.VERSION_CODES.M, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else if (id == R.id.menu_home)
        {
            // The profile sort runs before finishing so the profile order is settled when the user
            // leaves the menu; its return value is not used here.
            ConfigAccountsActivity.profilesSort();
            finish();
            return true;
        }

        // Returning false for any other item lets the platform handle it.
        return false;
    }

    private void configBackup()
    {
        // Check if we have the permission to access the user's external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppContext.get(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(AppContext.get(), R.string.you_have_no_permission_for_extStorage,Toast.LENGTH_LONG).show();
        else
        {
            File file = new File(Environment.getExternalStorageDirectory(), "backups");
            // A folder that cannot be created only raises a toast, and the backup goes on and
            // fails later when it copies or zips.
            if ((!file.exists()) && (!file.mkdir()))
                Toast.makeText(AppContext.get(), R.string.failed_to_create_backups_folder, Toast.LENGTH_LONG).show();

            file = new File(Environment.getExternalStorageDirectory() + "/backups", "WiZiN");
            if ((!file.exists()) && (!file.mkdir()))
                Toast.makeText(AppContext.get(), R.string.failed_to_create_backups_wz_folder, Toast.LENGTH_LONG).show();

            // Stale XML copies from an earlier run are cleared first, because archive() zips every
            // .xml file it finds in the folder.
            removeAllPrefFiles();

            // Make a copy of this config file
            int result = configFileBackup(file, "pref_file.xml");

            // Each step runs only while no earlier step returned -1; a missing file returns -2 and
            // does not stop the chain.
            if (result != -1) result = configFileBackup(file, "pref_file_media.xml");
            if (result != -1) result = configFileBackup(file, "pref_file_msg.xml");
            if (result != -1) result = configFileBackup(file, "pref_file_adv.xml");

            // Get the number of profiles from config
            SharedPreferences prefs_all = getSharedPreferences("pref_file", MODE_PRIVATE);
            int nb_profiles = prefs_all.getInt("stored_nb_profiles", 0);

            // Profile files are numbered from 1 to nb_profiles-1, so a count of 3 copies
            // pref_file_1.xml and pref_file_2.xml; the loop stops at the first profile file that
            // does not exist.
            for (int i = 1; i < nb_profiles && result != -1; i++) {
                // Make a copy of this profile file
                result = configFileBackup(file, "pref_file_" + i + ".xml");
                // result = -2 means the pref file doesn't exist
                if (result == -2) break;
            }

            // zip backup xml's into one zip file, then remove profile files
            if (archive() == 0) {
                // After zipping, the loose XML copies are removed, leaving wz_pref_bkp.zip and
                // lic.txt, which are not .xml and so survive.
                removeAllPrefFiles();
                // Save lickey to file
                if (MainActivity.LICKEY != null) {
                    File fileLic = new File(file.getPath() + "/lic.txt");
                    if (fileLic.exists()) {
                        if (!fileLic.delete()) {
                            Log.d(TAG, "Error deleting lic file");
                            result = -1;
                        }
                    }
                    try {
                        BufferedWriter output = new BufferedWriter(new FileWriter(fileLic));
                        output.write("lic=" + MainActivity.LICKEY);
                        output.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Error copying lic file. e=" + e);
                        result = -1;
                    }
                }
            } else result = -1;

            // Only -1 counts as failure, so a run in which some files were missing (-2) still
            // reports success.
            if (result != -1)
                Toast.makeText(getApplicationContext(), R.string.backup_successfull, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), R.string.backup_faild, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies one preference file into the backup folder, returning 0 on success, -2 when the
     * source does not exist and -1 when the copy throws, with a toast for the error.
     */
    private int configFileBackup(File file, String srcFile)
    {
        File del = new File(file,srcFile);
        // Any previous copy is removed first, and a failed delete is only logged before the copy
        // overwrites the file.
        if (del.exists())
        {
            if (!del.delete())
                Log.d(TAG, "Error deleting previous backup file");
        }

        // Preference files live in the shared_prefs folder beside the app's files folder, which is
        // why the path climbs one level from getFilesDir().
        File prefFile = new File(getApplicationContext().getFilesDir(), "../shared_prefs/"+srcFile);
        if (!prefFile.exists())
            return -2;

        File des = new File(file, srcFile);

        FileChannel source = null;
        FileChannel destination = null;
        try
        {
            FileInputStream f_input = new FileInputStream(prefFile);
            source = f_input.getChannel();
            FileOutputStream f_output = new FileOutputStream(des);
            destination = f_output.getChannel();
            // The whole source is transferred in one call, from position 0 up to its current size.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            f_input.close();
            f_output.close();
        }
        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.backup_faild) + " : " + e, Toast.LENGTH_LONG).show();
            return -1;
        }

        return 0;
    }

    /**
     * Zips every .xml file in backups/WiZiN into wz_pref_bkp.zip in the same folder, returning 0
     * on success and -1 on any exception; the zip itself does not end in .xml, so it never
     * includes itself.
     */
    private int archive()
    {
        String _SOURCEDIR = Environment.getExternalStorageDirectory() + "/backups/WiZiN";
        String _TARGETZIP = _SOURCEDIR + "/wz_pref_bkp.zip";
        byte data[] = new byte[2048];

        try
        {
            // Archive created, open an output stream and its zip variant
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(_TARGETZIP));
            ZipOutputStream out_zip = new ZipOutputStream(bos);

            // See java.util.zip :
            // [] A compression method match with a ZipEntry.set()
            // [] a compression level is set by ZipOutputStream.setLevel()
            out_zip.setMethod(ZipOutputStream.DEFLATED);

            //  level = 0-9. Set a compression level, 0 to 9 (0 don't take much CPU time but compress badly while 9 compress well but takes longer.)
            out_zip.setLevel(1);

            Vector files_list = getFilesList(_SOURCEDIR);
            // A folder that cannot be listed yields an empty but valid archive.
            if (files_list != null) {
                for (int i = 0; i < files_list.size(); i++) {
                    String fileSrc = _SOURCEDIR + "/" + (String) files_list.elementAt(i);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileSrc), 2048);

                    // Add Entries to the Output zip archive - Relative names
                    out_zip.putNextEntry(new ZipEntry(new File(fileSrc).getName()));
                    int byteCount;

                    // Data moves in 2048-byte chunks until read() returns -1 at the end of the
                    // file.
                    while ((byteCount = bis.read(data, 0, 2048)) != -1) {
                        out_zip.write(data, 0, byteCount);
                    }

                    out_zip.closeEntry();
                    bis.close();
                }
            }
            out_zip.close();
            bos.close();
        }
        catch (Exception e)
        {
            return -1;
        }
        return 0;
    }

    /**
     * With no backup folder it only reports failure; otherwise result stays -1 unless the zip
     * extracts, so a missing or unreadable archive also ends in the failure toast.
     */
    private void configRestore()
    {
        // Check if we have the permission to access the user's external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(AppContext.get(), getString(R.string.you_have_no_permission_for_extStorage),Toast.LENGTH_LONG).show();
        else
        {
            String sdName = Environment.getExternalStorageDirectory() + "/backups/WiZiN";
            File file = new File(sdName);

            if(!file.exists())
            {
                Toast.makeText(getApplicationContext(), getString(R.string.retore_failed)+getString(R.string.no_backup_found), Toast.LENGTH_SHORT).show();
            }
            else
            {
                int result = -1;
                // Unzip backup files
                if (extract() == 0)
                {
                    // Restore this config file
                    result = configFileRestore(file, "pref_file");

                    // As in backup, a missing file (-2) does not stop the chain and only a parse
                    // failure (-1) does.
                    if (result != -1) result = configFileRestore(file, "pref_file_media");
                    if (result != -1) result = configFileRestore(file, "pref_file_msg");
                    if (result != -1) result = configFileRestore(file, "pref_file_adv");

                    // Get the number of profiles from config
                    SharedPreferences prefs_all = getSharedPreferences("pref_file", MODE_PRIVATE);
                    int nb_profiles = prefs_all.getInt("stored_nb_profiles", 0);

                    for (int i = 1; i < nb_profiles && result != -1; i++)
                        result = configFileRestore(file, "pref_file_" + i);

                    // The extracted XML copies are deleted whatever the result, leaving only the
                    // zip and lic.txt in the folder.
                    removeAllPrefFiles();

                    // Restore lic key from file
                    File fileLic = new File(sdName + "/lic.txt");
                    if (fileLic.exists())
                    {
                        try
                        {
                            BufferedReader input = new BufferedReader(new FileReader(fileLic));
                            String line;

                            // Only the first line that starts with "lic=" is copied, whole, into
                            // lic.txt under the app's external files folder; a file without such a
                            // line writes nothing.
                            while ((line = input.readLine()) != null)
                            {
                                if (line.startsWith("lic="))
                                {
                                    File fileLicOut = new File(getApplicationContext().getExternalFilesDir(null), "lic.txt");
                                    BufferedWriter output = new BufferedWriter(new FileWriter(fileLicOut));
                                    output.write(line);
                                    output.close();
                                    break;
                                }
                            }
                            input.close();
                        }
                        catch (Exception e)
                        {
                            // A licence restore error is only logged and does not change the
                            // result shown to the user.
                            Log.d(TAG, "Error restoring lic. e=" + e);
                        }
                    }
                }

                if (result != -1)
                    Toast.makeText(getApplicationContext(), R.string.retore_success, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), R.string.retore_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses one backed-up SharedPreferences XML file and merges its entries into the preference
     * file of the same name, returning 0, -2 when the file is absent, or -1 when parsing throws.
     */
    private int configFileRestore(File file, String srcFile)
    {
        File source = new File(file,srcFile + ".xml");
        if (!source.exists())
            return -2;

        // Keys are only added or overwritten, so a key that exists now but is absent from the
        // backup keeps its current value.
        SharedPreferences prefs = getSharedPreferences(srcFile, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        try
        {
            FileInputStream fis = new FileInputStream(source);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DTDs where the parser supports it
            try
            {
                // Where the parser does not accept this feature, the exception is ignored and
                // parsing goes on with its default settings.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ignored)
            {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(fis);
            Element documentElement = dom.getDocumentElement();

            Node node = documentElement.getFirstChild();
            // Only the direct children of the root element are read; text nodes between them are
            // skipped by the switch on node type.
            while (null != node)
            {
                switch (node.getNodeType())
                {
                    case Node.ELEMENT_NODE:
                        Element curNode = (Element) node;
                        String tag = curNode.getNodeName();
                        String name = curNode.getAttribute("name");

                        if(tag != null)
                        {
                            // Only string, int and boolean entries are restored, and entries with
                            // any other tag are skipped.
                            switch (tag)
                            {
                                case "string":
                                {
                                    String value = curNode.getTextContent();
                                    if (value != null) edit.putString(name, value);
                                    break;
                                }
                                case "int":
                                {
                                    String value = curNode.getAttribute("value");
                                    // DOM returns an empty string for a missing attribute, so an
                                    // int entry without a value makes parseInt throw, and the
                                    // whole file then returns -1.
                                    if (value != null) edit.putInt(name, Integer.parseInt(value));
                                    break;
                                }
                                case "boolean": {
                                    String value = curNode.getAttribute("value");
                                    // Any value other than exactly "true", including a missing
                                    // one, is stored as false.
                                    if (value != null) edit.putBoolean(name, value.equals("true"));
                                    break;
                                }
                            }
                        }
                        break;
                }
                node = node.getNextSibling();
            }
        }
        catch (Exception e)
        {
            return -1;
        }
        // Nothing is written unless the whole file parsed, because the exception path returns
        // before apply().
        edit.apply();

        return 0;
    }

    /**
     * Unzips wz_pref_bkp.zip into its own folder, returning -1 when the zip is missing or any
     * exception is thrown, and 0 otherwise.
     */
    private int extract()
    {
        String _ZIPDIR = Environment.getExternalStorageDirectory() + "/backups/WiZiN";
        String _ZIPFILENAME = _ZIPDIR + "/wz_pref_bkp.zip";
        byte data[] = new byte[2048];
        BufferedOutputStream bos;
        File z = new File(_ZIPFILENAME);

        if(!z.exists()) return -1;

        // Delete before unzip
        removeAllPrefFiles();

        try
        {
            // Create an input stream, a zip input stream and initialize an entry object
            ZipEntry entry;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(_ZIPFILENAME));
            ZipInputStream zis = new ZipInputStream(bis);

            while ((entry = zis.getNextEntry()) != null)
            {
                int byteCount;
                // Keep only the file name so entries cannot escape the backup folder
                String fileDst = _ZIPDIR + "/" + new File(entry.getName()).getName();

                // A file already present with the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(fileDst);
                bos = new BufferedOutputStream(fos, 2048);

                // Each read stops at the end of the current entry, so this loop copies exactly one
                // file.
                while ((byteCount = zis.read(data, 0, 2048)) != -1)
                {
                    bos.write(data, 0, byteCount);
                }
                bos.flush();
                bos.close();
            }
            zis.close();
            bis.close();
        }
        catch (Exception e)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Deletes every .xml file in backups/WiZiN, logging each file it fails to delete; the zip and
     * lic.txt are kept because they do not end in .xml.
     */
    private void removeAllPrefFiles()
    {
        String sdName = Environment.getExternalStorageDirectory() + "/backups/WiZiN";

        Vector files_list = getFilesList(sdName);
        if (files_list != null)
        {
            // While there remains a profile file that has not yet been read
            for (int i=0; i < files_list.size();i++)
            {
                File profile_file = new File(sdName + "/" + (String) files_list.elementAt(i));
                if (!profile_file.delete()) Log.d(TAG, "Error deleting profile file");
            }
        }
    }

    /*
    * Returns the .xml files alphabetically from the given directory, or null when it cannot be listed
    */
    private Vector<String> getFilesList(String path)
    {
        // list() returns null when the folder does not exist or cannot be read, and that null is
        // passed on to the callers, which then skip their work.
        String []files_name = new File(path).list();
        String name_min;
        int i;
        Vector file_vect = new Vector();
        Vector<String> sorted_files_list = new Vector<String>();

        if (files_name == null)
            return null;

        // Filter the profile elements
        for (String file_name : files_name)
            if (file_name.endsWith(".xml")) //profile file ends with ".xml"
                file_vect.addElement(file_name);

        // Selection sort: each pass moves the smallest remaining name to the result, so n files
        // take n passes over a shrinking list.
        while (file_vect.size() > 0)
        {
            name_min = (String) file_vect.elementAt(0);
            for (i = 0; i < file_vect.size(); i++)
            {
                String name = (String) file_vect.elementAt(i);
                // The order is by String.compareTo, which compares character codes, so
                // "pref_file_10.xml" sorts before "pref_file_2.xml".
                if (name.compareTo(name_min) < 0)
                    name_min=name;
            }
            sorted_files_list.addElement(name_min);
            // Names in one folder are unique, so removing the first match removes exactly the name
            // that was just added.
            file_vect.removeElement(name_min);
        }
        return sorted_files_list;
    }
}
