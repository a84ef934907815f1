/*
 * Tests of what follows a tap on the launcher icon: the consent page, the first run through
 * settings to the list and its photo size notice, the blue bar's placement, back handling, and the
 * upgrade of older preferences. Each test starts the app with iPhone.start or startWithList and
 * checks the printed screens, the top activity or the stored preferences.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import phone.ContactsProvider;

public class StartTest extends PhoneTest {
	@Test
	public void firstStartShowsTheConsentPage() {
		iPhone.start();
		assertTrue(iPhone.top() instanceof HtmlActivity);
		// The shadow reports the URL last loaded into the WebView, here the bundled consent page
		// asset.
		assertEquals("file:///android_asset/cookies_policy.html", shadowOf((WebView) iPhone.top().findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void acceptingTheConsentStoresItAndRestartsTheMainScreen() throws Exception {
		iPhone.start();
		run("tap Accept");
		assertTrue(preferences().getBoolean("cookies-consent-obtained", false));
		// Without a source folder the restarted main screen opens the settings first.
		assertTrue(iPhone.top() instanceof PreferencesActivity);
	}

	@Test
	public void exitOrBackOnTheConsentPageClosesTheApp() throws Exception {
		iPhone.start();
		run("tap Exit");
		// top() gives null once the activity stack is empty, which is how a closed app shows.
		assertNull(iPhone.top());
		iPhone.start();
		run("key back");
		assertNull(iPhone.top());
		// With true as the default, this passes only if the flag is stored as false, so leaving
		// the page writes it rather than leaving it absent.
		assertFalse(preferences().getBoolean("cookies-consent-obtained", true));
	}

	@Test
	public void firstRunOpensSettingsThenTheSizeNoticeAndTheList() throws Exception {
		iPhone.addContact("Ann Smith", true, null);
		photo("Ann Smith.png", 40, 40, 0xffff8000);
		preferences().edit().putBoolean("cookies-consent-obtained", true).commit();
		iPhone.start();
		// Select keeps the folder the chooser opened on, the source folder; back then leaves
		// settings for the list, where the notice appears.
		String screens = run("tap Source folder", "tap Select", "key back");
		assertEquals(sourceFolder().getPath(), preferences().getString("source_folder", null));
		assertTrue(screens, screens.endsWith("[MainActivity]\n  Contact Photos Updater\n  Settings\n  Search\n  Refresh\n  Downloads\n  - Ann Smith | [ ]\n"
				+ "dialog:\n  Notice\n  Contact photos on this phone are stored at up to 720x720 pixels\n  [ ] Don't show anymore\n  Accept\n"));
	}

	@Test
	public void sizeNoticeStopsWhenToldAndWithoutADisplayPhotoSizeGivesTheDefault() throws Exception {
		// A display_max_dim of 0 makes the notice fall back to 256x256, as asserted below.
		ContactsProvider.iDisplayMaxDim = 0;
		preferences().edit().putBoolean("cookies-consent-obtained", true).putString("source_folder", sourceFolder().getPath()).commit();
		iPhone.start();
		String screens = run("tap Don't show anymore", "tap Accept");
		assertTrue(screens, screens.contains("This phone stores contact photos at 256x256 pixels"));
		assertTrue(preferences().getBoolean("dont_show_max_photo_size_dialog", false));
	}

	@Test
	public void blueBarGoesToTheBottomOrHidesItsActionsInTheMenu() throws Exception {
		preferences().edit().putString("blue_bar_position", "bottom").commit();
		startWithList();
		ViewGroup main_layout = (ViewGroup) iPhone.top().findViewById(R.id.main_layout);
		// With the bar at the bottom, it is the layout's last child.
		assertEquals(R.id.blue_bar, main_layout.getChildAt(main_layout.getChildCount() - 1).getId());
		String screens = run("tap Settings", "tap Blue bar position", "tap Hidden", "key back", "key menu");
		assertNull(iPhone.top().findViewById(R.id.blue_bar));
		assertTrue(screens, screens.endsWith("dialog:\n  Options\n  - Settings\n  - Downloads\n  - Refresh\n  - Search\n  - Add new photo\n  - Backup and restore\n  - About\n"));
	}

	@Test
	public void backUndoesOneStateAtATimeThenConfirmsTheExit() throws Exception {
		iPhone.addContact("Ann Smith", true, null);
		iPhone.addContact("John Smith", true, null);
		photo("Ann Smith.png", 40, 40, 0xffff8000);
		photo("Smith.png", 40, 40, 0xff0080ff);
		// part_of lets Smith.png match both Smiths, hence the grouped Smith (2) row.
		preferences().edit().putString("compare_match_partial_names", "part_of").commit();
		startWithList();
		String list = "  - Ann Smith | [ ]\n  - Smith (2) | [ ]\n";
		// Each entry enters one state (delete mode from the menu, a search, an opened group, a
		// selection), and a single back must bring the plain list back.
		for (String[] state : new String[][] { { "key menu", "tap Delete files" }, { "tap Search", "type search_text ann" }, { "tap Smith (2)" }, { "hold Ann Smith", "tap Select" } }) {
			run(state);
			String screen = run("key back");
			assertTrue(screen, screen.endsWith(list));
		}
		// The fifth back asks before exiting; as above, a false read with a true default means
		// confirm_exit was stored as false.
		String screens = run("key back", "tap Don't show anymore", "tap Yes");
		assertTrue(screens, screens.contains("  Do you want to exit?\n"));
		assertNull(iPhone.top());
		assertFalse(preferences().getBoolean("confirm_exit", true));
	}

	@Test
	public void preferencesOfAnOlderVersionAreUpgraded() {
		// Version 1.0 kept these two settings as booleans and held account entries that the
		// upgrade resets or removes.
		preferences().edit().putFloat("version", 1.0f).putBoolean("compare_match_partial_names", true).putBoolean("use_photos_cache", true).putBoolean("facebook_account_set", true).putString("twitter_token_key", "token").commit();
		// initialize runs the upgrade on its own, with no activity started.
		PreferenceKeys.initialize(RuntimeEnvironment.getApplication());
		// A true boolean becomes part_of here and at_startup below, and version ends at 5.0.
		assertEquals("part_of", preferences().getString("compare_match_partial_names", null));
		assertEquals("at_startup", preferences().getString("use_photos_cache", null));
		assertFalse(preferences().getBoolean("facebook_account_set", true));
		assertFalse(preferences().contains("twitter_token_key"));
		assertEquals(5.0f, preferences().getFloat("version", 0), 0);
	}
}
