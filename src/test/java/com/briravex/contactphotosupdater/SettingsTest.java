/*
 * Tests of the settings screen, each driven through run, which plays Phone steps and returns the
 * printed screens; the tests check both that printout and the values stored in preferences, which
 * hold entry values rather than the labels shown.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class SettingsTest extends PhoneTest {
	private void startSettings() {
		// commit writes at once, so the flag is stored before start reads it, and the app skips
		// the consent page it shows on a first start.
		preferences().edit().putBoolean("cookies-consent-obtained", true).commit();
		iPhone.start();
	}

	@Test
	public void listPreferencesShowTheChosenEntryAsSummary() throws Exception {
		startSettings();
		String screens = run("tap Match partial names", "tap Starting with the name", "tap Photos cache", "tap No cache", "tap Blue bar position", "tap Hidden");
		assertTrue(screens, screens.endsWith("  - Match partial names | Starting with the name\n  - Character conversions\n  - Gray unmatched photos | [x]\n  - Photos cache | No cache\n"
				+ "  - Overwrite exported files | [ ]\n  - Blue bar position | Hidden\n  - Confirm exit | [x]\n  - Donate\n  - More apps\n"));
		// The label Starting with the name is stored as its entry value, starting_with.
		assertEquals("starting_with", preferences().getString("compare_match_partial_names", null));
		assertEquals("no_cache", preferences().getString("use_photos_cache", null));
	}

	@Test
	public void donateAndMoreAppsOpenTheirWebPages() throws Exception {
		startSettings();
		String screens = run("tap Donate", "tap More apps");
		assertTrue(screens, screens.contains("opens: android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.briravex.unlocker\n"));
		assertTrue(screens, screens.contains("opens: android.intent.action.VIEW https://play.google.com/store/apps/developer?id=Example+Developer\n"));
	}

	@Test
	public void folderChooserGoesIntoFoldersAndUpAndReturnsTheSelection() throws Exception {
		new File(sourceFolder(), "family").mkdirs();
		new File(iPhone.getSdCard(), "Pictures").mkdirs();
		startSettings();
		// From the source folder, .. climbs to the SD card; back then leaves Pictures for that
		// listing, as the next tap finds ContactPhotos there.
		String screens = run("tap Source folder", "tap ..", "tap Pictures", "key back", "tap ContactPhotos", "tap family");
		assertTrue(screens, screens.contains("[FolderSelectionDialog]\n  " + iPhone.getSdCard() + "/\n  - ..\n  - ContactPhotos\n  - Pictures\n"));
		assertTrue(screens, screens.endsWith("[FolderSelectionDialog]\n  " + sourceFolder() + "/family/\n  - ..\n  Cancel\n  Select\n"));
		run("tap Select");
		assertEquals(sourceFolder() + "/family", preferences().getString("source_folder", null));
		assertTrue(iPhone.top() instanceof PreferencesActivity);
	}

	@Test
	public void folderChooserOnAMissingFolderGivesItsToast() throws Exception {
		startSettings();
		String screens = run("tap Source folder");
		// Nothing creates the source folder in this test, so the chooser has nothing to open.
		assertTrue(screens, screens.contains("toast: The folder doesn't exist\n"));
		run("tap Cancel");
		assertTrue(iPhone.top() instanceof PreferencesActivity);
		assertEquals(null, preferences().getString("source_folder", null));
	}

	@Test
	public void characterConversionsArePairsOneALineAndAnOddLineIsRefused() throws Exception {
		startSettings();
		// The second line, ß alone, has one value, so Accept is refused and the screen stays open.
		String screens = run("tap Character conversions", "type characters_conversion ë e\nß", "tap Accept");
		assertTrue(screens, screens.contains("toast: Each line needs two values: a character and its replacement\n"));
		assertTrue(iPhone.top() instanceof CharactersConversionActivity);
		// Outer spaces, a blank line and runs of spaces pass: the stored value joins the pairs
		// with single spaces, and reopening shows one pair a line.
		run("type characters_conversion  ë e \n\nß   ss", "tap Accept", "tap Character conversions");
		assertEquals("ë e ß ss", preferences().getString("character_conversions", null));
		assertEquals("ë e\nß ss", ((TextView) iPhone.top().findViewById(R.id.characters_conversion)).getText().toString());
	}

	@Test
	public void savedConversionsChangeHowNamesCompare() throws Exception {
		iPhone.addContact("Zoe Strasse", true, null);
		// The file name differs from the contact only by ë and ß, so without conversions the photo
		// stays unmatched and is printed grey.
		photo("Zoë Straße.png", 40, 40, 0xff00ff00);
		startWithList();
		String screens = iPhone.screen();
		assertTrue(screens, screens.contains("  - Zoë Straße (grey)\n"));
		screens = run("tap Settings", "tap Character conversions", "type characters_conversion ë e\nß ss", "tap Accept", "key back");
		// With ë to e and ß to ss the names agree, so the row loses its grey mark and shows an
		// unchecked box.
		assertTrue(screens, screens.endsWith("  - Zoë Straße | [ ]\n"));
	}
}
