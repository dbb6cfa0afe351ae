/*
 * Shows the about screen; onCreate only calls the superclass and inflates the about layout,
 * keeping no state.
 */
package com.mivotor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.mivotor.R;

/**
 * Shows what the application is.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
