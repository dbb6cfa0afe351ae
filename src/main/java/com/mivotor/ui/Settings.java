/*
 * Builds the settings screen in code and stores its values in AppConfig's preferences file. It
 * covers account login and password, date and unit formats, meter linking, meter information,
 * spoken results and posting options. Each preference uses a key from AppConfig and starts from
 * AppConfig's current value, and the MyGlucoHealth version flags decide which posting entries
 * appear. A Bluetooth helper created in onCreate runs meter linking on a background thread and
 * builds every dialog requested through onCreateDialog; onDestroy destroys it. When the helper
 * reports STATE_LINK, the listener callback carries out the follow-up steps.
 */
package com.mivotor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.mivotor.MyGlucoHealth;
import com.mivotor.R;
import com.mivotor.model.AppConfig;
import com.mivotor.model.Bluetooth;
import com.mivotor.model.BluetoothConnectListener;
import com.mivotor.model.Results;
import com.mivotor.util.Logger;

/**
 * 
 * Preference activity class represents application settings view
 *
 */
public class Settings extends PreferenceActivity implements BluetoothConnectListener {

	/**
	 * Created in onCreate and set to null in onDestroy; meter linking and all managed dialogs go
	 * through it.
	 */
	private Bluetooth mBluetooth;

	/** Called when activity first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are stored in AppConfig's file, separate from the default shared preferences.
		getPreferenceManager().setSharedPreferencesName(AppConfig.PREFERENCES_FILE_NAME);
		// The file name is set before the hierarchy is built, so the keyed preferences are saved
		// to that file.
		setPreferenceScreen(createPreferenceHierarchy());
		//is used to launch linking the meter
		mBluetooth = new Bluetooth(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBluetooth != null) {
			mBluetooth.destroy();
			mBluetooth = null;
		}
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		{
			// Inline preferences
			PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
			dialogBasedPrefCat.setTitle(R.string.account);
			root.addPreference(dialogBasedPrefCat);

			// Login Text Pref (EditText)
			EditTextPreference loginTextPref = new EditTextPreference(this);
			loginTextPref.setDialogTitle(R.string.account_login);
			loginTextPref.setKey(AppConfig.KEY_USER);
			loginTextPref.setTitle(R.string.account_login);
			// setText also saves the value under the key, so AppConfig's current login is written
			// back every time the screen is built.
			loginTextPref.setText(AppConfig.getInstance().getUsername());
			// An e-mail text field, with the no-suggestions flag added to it.
			loginTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// OR-ing keeps the e-mail variation set on the line above; passing the flag alone
			// would drop it.
			loginTextPref.getEditText().setInputType(loginTextPref.getEditText().getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			dialogBasedPrefCat.addPreference(loginTextPref);

			// Password Text Pref (EditText) )
			EditTextPreference passwTextPref = new EditTextPreference(this);
			passwTextPref.setDialogTitle(R.string.account_password);
			passwTextPref.setKey(AppConfig.KEY_PASSWORD);
			passwTextPref.setTitle(R.string.account_password);
			passwTextPref.setText(AppConfig.getInstance().getPassword());
			EditText passwordEditText = passwTextPref.getEditText();
			PasswordTransformationMethod transMethod = new PasswordTransformationMethod();
			// Masks the characters shown while the password is typed in the dialog.
			passwordEditText.setTransformationMethod(transMethod);
			dialogBasedPrefCat.addPreference(passwTextPref);
		}
		{
			// Inline preferences
			PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
			dialogBasedPrefCat.setTitle(R.string.choice);
			root.addPreference(dialogBasedPrefCat);

			// Selection Option Pref (ListDialog)
			ListPreference datePref = new ListPreference(this);
			datePref.setEntries(R.array.date_type);
			// Every list preference here uses array_values, and each one is seeded with index 1
			// for the US or enabled choice and 0 otherwise.
			datePref.setEntryValues(R.array.array_values);
			datePref.setDialogTitle(R.string.date_title);
			datePref.setKey(AppConfig.KEY_DATE_FORMAT);
			datePref.setTitle(R.string.date_title);
			// setValueIndex also saves the matching entry value under the key.
			datePref.setValueIndex(AppConfig.getInstance().isUSAStandartTime() ? 1 : 0);
			dialogBasedPrefCat.addPreference(datePref);

			// Selection Option Pref (ListDialog)
			ListPreference unitPref = new ListPreference(this);
			unitPref.setEntries(R.array.unit_type);
			unitPref.setEntryValues(R.array.array_values);
			unitPref.setDialogTitle(R.string.units_title);
			unitPref.setKey(AppConfig.KEY_STANDARD_UNITS);
			unitPref.setTitle(R.string.units_title);
			unitPref.setValueIndex(AppConfig.getInstance().isUSAStandartUnits() ? 1 : 0);
			dialogBasedPrefCat.addPreference(unitPref);
		}
		{
			// Launch preferences
			PreferenceCategory launchPrefCat = new PreferenceCategory(this);
			launchPrefCat.setTitle(R.string.meter_information);
			root.addPreference(launchPrefCat);
			// Dialog
			DialogPreference linkMeter = new DialogPreference(this, null) {
				@Override
				protected void onDialogClosed(boolean positiveResult) {
					// Linking runs on its own thread so the settings UI stays responsive while the
					// helper works.
					if(positiveResult) {
						new Thread() {
							@Override
							public void run() {
								super.run();
								mBluetooth.linkMeter();
							}
						}.start();
					} else if (AppConfig.getInstance().isFirst()) {
						AppConfig.getInstance().setFirst(false);
					}
					// The base call runs after the handling above so DialogPreference completes
					// its normal close.
					super.onDialogClosed(positiveResult);
				}
			};

			linkMeter.setDialogIcon(R.drawable.alert_dialog_icon);
			linkMeter.setTitle(R.string.link_meter);
			// The message differs depending on whether a meter link is already stored (non-empty)
			// or not.
			if (AppConfig.getInstance().getMeterLink().length() != 0) {
				linkMeter.setDialogMessage(R.string.push_left_button2);
			} else {
				linkMeter.setDialogMessage(R.string.push_left_button);
			}
			launchPrefCat.addPreference(linkMeter);

			// Launch preferences
			PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
			// Tapping this entry opens Options as a separate activity.
			intentPref.setIntent(new Intent(this, Options.class));
			intentPref.setTitle(R.string.meter_information);
			launchPrefCat.addPreference(intentPref);
		}
		{
			// Inline preferences
			PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
			inlinePrefCat.setTitle(R.string.sound_settings);
			root.addPreference(inlinePrefCat);

			// Toggle preference
			CheckBoxPreference togglePref = new CheckBoxPreference(this);
			togglePref.setKey(AppConfig.KEY_SPEAKING_RESULTS);
			togglePref.setTitle(R.string.sound);
			togglePref.setSummaryOn("sound is on");
			togglePref.setSummaryOff("sound is off");
			// setChecked saves AppConfig's current speaking setting under the key.
			togglePref.setChecked(AppConfig.getInstance().isSpeakingResults());
			inlinePrefCat.addPreference(togglePref);
		}
		{
			// Inline preferences
			PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
			dialogBasedPrefCat.setTitle(R.string.posting_options);
			root.addPreference(dialogBasedPrefCat);

			// Server option Pref (ListDialog)
			ListPreference serverPref = new ListPreference(this);
			serverPref.setEntries(R.array.server_type);
			serverPref.setEntryValues(R.array.array_values);
			serverPref.setDialogTitle(R.string.server_title);
			serverPref.setKey(AppConfig.KEY_COUNTRY);
			serverPref.setTitle(R.string.server_title);
			serverPref.setValueIndex(AppConfig.getInstance().isUSAversion() ? 1 : 0);

			// The server choice is shown only when neither the OVI nor the CHINA build flag is
			// set.
			if(!MyGlucoHealth.OVI_VERSION && !MyGlucoHealth.CHINA_VERSION) {
				dialogBasedPrefCat.addPreference(serverPref);
			}

			// Dialog
			DialogPreference resetHist = new DialogPreference(this, null) {
				@Override
				protected void onDialogClosed(boolean positiveResult) {
					// On confirm, the history is emptied and saved, and the last sync value is
					// cleared, before the user is told.
					if(positiveResult) {
						Results.getInstance().clear();
						Results.getInstance().save();
						AppConfig.getInstance().setLastSync("");
						Logger.notifyUser(getApplicationContext(), getString(R.string.history_erased));
					}
					super.onDialogClosed(positiveResult);
				}
			};

			resetHist.setDialogIcon(R.drawable.alert_dialog_icon);
			resetHist.setTitle(R.string.history);
			resetHist.setDialogMessage(getString(R.string.history_reset));
			dialogBasedPrefCat.addPreference(resetHist);

			// Upload option Pref (ListDialog)
			ListPreference uploadPref = new ListPreference(this);
			uploadPref.setEntries(R.array.upload_type);
			uploadPref.setEntryValues(R.array.array_values);
			uploadPref.setDialogTitle(R.string.upload_title);
			uploadPref.setKey(AppConfig.KEY_HTTP_MODE);
			uploadPref.setTitle(R.string.upload_title);
			uploadPref.setValueIndex(AppConfig.getInstance().isHTTPUploading() ? 1 : 0);

			// Bluetooth upload option Pref (ListDialog)
			ListPreference oviuploadPref = new ListPreference(this);
			oviuploadPref.setEntries(R.array.upload_ovi);
			oviuploadPref.setEntryValues(R.array.array_values);
			oviuploadPref.setDialogTitle(R.string.oviupload_title);
			oviuploadPref.setKey(AppConfig.KEY_BLUETOOTH_UPLOAD);
			oviuploadPref.setTitle(R.string.oviupload_title);
			oviuploadPref.setValueIndex(AppConfig.getInstance().isBluetoothUploading() ? 1 : 0);
			// The Bluetooth upload choice appears only in the OVI build.
			if(MyGlucoHealth.OVI_VERSION) {        	  
				dialogBasedPrefCat.addPreference(oviuploadPref);
			}
		}
		return root;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (MyGlucoHealth.LOGGING_ON)
			Logger.debug("Settings.onCreateDialog: " + id);
		// Every dialog id on this screen goes to the Bluetooth helper, which stays non-null from
		// onCreate until onDestroy.
		return mBluetooth.createDialog(id);
	}


	@Override
	public void onBluetoothConnected(final Bluetooth bluetooth, int state) {
		// Only STATE_LINK triggers the follow-up: serial sync, meter power-off, then the success
		// message, in that order.
		if (state == STATE_LINK) {
			bluetooth.syncSerial();
			bluetooth.turnOffMeter();
			bluetooth.showMessage(getString(R.string.link_meter_success));
		}
	}
}
