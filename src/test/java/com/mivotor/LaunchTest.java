/*
 * Tests the screens that need no meter: the resource table, the first-launch setup chain, the
 * menu, the portal browser, the meter information screen and the settings. Each test starts from
 * the state that AppTestBase resets.
 */
package com.mivotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.model.AppConfig;
import com.mivotor.model.Record;
import com.mivotor.model.Results;
import com.mivotor.ui.About;
import com.mivotor.ui.Browser;
import com.mivotor.ui.Help;
import com.mivotor.ui.Options;
import com.mivotor.ui.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class LaunchTest extends AppTestBase {

	@Test
	public void everyFieldOfRMatchesThePackagedResources() throws Exception {
		int fields = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
				assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), RuntimeEnvironment.getApplication()
						.getResources().getIdentifier(name, type.getSimpleName(), "com.mivotor"));
				fields++;
			}
		}
		assertEquals(272, fields);
	}

	@Test
	public void firstLaunchShowsTheButtonsTheToastAndTheSetupChain() {
		MyGlucoHealth main = Robolectric.buildActivity(MyGlucoHealth.class).setup().get();
		assertEquals(text(R.string.post), ((Button) main.findViewById(R.id.post)).getText().toString());
		assertEquals(text(R.string.result_list), ((Button) main.findViewById(R.id.btn_results)).getText().toString());
		assertEquals(text(R.string.no_account_info), ShadowToast.getTextOfLatestToast());

		Dialog account = dialog();
		type(account, R.id.username_edit, "user@example.com");
		type(account, R.id.password_edit, "secret");
		((Spinner) account.findViewById(R.id.spinner3)).setSelection(0);
		// Spinner3 at position 0 picks the server that makes isUSAversion false, as asserted
		// below.
		clickOk(account);
		AppConfig config = AppConfig.getInstance();
		assertEquals("user@example.com", config.getUsername());
		assertEquals("secret", config.getPassword());
		assertFalse(config.isUSAversion());
		assertFalse(config.isFirst());

		Dialog dateUnits = dialog();
		assertTrue(dateUnits != account && dateUnits.isShowing());
		((Spinner) dateUnits.findViewById(R.id.spinner1)).setSelection(1);
		((Spinner) dateUnits.findViewById(R.id.spinner2)).setSelection(0);
		// Position 1 of spinner1 sets standard time true, and position 0 of spinner2 sets standard
		// units false.
		clickOk(dateUnits);
		assertTrue(config.isUSAStandartTime());
		assertFalse(config.isUSAStandartUnits());
		assertTrue(dialog().isShowing()); // link meter, next in the chain (MeterTest)

		// a later launch shows no setup
		Dialog linkMeter = dialog();
		// isFirst is now false, so the same dialog object staying the latest shows that this
		// launch created no new one.
		Robolectric.buildActivity(MyGlucoHealth.class).setup();
		assertTrue(dialog() == linkMeter);
	}

	@Test
	public void theMenuOpensEachScreenAndDisablesHomeOnTheMainScreen() {
		MyGlucoHealth main = Robolectric.buildActivity(MyGlucoHealth.class).setup().get();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// Home is disabled because this already is the main screen.
		assertFalse(menu.findItem(R.id.home).isEnabled());
		int[] items = {R.id.help, R.id.browser, R.id.settings, R.id.about};
		Class<?>[] screens = {Help.class, Browser.class, Settings.class, About.class};
		// items and screens pair up by index. getNextStartedActivity removes the intent it
		// returns, so each check sees only the start made by its own item.
		for (int i = 0; i < items.length; i++) {
			assertTrue(main.onOptionsItemSelected(new RoboMenuItem(items[i])));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The results button opens the Browser screen, not a separate list.
		main.findViewById(R.id.btn_results).performClick();
		assertEquals(Browser.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Activity help = Robolectric.buildActivity(Help.class).setup().get();
		assertEquals(text(R.string.help_text), ((TextView) help.findViewById(R.id.help)).getText().toString());
		assertTrue(Robolectric.buildActivity(About.class).setup().get().getWindow().getDecorView().isShown());
	}

	@Test
	public void theBrowserLoadsThePortalPageOfTheChosenServer() {
		// The & in the password checks that it is encoded rather than splitting the query.
		setAccount("user@example.com", "p&w");
		String[] hosts = {"http://www.portal-au.example", "http://www.portal-us.example"};
		// usa 0 picks the AU host and 1 the US host, matching the order of hosts.
		for (int usa = 0; usa < 2; usa++) {
			AppConfig.getInstance().setUSAversion(usa == 1);
			Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
			// Uri.encode turns @ into %40 and & into %26.
			assertEquals(hosts[usa] + "/wap/mobile.asp?uid=user%40example.com&pw=p%26w",
					shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}

	@Test
	public void meterInformationShowsTheSerialAndTheLastSync() {
		AppConfig.getInstance().setSerialNumber("MGH0001");
		AppConfig.getInstance().setLastSync("2026-12-12-13-5");
		// Options shows both strings exactly as AppConfig holds them, with no reformatting.
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		assertEquals("MGH0001", ((TextView) options.findViewById(R.id.serial)).getText().toString());
		assertEquals("2026-12-12-13-5", ((TextView) options.findViewById(R.id.sync_info)).getText().toString());
	}

	@Test
	public void settingsReachAppConfigAndResetTheHistory() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) preference(settings.getPreferenceScreen(), R.string.units_title)).setValue("0");
		((ListPreference) preference(settings.getPreferenceScreen(), R.string.server_title)).setValue("0");
		// Value 0 in the units list and the server list turned both flags off.
		assertFalse(AppConfig.getInstance().isUSAStandartUnits());
		assertFalse(AppConfig.getInstance().isUSAversion());
		// OVI_VERSION is false after the reset, so the Bluetooth upload preference is absent.
		assertNull(preference(settings.getPreferenceScreen(), R.string.oviupload_title));

		// A stored record and a last sync give the history reset something to clear; confirming it
		// empties Results, blanks the last sync and shows a toast.
		Results.getInstance().addRecord(new Record(2026, 12, 12, 22, 104, 0x10, 7, 30));
		AppConfig.getInstance().setLastSync("2026-12-12-7-30");
		confirm(preference(settings.getPreferenceScreen(), R.string.history));
		assertEquals(0, Results.getInstance().getRecordsCount());
		assertEquals("", AppConfig.getInstance().getLastSync());
		assertEquals(text(R.string.history_erased), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oviBuildsOfferBluetoothUploadAndHideTheServer() {
		// With OVI_VERSION set before the screen is built, the settings offer the Bluetooth upload
		// choice in place of the server choice.
		MyGlucoHealth.OVI_VERSION = true;
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) preference(settings.getPreferenceScreen(), R.string.oviupload_title)).setValue("0");
		// Value 0 of the upload list turns Bluetooth uploading off.
		assertFalse(AppConfig.getInstance().isBluetoothUploading());
		assertNull(preference(settings.getPreferenceScreen(), R.string.server_title));
	}
}
