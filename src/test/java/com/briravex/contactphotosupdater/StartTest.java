package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class StartTest extends PhoneTest {
	@Test
	public void firstStartShowsTheConsentPage() {
		iPhone.start();
		assertTrue(iPhone.top() instanceof HtmlActivity);
		assertEquals("file:///android_asset/cookies_policy.html", shadowOf((WebView) iPhone.top().findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
