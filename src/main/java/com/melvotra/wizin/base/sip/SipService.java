/*
 * Runs as a sticky started service whose only state is a static handle to the live instance plus a
 * notification counter. The network thread calls sendNotification, which uses that handle to post
 * an end-of-call message that opens the history screen when tapped. It returns false when no
 * instance is alive or no notification manager is available.
 */
package com.melvotra.wizin.base.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

/**
 * Keeps the process alive while the stack runs, and posts end-of-call notifications when no
 * screen treats removed calls.
 */
public class SipService extends Service {

    private static final String CHANNEL_ID = "wizin_calls";
    /**
     * Set in onCreate and cleared in onDestroy; volatile so the network thread reading it in
     * sendNotification sees the current value.
     */
    private static volatile SipService _instance = null;
    /**
     * Incremented before each notify so every message gets its own id and none replaces an earlier
     * one; only touched inside the synchronized sendNotification.
     */
    private static int _notifId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    @Override
    public void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }

    /**
     * Returns true when the message was posted; false when the service is not running.
     * thread : NETWORK
     */
    static synchronized boolean sendNotification(String msg) {
        SipService s = _instance;
        if (s == null)
            return false;
        NotificationManager nm = (NotificationManager)s.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return false;
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent to MainActivity with the SHOW_HISTORY action.
        Intent i = new Intent(s, MainActivity.class).setAction(s.getPackageName() + ".intent.SHOW_HISTORY");
        PendingIntent pi = PendingIntent.getActivity(s, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b;
        // From API 26 a builder needs a channel; creating one that already exists adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, s.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(s, CHANNEL_ID);
        }
        else
            b = new Notification.Builder(s);
        b.setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(s.getString(R.string.app_name))
            .setContentText(msg)
            .setContentIntent(pi)
            .setAutoCancel(true);
        nm.notify(++_notifId, b.build());
        return true;
    }
}
