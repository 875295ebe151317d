package com.melvotra.wizin.base;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotra.wizin.base.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start (not a test): Robolectric as the host, this class as Android's launcher. It stores the
 * account a user would have entered (user -Dwizin.user, default 1000, on the local registrar), launches
 * WelcomeActivity, follows it to MainActivity, lets the profile register and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String user = System.getProperty("wizin.user", "1000");
        Harness.profile(user, 1, 0, 39000);
        MainActivity main = Harness.startApp().get();
        boolean registered = Harness.waitStatus(2, 15000);
        Harness.waitFor(() -> false, 500);
        System.out.println("== WiZiN home screen (" + (registered ? "registered" : "not registered") + " as " + user + ") ==");
        dump(main.getWindow().getDecorView(), "");
        main.findViewById(R.id.button_reg).performLongClick();
        System.out.println("== registration info ==\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(main).clickMenuItem(R.id.menu_quit); // the user ends the app with the menu's Quit
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = null;
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
            line = v.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")";
            if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"" + (v.isEnabled() ? "" : " disabled");
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                if (res > 0) line += " image " + v.getResources().getResourceEntryName(res);
            }
            System.out.println(indent + line);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), line == null ? indent : indent + "  ");
    }
}
