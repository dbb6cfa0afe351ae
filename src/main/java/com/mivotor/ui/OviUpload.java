/*
 * Lets the user enter one glucose reading by hand, with a date, time and event, and uploads it
 * through WebUpload. onCreate sets up the post button, the event spinner and the date and time
 * pickers. It also fills the mYear to mMinute fields with the current moment; the picker listeners
 * overwrite those fields and redraw the two labels. On post, an empty field shows the Bluetooth
 * message dialog. Otherwise PostResult builds a single Record, makes it the only entry in the
 * shared Results singleton and uploads on a background thread.
 */
package com.mivotor.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivotor.R;
import com.mivotor.model.AppConfig;
import com.mivotor.model.Bluetooth;
import com.mivotor.model.Record;
import com.mivotor.model.Results;
import com.mivotor.model.WebUpload;

import java.util.Calendar;

/**
 * 
 * Activity represents user input date/time (TimePicker and DatePicker
 * dialogs) 
 *
 */
public class OviUpload extends Activity {

	/**
	 * Ids for showDialog(); Bluetooth.DIALOG_PROGRESS and DIALOG_MESSAGE (shown on empty input) are
	 * routed to Bluetooth in onCreateDialog, so neither may be reused here.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;

	private TextView mDateDisplay;
	private Button mPickDate;
	private TextView mTimeDisplay;
	private Button mPickTime;

	/**
	 * Selected date and time. mMonth is zero-based, as Calendar and DatePicker give it, so one is
	 * added for the label and for the Record.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	/**
	 * Created in onCreate; it builds the progress and message dialogs and provides the handler
	 * passed to WebUpload.
	 */
	private Bluetooth mBluetooth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oviupload);
		mBluetooth = new Bluetooth(this);
		Button post = (Button) findViewById(R.id.post);
		post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText res = (EditText) findViewById(R.id.result_edit);
				if(res.getText().toString().equals("")){
					// The text goes into Bluetooth's static dialogMessage before the dialog is
					// requested.
					Bluetooth.dialogMessage = OviUpload.this.getString(R.string.glucosefail);
					showDialog(Bluetooth.DIALOG_MESSAGE);
				} else {
					PostResult();
				}
			}
		});
		Spinner event = (Spinner) findViewById(R.id.event_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.event, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event.setAdapter(adapter);
		event.setSelection(0);

		mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
		mPickDate = (Button) findViewById(R.id.pickDate);
		mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		mPickTime = (Button) findViewById(R.id.pickTime);

		mPickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		mPickTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});

		// Starts at the current local date and time, so posting without touching the pickers
		// records the present moment.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		updateDisplay();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			// false selects the 12-hour AM/PM layout of the picker.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
			break;
		case Bluetooth.DIALOG_PROGRESS:
		case Bluetooth.DIALOG_MESSAGE:
			// Bluetooth will handle this
			if (mBluetooth != null)
				dialog = mBluetooth.createDialog(id);
			break;
		default:
			break;
		}
		return dialog;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// Month-day-year without padding, then a trailing space, e.g. mMonth 2 and mDay 5 give
		// "3-5-" followed by the year.
		mDateDisplay.setText(new StringBuilder()
				.append(mMonth + 1)
				.append("-")
				.append(mDay)
				.append("-")
				.append(mYear).append(" "));
		mTimeDisplay.setText(
				new StringBuilder()
						.append(pad(mHour))
						.append(":")
						.append(pad(mMinute)));
	}
	/**
	 * Zero-pads values under 10 to two digits, e.g. 7 gives "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	private void PostResult() {
		int result;
		EditText res = (EditText) findViewById(R.id.result_edit);
		// Input is mg/dL when USA units are on, floored to a whole number, else mmol/L converted
		// with factor 18 and floored, e.g. 5.5 gives 99.
		if (AppConfig.getInstance().isUSAStandartUnits()) { 					
			result = (int) Math.floor(Double.valueOf(res.getText().toString()));
		} else { 
			result = (int) Math.floor((Double.valueOf(res.getText().toString())*18));
		}
		Spinner event = (Spinner) findViewById(R.id.event_spinner);
		// The event bit is 1 shifted left by (4 - spinner position): position 0 gives 0x10, 1
		// gives 8, 2 gives 4, 3 gives 2 and 4 gives 1, which are the bits Result.updateTextInfo
		// tests.
		Record rec = new Record(mYear, mMonth + 1,mDay, 0,result, 
				01 << (4-event.getSelectedItemPosition()), mHour, mMinute);
		// Clearing first means Results holds only this record when the upload thread runs.
		Results.getInstance().clear();
		Results.getInstance().addRecord(rec);
		final WebUpload web = new WebUpload(mBluetooth.getDialogHandler());
		// The network upload runs off the UI thread, and it runs only when Results is not empty.
		new Thread() {
			@Override
			public void run() {
				if(Results.getInstance().getRecordsCount() != 0) {
					web.PostAllNewRecords();			
				}
			}
		}.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the entry form is never resumed; opening it again starts from
		// fresh fields.
		finish();
	}
}
