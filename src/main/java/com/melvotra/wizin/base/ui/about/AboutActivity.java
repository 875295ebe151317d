/*
 * Shows the app version, the SIP/RTP stack version, the licensed channel count and the license
 * expiry or expired state. A tap anywhere on the layout closes the screen, and a tap on the logo
 * opens the web link in a browser. Pro builds show a pro label; other builds instead get a promo
 * button that opens AboutProActivity and a loaded banner ad.
 */
package com.melvotra.wizin.base.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

public class AboutActivity extends Activity {
    /**
     * Hidden on pro builds; otherwise it opens AboutProActivity.
     */
    Button _btn_propromo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // Onclick to dismiss this activity and return back to parent
        RelativeLayout aboutView = findViewById(R.id.AboutLayout);
        aboutView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        TextView txtAppVer = findViewById(R.id.textView_AppVersion);

        TextView txtBottomDescLink = findViewById(R.id.link_m2mweb);

        // The link view is null-checked because the layout may lack it; the other views are used
        // without a check.
        if (txtBottomDescLink != null) {
            txtBottomDescLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        ImageView btnM2MLogo = findViewById(R.id.imageViewLogoMelvoTra);
        btnM2MLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The target address comes from a string resource and is opened with a browsable
                // VIEW intent.
                intent.setData(Uri.parse(getString(R.string.link_m2mweb)));
                startActivity(intent);
            }
        });
        //account for pro version
        if (MainActivity.isPro())
            ((TextView) findViewById(R.id.textView_pro)).setText(R.string.pro);

        final String licExpires = MainActivity.getLicExpires();
        // With an expiry date, this yields a new line holding the localized "valid until" label
        // and the date in parentheses; without one it is empty.
        final String expText = licExpires == null ? "" : "\n(" + getString(R.string.valid_until) + ": " + licExpires + ")";
        String expired = expText;
        // An expired license replaces the expiry text entirely with the localized "expired" word
        // and " !".
        if (MainActivity.isLicExpired()) expired = " " + getString(R.string.expired) + " !";

        // Set the label texts
        txtAppVer.setText("Version : " + MainActivity.getVersion());

        // Two lines: the stack version, then "license for N channels" followed by the expiry or
        // expired text from above.
        String tvJSCText = "JSC (SIP/RTP stack) : " + SipStackWrapper.getInstance().getJSCVersion() + "\n" +
                getString(R.string.license_for) + " " + SipStackWrapper.getInstance().getJSCMaxChannels() + " " + getString(R.string.channels) + expired;

        TextView tvJSCTextView = findViewById(R.id.textView_JSCVersion);

        tvJSCTextView.setText(tvJSCText);

        _btn_propromo = (Button) findViewById(R.id.button_propromo);

        //Pro Promo
        if (MainActivity.isPro()) {
            _btn_propromo.setVisibility(View.GONE);
        } else {
            _btn_propromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("AboutActivity", "ctx=" + AppContext.get() + " appCtx=" + getApplicationContext());

                    Intent intent = new Intent(getApplicationContext(), AboutProActivity.class);
                    startActivity(intent);
                }
            });


            // ADS
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // The ad is requested only in the non-pro branch, so pro builds never load one.
            AdView adView = (AdView) findViewById(R.id.adViewAbout);
            adView.loadAd(adRequest);
        }
        // Tablets are held at a fixed orientation instead of rotating with the sensor.
        if (MainActivity.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

    }
}
