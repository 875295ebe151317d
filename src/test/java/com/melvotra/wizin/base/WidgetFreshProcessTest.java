/*
 * Builds one widget instance through Robolectric's shadow AppWidgetManager and checks which image
 * its provider put on the toggle button, with no activity started in the test.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.melvotra.wizin.base.appwidget.DesktopAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget in a process where no activity has run: its class loads and it shows the unregistered state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFreshProcessTest {

    @Test
    public void widgetWorksBeforeAnyActivity() {
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The shadow inflates R.layout.appwidget for a new id and has the provider update it, so
        // the view fetched next holds what the provider set.
        int id = shadowOf(awm).createWidget(DesktopAppWidgetProvider.class, R.layout.appwidget);
        ImageView toggle = shadowOf(awm).getViewFor(id).findViewById(R.id.toggle_button_widget);
        // getCreatedFromResId gives the resource the drawable was loaded from, so this passes only
        // when the toggle shows appwidget_unreg.
        assertEquals(R.drawable.appwidget_unreg, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }
}
