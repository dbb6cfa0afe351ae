/*
 * Main screen activity that wires the post and results buttons, runs a first-run setup chain of
 * dialogs, and drives meter reading and linking over Bluetooth. onStart opens the account dialog
 * while the config reports a first run. Confirming that dialog opens the date and unit dialog,
 * which in turn opens the link-meter dialog unless OVI_VERSION is set. The post button either
 * reads the linked meter through the shared Bluetooth helper or opens the upload screen, depending
 * on a config flag. The helper reports back through onBluetoothConnected with a state that selects
 * uploading results or storing the meter serial, and dialog ids not handled here are passed to
 * that helper.
 */
package com.mivotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.model.AppConfig;
import com.mivotor.model.Bluetooth;
import com.mivotor.model.BluetoothConnectListener;
import com.mivotor.model.WebUpload;
import com.mivotor.ui.About;
import com.mivotor.ui.Browser;
import com.mivotor.ui.Help;
import com.mivotor.ui.OviUpload;
import com.mivotor.ui.Settings;
import com.mivotor.util.Logger;

import java.util.Date;
import java.util.Locale;

/**
 * This is the main window of the application.
 */
public class MyGlucoHealth extends Activity implements BluetoothConnectListener {

	public static final String TAG = "MyGlucoHealth";
	
	/**
	 * When true, postResults skips every adapter check and calls readMeter with a null device, and
	 * showSystemInfo forces first-run setup on every create.
	 */
	public static boolean DEBUG_BLUETOOTH = false;
	
	/**
	 * When true, a first run opens the extra name and email dialog before the account dialog, the
	 * server choice is hidden and forced to USA, and meter linking is replaced by turning
	 * Bluetooth uploading off.
	 */
	public static boolean OVI_VERSION = false;

	/**
	 * When true, the server spinner and its label are set GONE in the account dialog, so no server
	 * choice is shown.
	 */
	public static boolean CHINA_VERSION = false;

	public static boolean LOGGING_ON = false; // enables / disables logging
	
	// Request code used when asking the user to enable bluetooth
	public static final int REQUEST_ENABLE_BT_WHILE_LINKING = 100;
	
    /**
     * Ids for showDialog; any other id falls through to the Bluetooth helper's createDialog, so
     * helper dialog ids must stay clear of 100 to 103.
     */
    private static final int DIALOG_ACCOUNT = 100;
    private static final int DIALOG_DATE_UNIT = 101;
    private static final int DIALOG_LINK_METER = 102;
    private static final int DIALOG_OVI_ACCOUNT = 103;

    /**
     * Set to the current instance in onCreate so other code can reach a Context statically;
     * nothing here clears it.
     */
    public static Context mainContext = null;

    /**
     * Shared by postResults, the dialog callbacks and the default branch of onCreateDialog; it is
     * built at the end of onCreate.
     */
    private Bluetooth mBluetooth = null;

    private View.OnClickListener mPostListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The config flag picks the path: true reads the linked meter directly over Bluetooth,
        	// false opens the upload screen. The OVI first-run chain sets it to false.
        	if(AppConfig.getInstance().isBluetoothUploading()) {
        		postResults();
        	} else {
        		startActivity(new Intent(MyGlucoHealth.this, OviUpload.class));
        	}
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainContext = this;
        
        setContentView(R.layout.main);

        // Button post
        Button btn_Post = (Button) findViewById(R.id.post);
        btn_Post.setOnClickListener(mPostListener);

