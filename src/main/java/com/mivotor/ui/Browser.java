package com.mivotor.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotor.R;
import com.mivotor.model.AppConfig;
import com.mivotor.model.WebUpload;

/**
 * Shows the user's page of the web portal, on the US or the AU server.
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		AppConfig config = AppConfig.getInstance();
		WebView webview = (WebView) findViewById(R.id.webview);
		// Links open here, not in another browser
		webview.setWebViewClient(new WebViewClient());
		// The name and password are encoded into the query, so '@' and '&' stay inside their
		// fields; for example, p&w becomes p%26w.
		webview.loadUrl((config.isUSAversion() ? WebUpload.US_SERVER : WebUpload.AU_SERVER)
				+ "mobile.asp?uid=" + Uri.encode(config.getUsername()) + "&pw=" + Uri.encode(config.getPassword()));
	}
}
