package com.mivotor.model;

import android.os.Handler;

import com.mivotor.MyGlucoHealth;
import com.mivotor.R;
import com.mivotor.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the web portal over HTTP: registers new users and uploads readings. Progress and the
 * outcome go through the handler given (Bluetooth's dialog handler).
 * <p>
 * Each request is a form POST under /wap/ on the US or the AU server, and the portal answers one
 * line: register.asp answers NEW or EXISTS; upload.asp answers OK, INVALID (user or password) or
 * EXPIRED (account).
 */
public class WebUpload {

	/**
	 * A page name is appended to either server URL.
	 */
	public static final String US_SERVER = "http://www.portal-us.example/wap/";
	public static final String AU_SERVER = "http://www.portal-au.example/wap/";

	private final Handler mHandler;

	public WebUpload(Handler handler) {
		mHandler = handler;
	}

	public static boolean isEmailValid(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	public void PostNewUser(String email, String name, String surname, String country) {
		String answer;
		try {
			// Values are URL-encoded in UTF-8, so an '&' or '=' in a name cannot split the fields.
			answer = post("register.asp", "email=" + URLEncoder.encode(email, "UTF-8")
					+ "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&surname=" + URLEncoder.encode(surname, "UTF-8")
					+ "&country=" + URLEncoder.encode(country, "UTF-8"));
		} catch (IOException e) {
			Logger.printException(e);
			answer = null;
		}
		// Any other answer, including a failed request, counts as a failed registration.
		int outcome = R.string.regfail;
		if ("NEW".equals(answer)) {
			outcome = R.string.usernew;
		} else if ("EXISTS".equals(answer)) {
			outcome = R.string.userold;
		}
		report(MyGlucoHealth.mainContext.getString(outcome));
	}

	/**
	 * Uploads every package of Results.preparePostData(); true when all were taken.
	 */
	public boolean PostAllNewRecords() {
		int outcome = R.string.successfully_uploaded;
		// Stops at the first package that fails. Packages sent before it stay sent.
		for (String data : Results.getInstance().preparePostData()) {
			String answer;
			try {
				answer = post("upload.asp", data);
			} catch (IOException e) {
				Logger.printException(e);
				outcome = R.string.uploading_failed;
				break;
			}
			if (!"OK".equals(answer)) {
				outcome = "INVALID".equals(answer) ? R.string.invalid_user_pass
						: "EXPIRED".equals(answer) ? R.string.account_expired
						: R.string.error_in_server_response;
				break;
			}
		}
		String text = MyGlucoHealth.mainContext.getString(outcome);
		Logger.setStatusString(text);
		report(text);
		// True only when the loop ran through without a break.
		return outcome == R.string.successfully_uploaded;
	}

	private void report(String text) {
		// The progress dialog is dismissed before the outcome text is shown.
		mHandler.sendEmptyMessage(Bluetooth.MESSAGE_DISMISS);
		mHandler.obtainMessage(Bluetooth.MESSAGE_TEXT, text).sendToTarget();
	}

	/**
	 * Posts the form data to a page of the portal and returns the first line of its answer.
	 */
	private String post(String page, String data) throws IOException {
		mHandler.obtainMessage(Bluetooth.MESSAGE_PROGRESS, 0, R.string.connect_to_server).sendToTarget();
		String server = AppConfig.getInstance().isUSAversion() ? US_SERVER : AU_SERVER;
		HttpURLConnection connection = (HttpURLConnection) new URL(server + page).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String answer = in.readLine();
			in.close();
			// A missing answer line becomes "", never null, so it falls to the unknown-answer
			// outcome.
			return answer == null ? "" : answer.trim();
		} finally {
			// The connection is disconnected in every case, including on exceptions.
			connection.disconnect();
		}
	}
}
