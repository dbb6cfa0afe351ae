/*
 * Shows the meter serial number and last sync held in AppConfig; both are read once in onCreate
 * and set as given, so the screen shows later changes only when it is created again.
 */
package com.mivotor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mivotor.R;
import com.mivotor.model.AppConfig;

/**
 * Shows the linked meter's serial number and the last sync.
 */
public class Options extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		((TextView) findViewById(R.id.serial)).setText(AppConfig.getInstance().getSerialNumber());
		((TextView) findViewById(R.id.sync_info)).setText(AppConfig.getInstance().getLastSync());
	}
}