        // Button showresult
        Button btnResults = (Button) findViewById(R.id.btn_results);
        btnResults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MyGlucoHealth.this, Browser.class));
			}
		});

        showSystemInfo();
        
        mBluetooth = new Bluetooth(this);
    }
    
    private void showSystemInfo() {
        if (LOGGING_ON) {
        	Logger.debug("=== START APPLICATION! ===");

        	// show current date for syslog analyze 
        	Logger.debug("Date: " + new Date().toString());
        	// show current locale
        	Logger.debug("Locale: " + Locale.getDefault());
        }
        
        // display information about the android screen size
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the display size in pixels and the density scale, which are only used for
        // the log line below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        String str_ScreenSize = "The Android Screen is: " + dm.widthPixels 
			+ " x " + dm.heightPixels + " density: " + dm.density;
        if (LOGGING_ON) {
        	Logger.debug(str_ScreenSize);
        }	
        
        if (DEBUG_BLUETOOTH) {
            // Resetting the first-run flag makes onStart show the setup dialogs again on each
            // create while debugging Bluetooth.
            AppConfig.getInstance().setFirst(true);
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
		// Show alert dialog if not settings information provided
		if(AppConfig.getInstance().isSettingsOK() == false) {
			Logger.notifyUser(this, getString(R.string.no_account_info));
		}

    	// Show edit account dialog on first run
		if(AppConfig.getInstance().isFirst()) {
            if(OVI_VERSION) {
            	showDialog(DIALOG_OVI_ACCOUNT);
        	} else {
        		showDialog(DIALOG_ACCOUNT);
        	}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
         * Inflate the menu which has all the key items. Adding items in XML gives the ability to localize menu title.
         */
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The home item is disabled on this screen; the other inflated items keep their state.
        menu.findItem(R.id.home).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * Simply reacts to the menu item which is selected.
         */
        Intent intent;

        // Each known item opens its screen and returns true to mark the selection handled; unknown
        // ids return false so the framework can handle them.
        switch (item.getItemId()) {
        case R.id.help: {
            intent = new Intent(this, Help.class);
            startActivity(intent);
            return true;
        }
        case R.id.browser: {
            intent = new Intent(this, Browser.class);
            startActivity(intent);
            return true;
        }
        case R.id.settings: {
            intent = new Intent(this, Settings.class);
            startActivity(intent);
            return true;
        }
        case R.id.about: {
            intent = new Intent(this, About.class);
            startActivity(intent);
            return true;
        }
        default:
            return false;
        }
    }

    // Post results
    private void postResults() {
        if (LOGGING_ON) {
            Logger.debug("entry function: postResult");
        }

        try {
            // Debug mode must work without bluetooth
            if (MyGlucoHealth.DEBUG_BLUETOOTH) {
        		// In debug mode only the stored link and the account settings are checked, and
        		// readMeter receives a null device instead of one built from the address.
        		String deviceAddress = AppConfig.getInstance().getMeterLink();
        		// A null or empty stored address means no meter has been linked yet, so the user
        		// is told to link one.
        		if (deviceAddress != null && deviceAddress.equals("") == false) {
        			// Check if settings information provided
        			if (AppConfig.getInstance().isSettingsOK()) {
        				mBluetooth.readMeter(this, null);
        			} else {
        				Logger.notifyUser(this, getString(R.string.no_account_info));
        			}
        		} else {
        			Logger.notifyUser(this, getString(R.string.no_meter_info));
        		}
            } else {
        		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        		if (mBluetoothAdapter == null) {
        			Logger.notifyUser(this, getString(R.string.no_bluetooth));
        			return;
        		} else {
        			// If Bluetooth is off, the user is asked to enable it and the method returns
        			// without reading; the answer comes back with REQUEST_ENABLE_BT_WHILE_LINKING
        			// as its request code.
        			if (mBluetoothAdapter.isEnabled() == false) {
        				// Alert the user of bluetooth is off
        				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        				startActivityForResult(enableIntent, REQUEST_ENABLE_BT_WHILE_LINKING);
        				return;
        			} else {
                		String deviceAddress = AppConfig.getInstance().getMeterLink();
        				if (deviceAddress != null && deviceAddress.equals("") == false) {
        					// Check if settings information provided
        					if (AppConfig.getInstance().isSettingsOK()) {
        						// getRemoteDevice builds a device from the stored address; a
        						// malformed address throws IllegalArgumentException, which the
        						// catch below logs.
        						BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        						mBluetooth.readMeter(this, btDevice);
        					} else {
        						Logger.notifyUser(this, getString(R.string.no_account_info));
        					}
        				} else {
        					Logger.notifyUser(this, getString(R.string.no_meter_info));
        				}
        			}
        		}
            }
        } catch(Exception e) {
            // Any exception from the checks or the read is logged and swallowed, so the user sees
            // no message for it.
            Logger.error("Discovery device failed: " + e.getMessage());
            Logger.printException(e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The framework calls this once per id and caches the dialog, so the spinner adapters,
    	// preselections and prefilled username set here reflect the config only at the first
    	// showing.
    	Dialog dialog;
        // dialog creates here
        switch(id) {
        case DIALOG_OVI_ACCOUNT:
    		final Dialog dialogOviAccount = new Dialog(MyGlucoHealth.this);
    		dialogOviAccount.setTitle(R.string.oviaccount_title);
    		dialogOviAccount.setContentView(R.layout.oviaccount);
    		
    		Button button = (Button) dialogOviAccount.findViewById(R.id.ok_button);
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
                    EditText oEmail = (EditText) dialogOviAccount.findViewById(R.id.email_edit);
                    EditText oFirstname = (EditText) dialogOviAccount.findViewById(R.id.firstname_edit);
                    EditText oLastname = (EditText) dialogOviAccount.findViewById(R.id.lastname_edit);

                    final String email = oEmail.getText().toString();
                    final String name = oFirstname.getText().toString();
                    final String surname = oLastname.getText().toString();
                    final String country = AppConfig.getInstance().getCountryISO();
    		    	
    		    	// All three fields must be non-empty before the email format is checked;
    		    	// either failure shows a message and keeps the dialog open.
    		    	if(name.length() == 0 || surname.length() == 0 || email.length() == 0) {
            			mBluetooth.showMessage(getString(R.string.namefail));
    		    	} else if(!WebUpload.isEmailValid(email)) {
            			mBluetooth.showMessage(getString(R.string.emailfail));
    		    	} else {
                        // Set username in config
                        AppConfig.getInstance().setUsername(email);

            			final WebUpload web = new WebUpload(mBluetooth.getDialogHandler());

            	    	// The new-user post runs on its own thread so the click returns at once;
            	    	// the dialog closes and the account dialog opens without waiting for the
            	    	// upload result.
            	    	new Thread() {
                            public void run() {
                            	web.PostNewUser(email, name, surname, country);
            	    		}
                        }.start();

    		    		dialogOviAccount.dismiss();
    		    		
                        showDialog(DIALOG_ACCOUNT);
    		    	}
    			}
    		});
            
        	dialog = dialogOviAccount;
        	break;
        case DIALOG_ACCOUNT:
            LayoutInflater factoryAccount = LayoutInflater.from(MyGlucoHealth.this);
            final View accountEntryView = factoryAccount.inflate(R.layout.account, null);

            AlertDialog dialogAccount = new AlertDialog.Builder(MyGlucoHealth.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.account)
            .setView(accountEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText oUsername = (EditText) accountEntryView.findViewById(R.id.username_edit);
                    // Username and password are stored exactly as typed, with no empty check.
                    AppConfig.getInstance().setUsername(oUsername.getText().toString());
                    
                    EditText oPassword = (EditText) accountEntryView.findViewById(R.id.password_edit);
                    AppConfig.getInstance().setPassword(oPassword.getText().toString());

                    Spinner sCountry = (Spinner) accountEntryView.findViewById(R.id.spinner3);
                    // Spinner position 1 means the USA server; OVI_VERSION forces USA because its
                    // spinner is hidden.
                    if(OVI_VERSION) {
                        AppConfig.getInstance().setUSAversion(true);
                    } else {
                        AppConfig.getInstance().setUSAversion(sCountry.getSelectedItemPosition() == 1 ? true : false);
                    }
                    
                    // Clearing the first-run flag here ends the setup loop in onStart, even if the
                    // later dialogs are dismissed.
                    AppConfig.getInstance().setFirst(false);
                    
                    showDialog(DIALOG_DATE_UNIT);
                }
            })
            .create();
            
            Spinner sCountry = (Spinner) accountEntryView.findViewById(R.id.spinner3);
            if(OVI_VERSION) {
            	ArrayAdapter<CharSequence> adapterCountry = ArrayAdapter.createFromResource(
            			this, R.array.server_type2, android.R.layout.simple_spinner_item);
            	adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            	sCountry.setAdapter(adapterCountry);
            	sCountry.setSelection(0);
                sCountry.setVisibility(View.INVISIBLE);
                
                TextView tv = (TextView) accountEntryView.findViewById(R.id.lbl_server);
                tv.setVisibility(View.INVISIBLE);
            } else {
                ArrayAdapter<CharSequence> adapterCountry = ArrayAdapter.createFromResource(
            			this, R.array.server_type, android.R.layout.simple_spinner_item);
            	adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            	sCountry.setAdapter(adapterCountry);
            	// Preselects position 0 when the config reports an Australian number and position
            	// 1 otherwise, the same mapping the OK handler reads back.
            	sCountry.setSelection(AppConfig.getInstance().isAustralianNumber() ? 0 : 1);
            }

        	EditText oUsername = (EditText) accountEntryView.findViewById(R.id.username_edit);
        	oUsername.setText(AppConfig.getInstance().getUsername());

        	// In CHINA_VERSION the spinner is GONE but is still read on OK, so the preselection
        	// made above decides setUSAversion.
        	if(CHINA_VERSION) {
                TextView tv = (TextView) accountEntryView.findViewById(R.id.lbl_server);
                sCountry.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
        	}
        	
        	dialog = dialogAccount;
        	break;
        case DIALOG_DATE_UNIT:
            LayoutInflater factory = LayoutInflater.from(MyGlucoHealth.this);
            final View dateEntryView = factory.inflate(R.layout.choice, null);

            AlertDialog dialogDate = new AlertDialog.Builder(MyGlucoHealth.this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.choice)
            .setView(dateEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Spinner s1 = (Spinner) dateEntryView.findViewById(R.id.spinner1);
                    // In both spinners, position 1 selects the USA format and position 0 the other
                    // one; the preselection below uses the same mapping.
                    AppConfig.getInstance().setUSAStandartTime(s1.getSelectedItemPosition() == 1 ? true : false);
                    
                    Spinner s2 = (Spinner) dateEntryView.findViewById(R.id.spinner2);
                    AppConfig.getInstance().setUSAStandartUnits(s2.getSelectedItemPosition() == 1 ? true : false);

                    // OVI skips meter linking and turns off direct Bluetooth upload, so the post
                    // button then opens the upload screen.
                    if(OVI_VERSION) {
                    	AppConfig.getInstance().setBluetoothUploading(false);
                    } else {
                    	showDialog(DIALOG_LINK_METER);
                    }
                }
            })
            .create();
            
            Spinner s1 = (Spinner) dateEntryView.findViewById(R.id.spinner1);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            		this, R.array.date_type, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s1.setAdapter(adapter);

            Spinner s2 = (Spinner) dateEntryView.findViewById(R.id.spinner2);
            adapter = ArrayAdapter.createFromResource(this, R.array.unit_type, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s2.setAdapter(adapter);
            
            s1.setSelection(AppConfig.getInstance().isUSAStandartTime() ? 1 : 0);
            s2.setSelection(AppConfig.getInstance().isUSAStandartUnits() ? 1 : 0);

            dialog = dialogDate;
        	break;
        case DIALOG_LINK_METER:
            dialog = new AlertDialog.Builder(MyGlucoHealth.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.link_meter)
                    .setMessage(R.string.push_left_button)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           	// Linking runs on a worker thread so the dialog click returns at once
                           	// instead of waiting on the Bluetooth exchange.
                           	new Thread() {
                        	   public void run() { 
                        		   super.run();
               			   		   mBluetooth.linkMeter();
                        	   }
                           	}.start();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// Cancel
                        }
                    })
                    .create();
        	break;
        default:
        	// Ids not handled above go to the Bluetooth helper's createDialog; if the helper has
        	// not been built yet, this returns null.
        	dialog = mBluetooth != null ? mBluetooth.createDialog(id) : null;
        }
        
        return dialog;
    }

	/**
	 * STATE_READ_RESULTS: the results are uploaded, then the meter is powered off.
	 * STATE_LINK: the serial is stored, the meter is powered off, and success is shown. Any other
	 * state is ignored.
	 */
	public void onBluetoothConnected(Bluetooth bluetooth, int state) {
		if(state == STATE_READ_RESULTS) {
            // Results are read and posted before the meter is asked to power off, so the
            // connection is still open during the upload.
            bluetooth.readResultsFromMeterAndPost();
    
            // Ask the meter to power off
            bluetooth.turnOffMeter();
		} else if(state == STATE_LINK) {
            // Read unique serial from the meter
            bluetooth.syncSerial();
            // Ask the meter to power off
            bluetooth.turnOffMeter();
        	bluetooth.showMessage(getString(R.string.link_meter_success));
		}
	}
}
