/*
 * Stand-in for Android's launcher, in the app's host here, Robolectric: sets the portal and the
 * meter stand-ins going, launches the manifest's launcher activity as Android would, and prints
 * what the screen then shows (the views' texts, any dialog and toast). Run by the README's start
 * command; the portal's port is the property portal.port (0: any free one).
 */
package com.mivotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivotor.model.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PortalServer portal = new PortalServer(Integer.getInteger("portal.port", 0));
		portal.addAccount("demo@example.com", "demo", LocalDate.now().plusYears(1));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
		Meter meter = new Meter("00:11:22:33:44:55", "MGH0001",
				new Record(2026, 12, 12, 22, 104, 0x10, 7, 30), new Record(2026, 12, 12, 23, 146, 0x08, 13, 5));

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("=== " + activity.getTitle() + " (" + activity.getClass().getName() + ")");
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
		}
		meter.shutdown();
		portal.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
