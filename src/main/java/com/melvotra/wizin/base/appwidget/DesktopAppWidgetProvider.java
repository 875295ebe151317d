/*
 * Drives a home-screen widget whose single button shows and toggles SIP registration. onUpdate
 * draws each widget from the stack state read under SipStackWrapper.DATA_LOCK and wires the button
 * to a broadcast back to this provider. onReceive handles that broadcast by registering or
 * unregistering while holding the same lock. The static setreged, setunreg and setregin methods
 * push an image to every instance directly. All paths share one static RemoteViews, so each draw
 * also changes the image kept for later updates.
 */
package com.melvotra.wizin.base.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;

public class DesktopAppWidgetProvider extends AppWidgetProvider {
    // ACTION
    private static final String ACTION_WIDGET_CLICK = R.class.getPackage().getName() + ".APPWIDGET_CLICK";

    // Views
    private static RemoteViews views = new RemoteViews(R.class.getPackage().getName(), R.layout.appwidget);

    // -------------------------------------------------------------------------
    // Override
    // -------------------------------------------------------------------------
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Lancement du click sur le bouton
        for (int id : appWidgetIds) {
            // Intent to action
            Intent intent = new Intent(context, DesktopAppWidgetProvider.class);
            intent.setAction(ACTION_WIDGET_CLICK);

            // Pending Intent
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.toggle_button_widget, pi);

            // Mise à jour du widget
            synchronized (SipStackWrapper.DATA_LOCK) {
                SipStackWrapper stack = SipStackWrapper.getInstance();
                if (stack.isRunning() == false) {
                    views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_unreg);
                }
                else {
                    // 2 = enregistré, 0 = non enregistré, 1 = en cours d'enregistrement
                    switch (stack.getStatus()) {
                        // A status other than these three matches no case and leaves whatever
                        // image the shared views already hold.
                        case SipStackWrapper.REGISTERED:
                            views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_reged);
                            break;
                        case SipStackWrapper.IDLE:
                            views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_unreg);
                            break;
                        case SipStackWrapper.REGISTERING:
                            views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_regin);
                            break;
                    }
                }
            }
            // Each id is pushed inside the loop, after its image is chosen.
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first on every broadcast, before the click handling reads the stack.
        AppContext.onInit(context);
        // Extraction de la bonne action
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_WIDGET_CLICK) == true) {
                // Bascule de l'enregistrement au clic
                synchronized (SipStackWrapper.DATA_LOCK) {
                    SipStackWrapper stack = SipStackWrapper.getInstance();
                    // Clicks while the stack is not running are ignored; the return also skips
                    // super.onReceive, which has nothing to do for this custom action.
                    if (stack.isRunning() == false) {
                        return;
                    }

                    // Registered or registering leads to unregister, idle leads to register; the
                    // image is not changed here, so it waits for the next update or a static
                    // setter call.
                    int status = stack.getStatus();
                    if (status == SipStackWrapper.REGISTERED) {
                        stack.unregister();
                    }
                    else
                    if (status == SipStackWrapper.IDLE) {
                        stack.register();
                    }
                    else
                    if (status == SipStackWrapper.REGISTERING) {
                        stack.unregister();
                    }
                }
            }
        }

        // Passes standard widget broadcasts such as APPWIDGET_UPDATE on to AppWidgetProvider,
        // which calls onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * On enregistre
     */
    public static void setreged(Context context) {
        views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_reged);
        // Mise à jour
        ComponentName widgetComp = new ComponentName(context, DesktopAppWidgetProvider.class);
        AppWidgetManager wManager = AppWidgetManager.getInstance(context);
        wManager.updateAppWidget(widgetComp, views);
    }

    /**
     * On désenregistre
     */
    public static void setunreg(Context context) {
        // Same path as setreged, with the unregistered image.
        views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_unreg);
        // Mise à jour
        ComponentName widgetComp = new ComponentName(context, DesktopAppWidgetProvider.class);
        AppWidgetManager wManager = AppWidgetManager.getInstance(context);
        wManager.updateAppWidget(widgetComp, views);
    }

    /**
     * On enregistre en cours d'enregistrement
     */
    public static void setregin(Context context) {
        // Same path as setreged, with the registering image.
        views.setImageViewResource(R.id.toggle_button_widget, R.drawable.appwidget_regin);
        // Mise à jour
        ComponentName widgetComp = new ComponentName(context, DesktopAppWidgetProvider.class);
        AppWidgetManager wManager = AppWidgetManager.getInstance(context);
        wManager.updateAppWidget(widgetComp, views);
    }
}
