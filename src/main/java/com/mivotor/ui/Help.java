package com.mivotor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.mivotor.R;

/**
 * Shows how to use the application.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All of the help text comes from the layout.
		setContentView(R.layout.help);
	}
}
