/*
 * Hosts the m5000_pa_layout screen, fixing the orientation on tablets. When the Back key is
 * pressed it opens MsgActivity. The key is still passed on to the default handling afterwards.
 */
package com.melvotra.wizin.base.m5000;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.ui.MainActivity;

public class PaActivity extends FragmentActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m5000_pa_layout);
								
		if (MainActivity.isTablet()) {
			// ignore the orientation sensor on tablets
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only Back is intercepted, and every key still reaches super.onKeyDown below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent;

			myIntent = new Intent(getApplicationContext(), MsgActivity.class);
			startActivity(myIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
