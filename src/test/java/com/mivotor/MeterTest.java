/*
 * Tests linking and reading the meter through the Bluetooth class, with a Meter object answering
 * at the device address and, for uploads, the local portal from AppTestBase. Linking, reading and
 * uploading run on worker threads, so each test waits on the dialog text that Bluetooth shows.
 */
package com.mivotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.mivotor.model.AppConfig;
import com.mivotor.model.Bluetooth;
import com.mivotor.model.Record;
import com.mivotor.stubs.Meter;
import com.mivotor.ui.Result;
import com.mivotor.ui.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class MeterTest extends AppTestBase {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private Meter meter;

	@After
	public void stopMeter() throws Exception {
		if (meter != null) {
			meter.shutdown();
		}
	}

	/**
	 * Linking ends with the success message and the meter powered off; by then the saved link must
	 * be the meter's address and the serial must be the one the meter was given.
	 */
	private void assertLinked() throws Exception {
		awaitMessage(R.string.link_meter_success);
		idleUntil(() -> meter.poweredOff);
		assertEquals(ADDRESS, AppConfig.getInstance().getMeterLink());
		assertEquals("MGH0001", AppConfig.getInstance().getSerialNumber());
	}

	@Test
	public void theFirstRunChainLinksTheMeter() throws Exception {
		meter = new Meter(ADDRESS, "MGH0001");
		Robolectric.buildActivity(MyGlucoHealth.class).setup();
		clickOk(dialog()); // account
		clickOk(dialog()); // date and units
		// Accepting each setup dialog as it stands leads to the link step.
		clickOk(dialog()); // link meter
		assertLinked();
	}

	@Test
	public void settingsLinkTheMeter() throws Exception {
		meter = new Meter(ADDRESS, "MGH0001");
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		confirm(preference(settings.getPreferenceScreen(), R.string.link_meter));
		assertLinked();
	}

	@Test
	public void linkingReportsEachFailure() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		// With Bluetooth off, linkMeter stops before any search.
		shadowAdapter.setEnabled(false);
		confirm(preference(settings.getPreferenceScreen(), R.string.link_meter));
		awaitMessage(R.string.bluetooth_disabled);

		shadowAdapter.setEnabled(true);
		confirm(preference(settings.getPreferenceScreen(), R.string.link_meter));
		// findMeter registers its receiver before startDiscovery, so once the adapter is
		// discovering the broadcast is heard; without it the search would wait the full
		// DISCOVERY_TIMEOUT of 12000 ms.
		idleUntil(adapter::isDiscovering);
		// Discovery finishing with no meter found leaves the result null, which gives
		// meter_not_found.
		settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		awaitMessage(R.string.meter_not_found);

		BluetoothDevice unpaired = adapter.getRemoteDevice(ADDRESS);
		shadowOf(unpaired).setName(Bluetooth.METER_NAME);
		confirm(preference(settings.getPreferenceScreen(), R.string.link_meter));
		idleUntil(adapter::isDiscovering);
		// A device with the meter's name that is not bonded is found but rejected, so no link is
		// stored.
		settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unpaired));
		awaitMessage(R.string.need_to_pair);
		assertEquals("", AppConfig.getInstance().getMeterLink());

		// With no default adapter the very first check answers no_bluetooth; it runs last because
		// every later link attempt would stop there too.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		confirm(preference(settings.getPreferenceScreen(), R.string.link_meter));
		awaitMessage(R.string.no_bluetooth);
	}

	/**
	 * Saves an account and a meter link and clears the first-run flag, so the main screen starts
	 * without the setup chain and Post has what it needs.
	 */
	private MyGlucoHealth linkedMain() {
		setAccount("user@example.com", "pw");
		AppConfig.getInstance().setFirst(false);
		AppConfig.getInstance().setMeterLink(ADDRESS);
		return Robolectric.buildActivity(MyGlucoHealth.class).setup().get();
	}

	@Test
	public void postUploadsTheNewReadingsAndOpensTheResultScreen() throws Exception {
		startPortal(LocalDate.now().plusYears(1));
		// The second record has the later time. It is expected first in the upload, its time
		// becomes the new last sync, and its result 146 is the one the Result screen shows.
		meter = new Meter(ADDRESS, "MGH0001",
				new Record(2026, 12, 12, 22, 104, 0x10, 7, 30), new Record(2026, 12, 12, 23, 146, 0x08, 13, 5));
		AppConfig.getInstance().setUSAStandartUnits(true);
		MyGlucoHealth main = linkedMain();
		main.findViewById(R.id.post).performClick();
		awaitMessage(R.string.successfully_uploaded);
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Result.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, portal.readings.size());
		// Event 0x08 appears in the upload as 8.
		assertTrue(portal.readings.get(0).endsWith("2026-12-12 13:5 146 8"));
		assertEquals("2026-12-12-13-5", AppConfig.getInstance().getLastSync());
		Activity result = Robolectric.buildActivity(Result.class, intent).setup().get();
		assertEquals("146", ((TextView) result.findViewById(R.id.Result)).getText().toString());
		idleUntil(() -> meter.poweredOff);

		// Dismissing the success dialog lets the next message show anew. The meter is expected to
		// answer nothing newer than the saved sync, so fewer than Record.LENGTH bytes arrive and
		// nothing more is uploaded.
		clickOk(dialog());
		main.findViewById(R.id.post).performClick();
		awaitMessage(R.string.no_new_records);
		assertEquals(2, portal.readings.size());
	}

	@Test
	public void postNeedsAnAccountAMeterBluetoothOnAndAConnection() throws Exception {
		MyGlucoHealth main = linkedMain();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Each missing prerequisite is tested on its own and restored before the next one is
		// removed: account first, then meter link, then Bluetooth.
		AppConfig.getInstance().setPassword("");
		main.findViewById(R.id.post).performClick();
		assertEquals(text(R.string.no_account_info), ShadowToast.getTextOfLatestToast());
		AppConfig.getInstance().setPassword("pw");
		AppConfig.getInstance().setMeterLink("");
		main.findViewById(R.id.post).performClick();
		assertEquals(text(R.string.no_meter_info), ShadowToast.getTextOfLatestToast());

		AppConfig.getInstance().setMeterLink(ADDRESS);
		shadowOf(adapter).setEnabled(false);
		main.findViewById(R.id.post).performClick();
		// With Bluetooth off, Post asks the user to turn it on through a request-enable activity
		// started for a result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

		shadowOf(adapter).setEnabled(true);
		// No Meter runs in this test, so connecting to the address fails and connect reports
		// error_connection from its IOException branch.
		adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(Bluetooth.SPP_UUID).close();
		main.findViewById(R.id.post).performClick();
		awaitMessage(R.string.error_connection);
	}
}
