/*
 * Hosts the m5000_playmsg_layout screen as a FragmentActivity. On tablets it also fixes the screen
 * orientation.
 */
package com.melvotra.wizin.base.m5000;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

public class PlayMsgActivity extends FragmentActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
								
		setContentView(R.layout.m5000_playmsg_layout);
								
		if (MainActivity.isTablet()) {
			// ignore the orientation sensor on tablets
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}
}
