/*
 * Shows a page in a WebView and, when a preference name is given, records whether the user
 * accepted it. show starts the activity for a result, and onCreate loads EXTRA_URL and labels the
 * buttons. Every exit, whether a button, the back key or home, goes through onClick, which stores
 * true for accept and false otherwise under that preference before finishing.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class HtmlActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView web_view, String url) {
		        web_view.loadUrl(url);
		        return false; // Keeps our WebView to load the URL
		    }
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		findViewById(R.id.accept_button).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The buttons appear only when a preference name was passed.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		// The result code is always RESULT_OK; the answer travels in the preference, not in the
		// result.
		setResult(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
    	// Back is handled as declining.
    	onClick(findViewById(R.id.cancel_button));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case android.R.id.home:
				// Home first steps back through the page history and closes as a decline only from
				// the first page.
				if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
				else onClick(findViewById(R.id.cancel_button));
				break;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
    	SharedPreferences preferences = PreferenceKeys.getPreferences(this);
    	preferences.edit().putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME),  view.getId() == R.id.accept_button).commit();
    	finish();
	}

	public static void show(Activity activity, String url, String preference_name, String accept_button_text, String cancel_button_text, int request_code) {
		Intent intent = new Intent(activity, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preference_name);
		intent.putExtra(EXTRA_ACCEPT_TEXT, accept_button_text);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancel_button_text);
    	activity.startActivityForResult(intent, request_code);
	}
}
