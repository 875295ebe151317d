/*
 * Robolectric tests of the About and Help entries of the main menu, run against the app once the
 * stack reports a base licence.
 */
package com.melvotra.wizin.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.about.AboutActivity;
import com.melvotra.wizin.base.ui.about.AboutProActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutTest {

    /**
     * Each test calls start itself, which stores the main screen in SettingsTest.main for the
     * tests to read views from.
     */
    static void start() {
        Harness.profile("1608", 0, 0, 39690);
        SettingsTest.main = Harness.startApp();
        // the licence is checked when the stack starts: the base licence gives 3 channels
        assertTrue(Harness.waitFor(() -> SipStackWrapper.getInstance().getJSCMaxChannels() == 3, 10000));
    }

    @Test
    public void a_aboutShowsVersionsAndTheBaseLicenceWithAdsAndLeadsToPro() {
        start();
        // The base edition shows the home screen's ad; the About screen is checked the same way
        // for its own ad.
        assertEquals(View.VISIBLE, SettingsTest.main.get().findViewById(R.id.adView).getVisibility());
        shadowOf(SettingsTest.main.get()).clickMenuItem(R.id.menu_about);
        ActivityController<AboutActivity> about = SettingsTest.next(SettingsTest.main, AboutActivity.class);
        Activity a = about.get();
        assertEquals("Version : 1.0", ((TextView) a.findViewById(R.id.textView_AppVersion)).getText().toString());
        // Expects the stack version and the 3-channel licence awaited in start, on two lines.
        assertEquals("JSC (SIP/RTP stack) : 1.0-r96\nLicence for 3 channels",
                ((TextView) a.findViewById(R.id.textView_JSCVersion)).getText().toString());
        assertEquals(a.getString(R.string.edition_base), ((TextView) a.findViewById(R.id.textView_pro)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adViewAbout).getVisibility());
        // The logo leads out of the app: only a VIEW intent carrying the site link is checked.
        a.findViewById(R.id.imageViewLogoMelvoTra).performClick();
        Intent web = Harness.nextStarted(5000);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.link_m2mweb), web.getDataString());
        a.findViewById(R.id.button_propromo).performClick();
        // A tap anywhere on the pro layout starts AboutActivity again, and a tap on the About
        // layout finishes the About screen.
        ActivityController<AboutProActivity> pro = SettingsTest.next(about, AboutProActivity.class);
        pro.get().findViewById(R.id.AboutProLayout).performClick();
        assertEquals(AboutActivity.class.getName(), Harness.nextStarted(5000).getComponent().getClassName());
        a.findViewById(R.id.AboutLayout).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void b_helpOpensTheDocumentation() {
        start();
        shadowOf(SettingsTest.main.get()).clickMenuItem(R.id.menu_help);
        Intent doc = Harness.nextStarted(5000);
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        // Help must open in a browser: a VIEW intent with the BROWSABLE category and the
        // documentation URL.
        assertTrue(doc.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(SettingsTest.main.get().getString(R.string.doc_url), doc.getDataString());
    }
}
