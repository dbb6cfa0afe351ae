/*
 * Shows one stored glucose reading at a time from the shared Results list and can speak it aloud
 * with raw sound clips. onStart resets the index to 0 and calls updateTextInfo, which the Prev and
 * Next touch handlers also call with +1 and -1. That method clamps the index, enables or disables
 * the buttons, and formats the value, date, time, event and temperature according to AppConfig. It
 * then starts a new speaking thread. That thread plays clips one after another through playSound,
 * which waits on the static lock until a clip completes or 1200 ms pass.
 */
package com.mivotor.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mivotor.R;
import com.mivotor.model.AppConfig;
import com.mivotor.model.Record;
import com.mivotor.model.Results;
import com.mivotor.util.Logger;

public class Result extends Activity {

	/**
	 * Record shown last; speakingResult reads it on the speaking thread.
	 */
	private Record currentRec;
	/**
	 * Index into Results; Prev increases it and Next decreases it toward 0.
	 */
	private int currentResultIdx;
	private Button next;
	private Button prev;
	/**
	 * used in playSound(String name) method to wait for playback completion
	 * <br/>
	 * it's simple locking object 
	 */
	static Object lock = null;
	private Thread speakingThread = null;
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.result);

		prev = (Button) findViewById(R.id.Prev);
		prev.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prev.setBackgroundResource(R.drawable.btn_prev_down);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					prev.setBackgroundResource(R.drawable.btn_prev_on);
					// Returning true below consumes the gesture, so the pressed image and the step
					// happen here and not in a click listener.
					updateTextInfo(+1);
				}
				return true;
			}
		});

		/**
		 * go to Browser activity
		 */
		Button btnResults = (Button) findViewById(R.id.btn_results);
		btnResults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Result.this, Browser.class));
				finish();
			}
		});

		next = (Button) findViewById(R.id.Next);
		next.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					next.setBackgroundResource(R.drawable.btn_next_down);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					next.setBackgroundResource(R.drawable.btn_next_on);
					updateTextInfo(-1);
				}
				return true;
			}
		});    	        
	}


	/**
	 * updates Glucose result information 
	 * @param increment
	 */
	private void updateTextInfo(int increment) {
		// With no records, nothing is redrawn and no speech starts.
		if(Results.getInstance().getRecordsCount() == 0) {
			return;
		}
		currentResultIdx += increment;
		// Clamp to the valid range; with 3 records an index of 3 becomes 2 and -1 becomes 0.
		if (currentResultIdx < 0) {
			currentResultIdx = 0;
		} else if (currentResultIdx > Results.getInstance().getRecordsCount() - 1) {
			currentResultIdx = Results.getInstance().getRecordsCount() - 1;
		}
		// Next is disabled at index 0 and Prev at the last index, matching the direction each one
		// moves.
		next.setEnabled(currentResultIdx > 0);
		prev.setEnabled(currentResultIdx < Results.getInstance().getRecordsCount() - 1);
		Record rec = Results.getInstance().getRecord(currentResultIdx);

		String result;
		String info;
		if (AppConfig.getInstance().isUSAStandartUnits()) {
			result = String.valueOf(rec.getResult());
			info = result + " mg/dL\n";
		} else {
			// The stored value is mg/dL; mmol/L is floored to one decimal, e.g. 99 gives floor(990
			// / 18.0) = 55, then 55 / 10.0 = 5.5.
			result = String.valueOf(
					Math.floor(rec.getResult() * 10 / 18.0) / 10.0);
			info = result + " mmol/L\n";
		}
		if(AppConfig.getInstance().isUSAStandartTime()) {
			info += String.format("%02d/%02d/%02d\n", 
					rec.getMon(), rec.getDay(), rec.getYear());
		} else {
			info += String.format("%02d.%02d.%02d\n", 
					rec.getDay(), rec.getMon(), rec.getYear());
		}
		// Converts the stored 24-hour hour to a 12-hour clock: 0 becomes 12 AM, 12 becomes 12 PM,
		// and hour 15 with minute 5 gives 3:05 PM.
		if (rec.getHour() == 0) {
			info += String.format("12:%02d AM\n", rec.getMin());
		} else if (rec.getHour() == 12) {
			info += String.format("12:%02d PM\n", rec.getMin());
		} else if (rec.getHour() > 12) {
			info += String.format("%d:%02d PM\n", rec.getHour() - 12, rec.getMin());
		} else {
			info += String.format("%d:%02d AM\n", rec.getHour(), rec.getMin());
		}
		// The first set bit in the order 0x10, 8, 4, 2 picks the label; a value with none of these
		// bits, such as 1 or 0, shows the control solution text.
		if ((rec.getEvent() & 0x10) == 0x10) {
			info += getString(R.string.before_meal) +"\n";
		} else if ((rec.getEvent() & 8) == 8) {
			info += getString(R.string.after_meal) + "\n";
		} else
		if ((rec.getEvent() & 4) == 4) {
			info += getString(R.string.after_medications) + "\n";
		} else
		if ((rec.getEvent() & 2) == 2) {
			info += getString(R.string.after_activity) + "\n";
		} else {
			info += getString(R.string.control_solution) + "\n";
		}
		if (AppConfig.getInstance().isUSAStandartUnits()) {
			// The temperature is kept in Celsius and converted only for US units, e.g. 20 gives
			// round(36.0) + 32 = 68 F.
			info += String.format("%d F\n", Math.round(rec.getTemp() * 9 / 5.0) + 32);
		} else {
			info += String.format("%d degrees C\n", rec.getTemp());
		}

		TextView resultView = (TextView) findViewById(R.id.Result);
		resultView.setText(result);

		TextView infoView = (TextView) findViewById(R.id.Info);    			
		infoView.setText(info);

		TextView counterView = (TextView) findViewById(R.id.Counter);    			
		counterView.setText((currentResultIdx+1)+"/"+Results.getInstance().getRecordsCount());

		currentRec = rec;		
		/* If background job already exist kill it and start new job */
		if (speakingThread != null) {
			// An interrupt only stops further clips at playSound's check or wait; the clip already
			// playing is not stopped.
			speakingThread.interrupt();
			speakingThread = null;							
		}

		// Runs on its own thread because playSound blocks while each clip plays.
		speakingThread = new Thread() {
			@Override
			public void run() {									
				speakingResult();
				// A newer thread may have taken the field since
				if (speakingThread == this)
					speakingThread = null;		
			}
		};

		speakingThread.start();
	}


	/**
	 * speaking result by raw sound resources [s0, s10, s20, ...]
	 */
	private void speakingResult() {
		/* speaking glucose result if sound option is enabled */
		if (AppConfig.getInstance().isSpeakingResults()) { 							
			if (AppConfig.getInstance().isUSAStandartUnits()) {
				// mg/dL is spoken as a hundreds clip and then a remainder clip, e.g. 145 plays
				// s100 then s45 and 200 plays only s200.
				int hundreds = currentRec.getResult()/100;
				int rest = currentRec.getResult() - hundreds*100;
				if (hundreds > 0) {						
					playSound("s"+(hundreds*100));
				}
				if(rest > 0) {													
					playSound("s"+rest);
				}
			} else { 
				// mmol/L is floored to two decimals and spoken as the whole part plus the first
				// decimal, e.g. 99 gives 5.5, so s5, point, s5; a zero tenth speaks only the whole
				// number.
				double mmolResult = Math.floor(currentRec.getResult()/18.0 * 100)/100;													
				int whole = (int) mmolResult;
				int fractional = (int) (mmolResult*10.0) - whole*10; 
				playSound("s"+whole);
				if (fractional > 0) {
					playSound("point");
					playSound("s"+(fractional));
				}  
			}	
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.updateStatusOnContext(this);
		// Each time the screen becomes visible, it returns to the first record and redraws.
		currentResultIdx = 0;
		updateTextInfo(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// call Help Window
		case R.id.help:
			Intent intentHelp = new Intent(this, Help.class);
			startActivity(intentHelp);
			return true;
		// call Browser     
		case R.id.browser:
			String URL = "";
			if (AppConfig.getInstance().isUSAversion()) {
				URL = "http://www.portal-us.example/wap/mobile.asp";
			} else {
				URL = "http://www.portal-au.example/wap/mobile.asp";
			}
			URL = URL + "?uid=" + AppConfig.getInstance().getUsername() +"&pw=" + AppConfig.getInstance().getPassword();
			Intent intentWeb = new Intent(this, Browser.class);
			startActivity(intentWeb);
			finish();
			return true;
		case R.id.settings:
			Intent intentSettings = new Intent(this, Settings.class);
			startActivity(intentSettings);
			return true;
		case R.id.about:
			Intent intentAbout = new Intent(this, About.class);
			startActivity(intentAbout);
			return true;
		case R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}
	/**
	 * plays one sound file which defining by name parameter  
	 * @param name
	 */
	private void playSound(String name) {
		// The thread was interrupted by a newer result: no more clips
		if (Thread.currentThread().isInterrupted())
			return;
		lock = new Object();		
		// The clip name is resolved to a raw resource id. A name with no matching resource gives
		// id 0, and the failure ends in the generic catch below, which logs it.
		int res_id = getResources().getIdentifier("com.mivotor:raw/"+name, null, null);					
		try {
			mMediaPlayer = MediaPlayer.create(this, res_id);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {								
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Notifying wakes the wait in playSound so the next clip can start; the player
					// is released here, not by the waiting thread.
					synchronized (lock) {
						lock.notifyAll();
						if(mp != null){
							try {
								mp.release();
							} catch (Exception e) {
								Logger.error(e.getMessage());
								Logger.printException(e);
							}
						}
					}
				}
			});
			mMediaPlayer.start();
			synchronized (lock) {
				// The wait is capped at 1200 ms, so a clip longer than that is followed by the
				// next one while it is still playing.
				lock.wait(1200);
			}
		} catch (InterruptedException e) {
			// Kept for the clips that follow
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Logger.error(e.getMessage());
			Logger.printException(e);
		}
	}
}
