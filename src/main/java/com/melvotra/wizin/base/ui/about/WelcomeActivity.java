/*
 * Start-up screen that initializes the app only once. If AppContext already exists, it sends the
 * user straight to the call screen when a call is active, otherwise to MainActivity. Otherwise it
 * initializes AppContext, shows the welcome layout and starts a background thread. That thread
 * records the version, builds the codecs, audio devices, RTP processor and two contact caches,
 * then launches MainActivity on the UI thread.
 */
package com.melvotra.wizin.base.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.contacts.ContactManager;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;
import com.melvotra.wizin.base.ui.call.CallActivity;

public class WelcomeActivity extends Activity {
    private static final String LOG_TAG = "WelcomeActivity";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // Bind on first  startup
        if (AppContext.get() != null) {

            // already bind, no start, go straigth to main
            // May call in progress ??
            Intent intent;
            // An INCALL status means a call is running, so the user is sent back to the call
            // screen rather than the main screen.
            if (SipStackWrapper.getInstance().getStatus() == SipStackWrapper.INCALL) {
                intent = new Intent(this, CallActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }

            startActivity(intent);
            return;
        }

        // quicky  create this for runtime
        AppContext.onInit(this);

        // Create view
        setContentView(R.layout.welcome);

        // Set the label texts

        ImageView wizinlogo = findViewById(R.id.ImageViewLogoWiZinWelcome);
        wizinlogo.setImageResource(R.drawable.logowizin);

        final TextView version = (TextView) findViewById(R.id.txtWelcomeVersion);

        if (MainActivity.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        Log.d(LOG_TAG, "Thread starting");
        // Create a new Thread to do initializations (native library, codecs, caches)
        Thread bindingThread = new Thread() {
            public void run() {

                // Tells Java networking to prefer IPv4 sockets; it is set first in the thread,
                // before the stack setup steps below run.
                System.setProperty("java.net.preferIPv4Stack", "true");

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versionName = pInfo.versionName;
                    Log.v(LOG_TAG, "Version=" + versionName + " pkg=" + getPackageName());
                    MainActivity.setVersion(versionName);
                    // The label is a view, so it is set on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            version.setText(MainActivity.getVersion());
                        }
                    });
                } catch (Exception e) {
                    // If the version lookup fails, the version stays unset and the label keeps its
                    // layout text, but initialization still continues.
                    Log.e(LOG_TAG, "Cannot get app version : " + e);
                }

                // Init codecs
                MainActivity.buildCodecPCMA();
                // These steps run one after another on this background thread, so MainActivity is
                // only started once every one of them has returned.
                MainActivity.buildCodecPCMU();
                MainActivity.loadG729Lib();
                MainActivity.buildAudioDevices();
                MainActivity.buildRtpProcessor();

                // Set Caches
                ContactManager.buildContactsCache("call_history_pref_file");
                // One cache is built for each history preferences file, calls and then messages.
                ContactManager.buildContactsCache("message_history_pref_file");

                // Views and activity launches must run on the UI thread, so the final step is
                // posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI Task
                        TextView wait = (TextView) findViewById(R.id.txtWelcomeWait);
                        wait.setText(R.string.loading);

                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                });
                // This log can appear before the posted runnable has run.
                Log.d(LOG_TAG, "Thread finished");
            }
        };
        bindingThread.start();
    }
}
