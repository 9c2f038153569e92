/*
 * Builds one WebView when the activity is created, makes it the whole content view, and loads the
 * intent's data string into it.
 */
package com.beldabex.smarcom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the intent's data address.
 */
public class Web extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getDataString());
	}
}
