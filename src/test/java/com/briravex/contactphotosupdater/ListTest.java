/*
 * Checks the main list: how picture files become rows, which rows match contacts and which are
 * grey, subfolder scanning and the fast-scroll sections. It also covers thumbnail caching, name
 * groups, search, selection, opening contacts, and renaming and deleting files. Screens are read
 * from the phone's printed text, while thumbnails and sections are read straight from the list
 * view's children and adapter.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

public class ListTest extends PhoneTest {
	/**
	 * Rows are the list's child views, so thumbnail reaches only rows that are laid out.
	 */
	private ListView list() {
		return (ListView) iPhone.top().findViewById(R.id.contacts_list);
	}

	private Bitmap thumbnail(int row) {
		return ((BitmapDrawable) ((ImageView) list().getChildAt(row).findViewById(R.id.contact_photo)).getDrawable()).getBitmap();
	}

	private static boolean isGrey(int color) {
		// The grey copy is RGB_565, whose channels round apart a little.
		return (Math.abs(Color.red(color) - Color.green(color)) < 8) && (Math.abs(Color.green(color) - Color.blue(color)) < 8);
	}

	@Test
	public void photosAreMatchedToTheirContactsAndUnmatchedOnesAreGrey() throws Exception {
		iPhone.addContact("Ann Smith", true, null);
		iPhone.addContact("Bob", true, null);
		photo("ann smith.PNG", 40, 40, 0xffff8000);
		photo("Bob-2.jpg", 40, 40, 0xff00ff00);
		photo("Carl.gif", 40, 40, 0xff0000ff);
		photo("Dora.bmp", 40, 40, 0xff0000ff);
		photo("other/Eve.png", 40, 40, 0xff0000ff);
		startWithList();
		String screen = iPhone.screen();
		// Case and the numeric tail '-2' don't stop matching. Dora.bmp and other/Eve.png are
		// absent from the rows.
		assertTrue(screen, screen.endsWith("  - ann smith | [ ]\n  - Bob | [ ]\n  - Carl (grey)\n"));
		assertFalse(isGrey(thumbnail(0).getPixel(20, 20)));
		// Row 2 is Carl, who has no contact, so his thumbnail is drawn grey.
		assertTrue(isGrey(thumbnail(2).getPixel(20, 20)));
	}

	@Test
	public void subfoldersAreScannedWhenSetAndOtherwiseTheInternalFolderOnly() throws Exception {
		photo("internal/Ann.png", 40, 40, 0xffff8000);
		photo("family/kids/Bob.png", 40, 40, 0xffff8000);
		startWithList();
		// Without the setting, Bob under family/kids is not listed, while the file in internal is.
		assertTrue(iPhone.screen().endsWith("  - Ann (grey)\n"));
		String screens = run("tap Settings", "tap Include subfolders", "key back");
		assertTrue(screens, screens.endsWith("  - Ann (grey)\n  - Bob (grey)\n"));
	}

	@Test
	public void anEmptyFolderSaysNoDataFound() throws Exception {
		sourceFolder().mkdirs();
		startWithList();
		// With no pictures, 'No data found' follows the bar's items.
		assertTrue(iPhone.screen().endsWith("[MainActivity]\n  Contact Photos Updater\n  Settings\n  Search\n  Refresh\n  Downloads\n  No data found\n"));
	}

	@Test
	public void sectionsFollowTheFirstLettersForFastScroll() throws Exception {
		for (String name : new String[] { "Ann", "Al", "bob", "Bea", "Dan" }) photo(name + ".png", 40, 40, 0xffff8000);
		startWithList();
		SectionIndexer indexer = (SectionIndexer) list().getAdapter();
		// The rows sort as Al, Ann, Bea, bob, Dan at positions 0 to 4, and their upper-cased first
		// letters give the sections A, B and D.
		assertEquals("[A, B, D]", Arrays.toString(indexer.getSections()));
		// Section 1, B, starts at position 2 with Bea. The out-of-range section 9 resolves to 4,
		// where D begins.
		assertEquals(2, indexer.getPositionForSection(1));
		assertEquals(4, indexer.getPositionForSection(9));
		// Position 3, bob, is in section 1, B; position 4, Dan, is in section 2, D.
		assertEquals(1, indexer.getSectionForPosition(3));
		assertEquals(2, indexer.getSectionForPosition(4));
	}

	@Test
	public void thumbnailsAreCachedAsSet() throws Exception {
		File file = photo("Ann.png", 40, 40, 0xffff8000);
		PhotoContactInterface contact_data = new PhotoContactInterface(RuntimeEnvironment.getApplication(), 1, "Ann", file.getPath());
		// With the default cache, repeated calls return the same bitmap object.
		assertSame(contact_data.getThumbnail(RuntimeEnvironment.getApplication()), contact_data.getThumbnail(RuntimeEnvironment.getApplication()));
		preferences().edit().putString("use_photos_cache", "no_cache").commit();
		// Dropping the cached thumbnail lets the no_cache setting take effect, after which each
		// call returns a different bitmap.
		contact_data.finalizeThumbnail();
		assertNotSame(contact_data.getThumbnail(RuntimeEnvironment.getApplication()), contact_data.getThumbnail(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void severalMatchesMakeAGroupThatOpensAndGoesUp() throws Exception {
		iPhone.addContact("Ann Smith", true, null);
		iPhone.addContact("John Smith", true, null);
		photo("Smith.png", 40, 40, 0xffff8000);
		preferences().edit().putString("compare_match_partial_names", "part_of").commit();
		startWithList();
		// Inside a group, the bar shows an up arrow and the group's name in place of Refresh and
		// Downloads.
		String group = "[MainActivity]\n  <\n  Contact Photos Updater\n  Settings\n  Search\n  Smith\n  - Ann Smith | [ ]\n  - John Smith | [ ]\n";
		String top = "  - Smith (2) | [ ]\n";
		assertEquals(group, run("tap Smith (2)"));
		// Both the app icon and the back key return to the top list with its group row.
		assertTrue(run("tap app_icon_layout").endsWith(top));
		run("tap Smith (2)");
		assertTrue(run("key back").endsWith(top));
	}

	@Test
	public void searchFiltersTheListInTheBarOrInADialogWhenTheBarIsHidden() throws Exception {
		for (String name : new String[] { "Ann", "Anselm", "Bob" }) photo(name + ".png", 40, 40, 0xffff8000);
		startWithList();
		String all = "  - Ann (grey)\n  - Anselm (grey)\n  - Bob (grey)\n";
		String screens = run("tap Search", "type search_text ANS");
		// Filtering ignores case, and ANS keeps Anselm only.
		assertTrue(screens, screens.endsWith("  search_text: [ANS]\n  Cancel\n  - Anselm (grey)\n"));
		screens = run("tap Cancel");
		assertTrue(screens, screens.endsWith(all));
		// Going into settings and back applies the hidden bar, after which search moves into a
		// dialog.
		preferences().edit().putString("blue_bar_position", "hide").commit();
		run("tap Settings", "key back");
		screens = run("key search", "type text bo");
		// The list filters while the dialog's text is typed, before Yes is tapped. No then
		// restores all rows.
		assertTrue(screens, screens.endsWith("[MainActivity]\n  - Bob (grey)\ndialog:\n  Search\n  Contact name\n  text: [bo]\n  No\n  Yes\n"));
		screens = run("tap No");
		assertTrue(screens, screens.endsWith(all));
	}

	@Test
	public void aSearchAndItsCancelShowTheListAsChangedNotAsLoaded() throws Exception {
		for (String name : new String[] { "Ann", "Bob", "Carl" }) photo(name + ".png", 40, 40, 0xffff8000);
		startWithList();
		// Bob becomes Dora and Ann is deleted, so the list differs from the folder as it was first
		// loaded.
		run("hold Bob", "tap File", "tap Rename file", "type text Dora.png", "tap Yes", "hold Ann", "tap File", "tap Delete file", "tap Yes");
		String screens = run("tap Search", "type search_text a", "tap Cancel");
		// After the cancel, the rows still show those edits rather than the first Ann, Bob and
		// Carl.
		assertTrue(screens, screens.endsWith("  Downloads\n  - Carl (grey)\n  - Dora (grey)\n"));
	}

	@Test
	public void rowsAreSelectedAllOrNoneAndBackClearsTheSelection() throws Exception {
		iPhone.addContact("Ann", true, null);
		iPhone.addContact("Bob", true, null);
		for (String name : new String[] { "Ann", "Bob", "Carl" }) photo(name + ".png", 40, 40, 0xffff8000);
		startWithList();
		String screens = run("hold Bob", "tap Select");
		// A selection shows the Apply selected photos button. Grey Carl has no checkbox to select.
		assertTrue(screens, screens.endsWith("  - Ann | [ ]\n  - Bob | [x]\n  - Carl (grey)\n  Apply selected photos\n"));
		screens = run("key menu", "tap Select all");
		assertTrue(screens, screens.endsWith("  - Ann | [x]\n  - Bob | [x]\n  - Carl (grey)\n  Apply selected photos\n"));
		screens = run("key menu", "tap Select none");
		assertTrue(screens, screens.endsWith("  - Ann | [ ]\n  - Bob | [ ]\n  - Carl (grey)\n"));
		// Back clears a full selection instead of leaving the screen.
		screens = run("key menu", "tap Select all", "key back");
		assertTrue(screens, screens.endsWith("  - Ann | [ ]\n  - Bob | [ ]\n  - Carl (grey)\n"));
	}

	@Test
	public void aMatchedRowOpensItsContact() throws Exception {
		long ann = iPhone.addContact("Ann", true, null);
		photo("Ann.png", 40, 40, 0xffff8000);
		photo("Bob.png", 40, 40, 0xffff8000);
		startWithList();
		assertTrue(run("tap Ann").endsWith("opens: android.intent.action.VIEW content://com.android.contacts/contacts/" + ann + "\n"));
		// A row without a contact opens nothing.
		assertFalse(run("tap Bob").contains("opens:"));
	}

	@Test
	public void aPhotoFileIsDeleted() throws Exception {
		File ann = photo("Ann.png", 40, 40, 0xffff8000);
		photo("Bob.png", 40, 40, 0xffff8000);
		startWithList();
		String screens = run("hold Ann", "tap File", "tap Delete file", "tap Yes");
		assertTrue(screens, screens.endsWith("  - Bob (grey)\ntoast: File deleted\n"));
		assertFalse(ann.exists());
	}

	@Test
	public void aPhotoFileIsRenamedButNotToItsNameOrToNothing() throws Exception {
		iPhone.addContact("Bob", true, null);
		photo("Ann.png", 40, 40, 0xffff8000);
		startWithList();
		// Accepting the name as it stands renames nothing.
		assertTrue(run("hold Ann", "tap File", "tap Rename file", "tap Yes").endsWith("toast: File name unchanged\n"));
		// A name of only whitespace greys out and disables Yes.
		assertTrue(run("hold Ann", "tap File", "tap Rename file", "type text  ").contains("  No\n  Yes (grey) (disabled)\n"));
		String screens = run("type text Bob.png", "tap Yes");
		// The new name Bob.png makes the row match the contact Bob.
		assertTrue(screens, screens.endsWith("  - Bob | [ ]\ntoast: File renamed\n"));
		assertTrue(new File(sourceFolder(), "Bob.png").exists());
	}

	@Test
	public void severalPhotoFilesAreDeletedAtOnce() throws Exception {
		File ann = photo("Ann.png", 40, 40, 0xffff8000);
		File bob = photo("Bob.png", 40, 40, 0xffff8000);
		photo("Carl.png", 40, 40, 0xffff8000);
		startWithList();
		// Delete files enters a picking mode, where tapped rows are chosen and the button asks for
		// confirmation with their count.
		String screens = run("key menu", "tap Delete files", "tap Ann", "tap Bob", "tap Delete file");
		assertTrue(screens, screens.endsWith("dialog:\n  Confirm\n  Delete 2 files?\n  No\n  Yes\n"));
		screens = run("tap Yes");
		assertTrue(screens, screens.endsWith("  Downloads\n  - Carl (grey)\ntoast: Files deleted\n"));
		assertFalse(ann.exists() || bob.exists());
	}
}
