package com.mivotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.mivotor.model.AppConfig;
import com.mivotor.model.WebUpload;
import com.mivotor.ui.OviUpload;
import com.mivotor.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.LocalDate;

public class UploadTest extends AppTestBase {

	/**
	 * OVI_VERSION is a static flag and is set before setup, so the main activity opens with the
	 * registration dialog.
	 */
	private Dialog registrationDialog() {
		MyGlucoHealth.OVI_VERSION = true;
		Robolectric.buildActivity(MyGlucoHealth.class).setup();
		return dialog();
	}

	/**
	 * The same dialog object is reused, so an attempt that was refused can be retried on it.
	 */
	private static void register(Dialog registration, String email, String name, String surname) {
		type(registration, R.id.email_edit, email);
		type(registration, R.id.firstname_edit, name);
		type(registration, R.id.lastname_edit, surname);
		registration.findViewById(R.id.ok_button).performClick();
	}

	@Test
	public void oviRegistrationReachesThePortalThenTheAccountDialogFollows() throws Exception {
		startPortal(LocalDate.now().plusYears(1));
		Dialog registration = registrationDialog();
		register(registration, "new@example.com", "Ann", "Lee");
		// The portal answers NEW for an unknown email and keeps the account. The app then stores
		// the email as its username and closes the dialog.
		awaitMessage(R.string.usernew);
		assertEquals("new@example.com", AppConfig.getInstance().getUsername());
		assertFalse(registration.isShowing());

		// the account dialog lies under the message; in OVI builds it hides the server and takes the USA
		Dialog account = shadowOf(MyGlucoHealth.class.cast(MyGlucoHealth.mainContext)).getDialogById(100);
		assertEquals("new@example.com", ((EditText) account.findViewById(R.id.username_edit)).getText().toString());
		assertFalse(account.findViewById(R.id.spinner3).isShown());
		type(account, R.id.password_edit, "mailed");
		clickOk(account);
		assertTrue(AppConfig.getInstance().isUSAversion());
		clickOk(dialog()); // date and units
		assertFalse(AppConfig.getInstance().isBluetoothUploading());

		// Registering the same email again meets the account kept above, so the portal answers
		// EXISTS and the app shows userold.
		register(registration, "new@example.com", "Ann", "Lee");
		awaitMessage(R.string.userold);
	}

	@Test
	public void registrationRejectsEmptyFieldsThenABadEmail() throws Exception {
		Dialog registration = registrationDialog();
		// An empty first name fails before the email is checked. Then an address without '@' fails
		// on the email, and the dialog stays open.
		register(registration, "ann@example.com", "", "Lee");
		awaitMessage(R.string.namefail);
		register(registration, "ann.example.com", "Ann", "Lee");
		awaitMessage(R.string.emailfail);
		assertTrue(registration.isShowing());
		// A subdomain is accepted, but a domain without a dot is not.
		assertTrue(WebUpload.isEmailValid("ann@mail.example.com"));
		assertFalse(WebUpload.isEmailValid("ann@example"));
	}

	/**
	 * Builds a fresh screen on every call and picks the first event. That event reaches the portal
	 * as 16.
	 */
	private OviUpload manualUpload(String value) {
		OviUpload screen = Robolectric.buildActivity(OviUpload.class).setup().get();
		((EditText) screen.findViewById(R.id.result_edit)).setText(value);
		((Spinner) screen.findViewById(R.id.event_spinner)).setSelection(0);
		screen.findViewById(R.id.post).performClick();
		return screen;
	}

	@Test
	public void aManualReadingInMmolReachesThePortalInMgDl() throws Exception {
		startPortal(LocalDate.now().plusYears(1));
		setAccount("user@example.com", "pw");
		AppConfig.getInstance().setUSAStandartUnits(false);
		AppConfig.getInstance().setBluetoothUploading(false);
		manualUpload("5.5");
		awaitMessage(R.string.successfully_uploaded);
		assertEquals(1, portal.readings.size());
		// 5.5 mmol/L arrives as 99 mg/dL (5.5 × 18). Date and time come from the clock, so only
		// their shape is matched.
		assertTrue(portal.readings.get(0), portal.readings.get(0).matches("user@example.com \\d{4}-\\d+-\\d+ \\d+:\\d+ 99 16"));
		assertEquals(text(R.string.successfully_uploaded), Logger.getStatusString());
	}

	@Test
	public void aDecimalReadingInUsUnitsAndAPasswordWithAnAmpersandGoThrough() throws Exception {
		startPortal(LocalDate.now().plusYears(1));
		// The portal splits its form on '&' and '=' before URL-decoding, so these credentials
		// match only if the app encodes the space, '&' and '='. 120.5 arrives as 120.
		portal.addAccount("ann lee", "tom&jerry=1", LocalDate.now().plusYears(1));
		setAccount("ann lee", "tom&jerry=1");
		AppConfig.getInstance().setUSAStandartUnits(true);
		manualUpload("120.5");
		awaitMessage(R.string.successfully_uploaded);
		assertTrue(portal.readings.get(0), portal.readings.get(0).matches("ann lee \\d{4}-\\d+-\\d+ \\d+:\\d+ 120 16"));
	}

	@Test
	public void anEmptyValueShowsGlucoseFailAfterAnyEarlierMessage() throws Exception {
		// An empty value fails without a portal being started. After that, 120 with no server
		// fails, and a later empty value still brings glucosefail rather than the earlier failure.
		OviUpload screen = manualUpload("");
		awaitMessage(R.string.glucosefail);
		clickOk(dialog());
		pointAtNoServer();
		((EditText) screen.findViewById(R.id.result_edit)).setText("120");
		screen.findViewById(R.id.post).performClick();
		awaitMessage(R.string.uploading_failed);
		clickOk(dialog());
		((EditText) screen.findViewById(R.id.result_edit)).setText("");
		screen.findViewById(R.id.post).performClick();
		awaitMessage(R.string.glucosefail);
	}

	/**
	 * Port 0 makes the system choose a free port. The socket closes at the end of the try, so the
	 * proxy, replacing any set before, points at a port with no listener.
	 */
	private static void pointAtNoServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		}
	}

	@Test
	public void uploadsReportAWrongPasswordAnExpiredAccountAndNoServer() throws Exception {
		// The expiry is yesterday. The portal checks the password first, so "wrong" gives
		// invalid_user_pass, and only the right password reaches the expiry check.
		startPortal(LocalDate.now().minusDays(1));
		AppConfig.getInstance().setUSAStandartUnits(true);
		setAccount("user@example.com", "wrong");
		manualUpload("120");
		awaitMessage(R.string.invalid_user_pass);
		setAccount("user@example.com", "pw");
		manualUpload("120");
		awaitMessage(R.string.account_expired);
		pointAtNoServer();
		manualUpload("120");
		awaitMessage(R.string.uploading_failed);
		// None of the three uploads was kept.
		assertTrue(portal.readings.isEmpty());
	}
}
