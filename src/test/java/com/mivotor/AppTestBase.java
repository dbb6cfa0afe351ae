/*
 * Base for the Robolectric tests. Before each test it clears the app's static singletons and
 * flags, and after each test it stops the local portal server and drops the proxy settings.
 * Bluetooth and upload work run on other threads and report through main-looper messages, so tests
 * wait with idleUntil or awaitMessage rather than asserting at once.
 */
package com.mivotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import com.mivotor.model.AppConfig;
import com.mivotor.model.Bluetooth;
import com.mivotor.model.Results;
import com.mivotor.stubs.PortalServer;
import com.mivotor.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/** Resets the app's singletons and flags for each test, and drives its dialogs and threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PortalServer portal;

	@Before
	public void resetApp() throws Exception {
		// Setting each class's private static mySelf field to null by reflection drops its
		// previous instance, so state from one test cannot leak into the next.
		for (Class<?> singleton : new Class<?>[] {AppConfig.class, Results.class}) {
			java.lang.reflect.Field mySelf = singleton.getDeclaredField("mySelf");
			mySelf.setAccessible(true);
			mySelf.set(null, null);
		}
		MyGlucoHealth.OVI_VERSION = false;
		MyGlucoHealth.mainContext = RuntimeEnvironment.getApplication();
		Logger.setStatusString(null);
		// dialogMessage is static and outlives each test; clearing it keeps an old text out of a
		// newly created message dialog and out of the timeout report.
		Bluetooth.dialogMessage = "";
	}

	/** Starts the portal stand-in with the account user / pw and points the JVM's proxy at it. */
	protected void startPortal(LocalDate expiry) throws Exception {
		portal = new PortalServer(0);
		portal.addAccount("user@example.com", "pw", expiry);
		// HttpURLConnection sends plain HTTP through the http.proxyHost and http.proxyPort system
		// properties, so requests for either portal host arrive at this local server on the port
		// it reports.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
	}

	protected void setAccount(String user, String password) {
		AppConfig.getInstance().setUsername(user);
		AppConfig.getInstance().setPassword(password);
	}

	@After
	public void stopPortal() {
		if (portal != null) {
			portal.stop();
		}
		// Cleared even when no portal ran, so a later test never routes HTTP to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20000 ms, and the error quotes the current dialog text to show where the
		// flow stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; message: " + Bluetooth.dialogMessage);
			}
			// Each pass runs the messages the app's threads posted to the main looper, then sleeps
			// 10 ms so those threads can move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for Bluetooth's message dialog to show the string. */
	protected static void awaitMessage(int id) throws InterruptedException {
		// The message dialog is created once and then reused, so the check needs the latest dialog
		// to be showing with exactly this text, not merely to exist.
		idleUntil(() -> dialog() instanceof AlertDialog && dialog().isShowing()
				&& text(id).equals(String.valueOf(shadowOf((AlertDialog) dialog()).getMessage())));
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void type(Dialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	protected static void clickOk(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The preference with that title, in the group or below it. */
	protected static Preference preference(PreferenceGroup group, int title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			Preference found = p instanceof PreferenceGroup ? preference((PreferenceGroup) p, title) : null;
			if (found != null || text(title).contentEquals(p.getTitle())) {
				return found != null ? found : p;
			}
		}
		return null;
	}

	/** Closes a dialog preference as its OK button would. */
	protected static void confirm(Preference p) throws Exception {
		// Invoking the protected onDialogClosed(true) runs the preference's OK handling without
		// the dialog ever being shown.
		Method closed = DialogPreference.class.getDeclaredMethod("onDialogClosed", boolean.class);
		closed.setAccessible(true);
		closed.invoke(p, true);
	}
}
