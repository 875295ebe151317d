/*
 * Checks that starting the app reaches the home screen with its three tabs and discovery button,
 * and that dialpad keys type into the number field.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.melvotra.wizin.base.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void welcomeOpensHomeScreenWithTabsAndDialpad() {
        MainActivity main = Harness.startApp().get();
        for (int id : new int[] { R.id.button_dialpadTab, R.id.button_historyTab, R.id.button_contactsTab, R.id.button_discov })
            assertNotNull(main.findViewById(id));
        // Keys append in press order, so 5 then * gives "5*".
        main.findViewById(R.id.button_num5).performClick();
        main.findViewById(R.id.button_star).performClick();
        assertEquals("5*", ((EditText) main.findViewById(R.id.editTextNm)).getText().toString());
    }
}
