/*
 * Checks the Result screen, which pages through the readings held in the shared Results singleton,
 * and also checks how Results saves readings and packs them into messages. Each test fills
 * Results, either through readings() or with its own loop, and sets the AppConfig unit and time
 * flags before it builds the activity, so the screen opens on them. The screen tests read the
 * screen's result, info and counter views through info() and press buttons with touch(). The sound
 * test collects MediaPlayer instances through Robolectric's shadow.
 */
package com.mivotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivotor.model.AppConfig;
import com.mivotor.model.Record;
import com.mivotor.model.Results;
import com.mivotor.ui.Browser;
import com.mivotor.ui.Result;
import com.mivotor.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultTest extends AppTestBase {

	/**
	 * These are two readings with fixed-width fields. As the toString checks below show, the
	 * arguments come out as year, month, day, a three-digit 025, value 145, 08, hour 13 and minute
	 * 05. The 12 December reading opens the screen at 1/2, and Prev reaches the 3 December one.
	 */
	private void readings() {
		Results.getInstance().addRecord(new Record(2026, 12, 12, 25, 145, 0x08, 13, 5));
		Results.getInstance().addRecord(new Record(2026, 12, 3, 20, 99, 0x01, 0, 30));
	}

	/**
	 * Joins the texts of the Result, Info and Counter views with '|'. The Info text ends in a line
	 * break, so the expected strings carry "\n|" before the counter.
	 */
	private static String info(Result result) {
		return ((TextView) result.findViewById(R.id.Result)).getText() + "|"
				+ ((TextView) result.findViewById(R.id.Info)).getText() + "|"
				+ ((TextView) result.findViewById(R.id.Counter)).getText();
	}

	/**
	 * Sends a down event and then an up event at (1,1), inside the view, so the button gets a tap
	 * through touch dispatch rather than through performClick.
	 */
	private static void touch(Result result, int id) {
		View button = result.findViewById(id);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
		}
	}

	@Test
	public void theResultScreenPagesThroughTheReadingsInUsUnits() {
		readings();
		AppConfig.getInstance().setUSAStandartUnits(true);
		AppConfig.getInstance().setUSAStandartTime(true);
		// Set before the activity is built, so the Status view shows it when checked below.
		Logger.setStatusString(text(R.string.successfully_uploaded));
		Result result = Robolectric.buildActivity(Result.class).setup().get();
		// In US units, 145 stays 145 mg/dL. The fourth argument, 25, shows as 77 F (25 × 9/5 +
		// 32), and hour 13 with minute 5 reads 1:05 PM.
		assertEquals("145|145 mg/dL\n12/12/2026\n1:05 PM\nAfter meal\n77 F\n|1/2", info(result));
		assertEquals(text(R.string.successfully_uploaded), ((TextView) result.findViewById(R.id.Status)).getText().toString());
		// At the first reading Next is disabled. Prev moves to the 3 December reading, where Prev
		// is disabled in turn, and Next brings the counter back to 1/2.
		assertFalse(result.findViewById(R.id.Next).isEnabled());
		touch(result, R.id.Prev);
		// Hour 0 with minute 30 reads 12:30 AM, and a fourth argument of 20 reads 68 F.
		assertEquals("99|99 mg/dL\n12/03/2026\n12:30 AM\nControl solution\n68 F\n|2/2", info(result));
		assertFalse(result.findViewById(R.id.Prev).isEnabled());
		touch(result, R.id.Next);
		assertEquals("1/2", ((TextView) result.findViewById(R.id.Counter)).getText().toString());
		// getNextStartedActivity takes the intent that the results button started.
		result.findViewById(R.id.btn_results).performClick();
		assertEquals(Browser.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theResultScreenShowsMmolPerLitreAndTheOtherDateForm() {
		readings();
		AppConfig.getInstance().setUSAStandartUnits(false);
		AppConfig.getInstance().setUSAStandartTime(false);
		Result result = Robolectric.buildActivity(Result.class).setup().get();
		// Without the US flags, 145 mg/dL reads 8.0 mmol/L, the date takes the day.month.year form
		// and the temperature stays in Celsius, while the time still reads 1:05 PM.
		assertEquals("8.0|8.0 mmol/L\n12.12.2026\n1:05 PM\nAfter meal\n25 degrees C\n|1/2", info(result));
	}

	/** The raw sounds that the Result screen plays, in order, for its first reading. */
	private List<String> spoken(boolean usaUnits, int count) throws Exception {
		// Registers every raw resource with the MediaPlayer shadow, keyed by its android.resource
		// URI, with a 100 ms duration and no preparation delay. The names map turns each source
		// back into the resource's field name.
		Map<DataSource, String> names = new HashMap<>();
		for (Field raw : R.raw.class.getFields()) {
			DataSource source = DataSource.toDataSource("android.resource://com.mivotor/" + raw.getInt(null));
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100, 0));
			names.put(source, raw.getName());
		}
		// The create listener adds each new player's shadow in the order of creation. A later call
		// replaces the static listener, so each call collects only the players of its own screen.
		List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AppConfig.getInstance().setUSAStandartUnits(usaUnits);
		Robolectric.buildActivity(Result.class).setup();
		// Waits for the expected count, then leaves time for any further player to appear in the
		// list before it is read.
		idleUntil(() -> players.size() == count);
		Thread.sleep(1500); // and no more
		// A source that was not registered above maps to null here.
		List<String> played = new ArrayList<>();
		for (ShadowMediaPlayer player : players) {
			played.add(names.get(player.getDataSource()));
		}
		return played;
	}

	@Test
	public void theResultIsSpokenThroughTheRawSoundsWhenSoundIsOn() throws Exception {
		readings();
		// Speaking is read from the "Preferences" store, so the flag is written there directly.
		// commit makes it take effect before the screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit()
				.putBoolean(AppConfig.KEY_SPEAKING_RESULTS, true).commit();
		// In US units, the first reading, 145, is spoken as s100 then s45. In mmol/L its 8.0 is
		// spoken as s8 alone.
		assertArrayEquals(new String[] {"s100", "s45"}, spoken(true, 2).toArray());
		assertArrayEquals(new String[] {"s8"}, spoken(false, 1).toArray());
	}

	@Test
	public void savedReadingsLoadBackEqual() {
		readings();
		Results.getInstance().save();
		Results.getInstance().clear();
		Results.getInstance().load();
		assertEquals(2, Results.getInstance().getRecordsCount());
		// toString is fixed-width: for this reading it is 2026 12 12 025 145 08 13 05 run
		// together. Equal strings after save, clear and load mean that every field and the order
		// came back.
		assertEquals("20261212025145081305", Results.getInstance().getRecord(0).toString());
		assertEquals("20261203020099010030", Results.getInstance().getRecord(1).toString());
	}

	@Test
	public void preparePostSmsDataPacksFiveReadingsAMessage() {
		AppConfig.getInstance().setSerialNumber("MGH0001");
		for (int i = 1; i <= 6; i++) {
			// Six readings on days 1 to 6, each with value 100 + day and minute = day. The first
			// message carries five of them and the second carries the sixth.
			Results.getInstance().addRecord(new Record(2026, 12, i, 20, 100 + i, 0x10, 8, i));
		}
		String[] sms = Results.getInstance().preparePostSMSData();
		// Each field is a dash-joined column with one entry per reading. n is the count, and the
		// serial set above ends every message as s.
		assertEquals("MGH1 n=5&y=2026-2026-2026-2026-2026&mo=12-12-12-12-12&d=1-2-3-4-5&v=101-102-103-104-105"
				+ "&a=16-16-16-16-16&h=8-8-8-8-8&m=1-2-3-4-5&c=3&s=MGH0001", sms[0]);
		assertEquals("MGH1 n=1&y=2026&mo=12&d=6&v=106&a=16&h=8&m=6&c=3&s=MGH0001", sms[1]);
	}

	@Test
	public void tenReadingsMakeOneUploadAndTwoMessagesWithNoEmptyOneAfter() {
		for (int i = 1; i <= 10; i++) {
			Results.getInstance().addRecord(new Record(2026, 12, i, 20, 100 + i, 0x10, 8, i));
		}
		// Ten readings fit into one web upload but take two messages of five, with no empty third
		// message. With no readings there is no upload at all.
		assertEquals(1, Results.getInstance().preparePostData().length);
		assertEquals(2, Results.getInstance().preparePostSMSData().length);
		Results.getInstance().clear();
		assertEquals(0, Results.getInstance().preparePostData().length);
	}
}
