/*
 * Shows the pro promotion layout and returns to the about screen when it is tapped.
 */
package com.melvotra.wizin.base.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

public class AboutProActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_pro);

        // Onclick to go back to the about screen
        RelativeLayout aboutView = findViewById(R.id.AboutProLayout);
        aboutView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // This starts a new AboutActivity rather than finishing, so the about screen is
                // pushed on top again.
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        if (MainActivity.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
}
