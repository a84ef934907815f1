/*
 * Checks the links that tie a photo file to chosen contacts in place of name matching, both
 * through the list screens and directly on the PhotoContactsLinker singleton. A link follows its
 * file through a rename and is dropped on a refresh once its file is gone. Links are stored, so a
 * new linker instance reads them back.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.briravex.contactphotosupdater.databases.PhotoContactsLinker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

public class LinksTest extends PhoneTest {
	@Test
	public void linkedContactsWinOverNameMatching() throws Exception {
		iPhone.addContact("Ann", true, null);
		iPhone.addContact("Bob", true, null);
		photo("Ann.png", 40, 40, 0xffff8000);
		startWithList();
		String screens = run("hold Ann", "tap Link contacts");
		// The selection screen names the file and lists every contact unchecked.
		assertTrue(screens, screens.endsWith("[ListSelectionActivity]\n  Ann.png\n  - Ann | [ ]\n  - Bob | [ ]\n  Cancel\n  Select\n"));
		screens = run("tap Bob", "tap Select", "tap Ann");
		// Once linked, tapping Ann's row opens contact 2, Bob, instead of the contact whose name
		// matches.
		assertTrue(screens, screens.endsWith("  - Ann | [ ]\nopens: android.intent.action.VIEW content://com.android.contacts/contacts/2\n"));
		screens = run("hold Ann", "tap Link contacts", "tap Bob", "tap Select");
		// Unticking Bob leaves the link set empty, and the row turns grey even though a contact is
		// named Ann.
		assertTrue(screens, screens.endsWith("  - Ann (grey)\n"));
	}

	@Test
	public void linksFollowARenameAndDropWithTheirFileOnAFullReload() throws Exception {
		iPhone.addContact("Ann", true, null);
		long bob = iPhone.addContact("Bob", true, null);
		photo("Carl.png", 40, 40, 0xffff8000);
		File dora = photo("Dora.png", 40, 40, 0xffff8000);
		startWithList();
		run("hold Carl", "tap Link contacts", "tap Ann", "tap Select", "hold Dora", "tap Link contacts", "tap Bob", "tap Select");
		String screens = run("hold Carl", "tap File", "tap Rename file", "type text Eve.png", "tap Yes");
		// The rename keeps Carl's link, so the row, now named Eve, still matches.
		assertTrue(screens, screens.endsWith("  - Dora | [ ]\n  - Eve | [ ]\ntoast: File renamed\n"));
		dora.delete();
		run("tap Refresh");
		PhotoContactsLinker linker = PhotoContactsLinker.getInstance(RuntimeEnvironment.getApplication());
		// With UNDEFINED_PHOTO_PATHNAME as the path, get returns links of any file; only Eve's
		// link is left after Dora's file vanished.
		assertEquals(1, linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME).size());
		assertNotNull(linker.get(sourceFolder() + "/Eve.png", 1));
		assertNull(linker.get(dora.getPath(), bob));
	}

	@Test
	public void tappingARowsDefaultIconLoadsThatContactsPhoto() throws Exception {
		iPhone.addContact("Ann", true, photo("../ann.png", 40, 40, 0xffff8000));
		photo("Carl.png", 40, 40, 0xffff8000);
		startWithList();
		// Tapping the icon on a row of the link selection loads that contact's own photo into it.
		run("hold Carl", "tap Link contacts", "tap item_icon");
		ImageView icon = (ImageView) ((ListView) iPhone.top().findViewById(R.id.items_list)).getChildAt(0).findViewById(R.id.item_icon);
		assertEquals(0xffff8000, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(20, 20));
	}

	@Test
	public void theLinkerKeepsOneLinkAPairNewestFirstAndStoresThem() {
		PhotoContactsLinker linker = PhotoContactsLinker.getInstance(RuntimeEnvironment.getApplication());
		PhotoContactsLinker.PhotoContactLinked first = linker.add("/a.png", 1);
		// Adding a pair that already exists returns the same link object rather than a second one.
		assertSame(first, linker.add("/a.png", 1));
		linker.add("/a.png", 2);
		linker.add("/b.png", 1);
		// The links of one file list the newest first, so contact 2 comes before contact 1.
		assertEquals(2, linker.get("/a.png").get(0).getContactId());
		// The wildcard path with contact 1 gives that contact's newest link, /b.png.
		assertEquals("/b.png", linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME, 1).getPhotoPathname());
		linker.remove(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME, 1);
		linker.photoRenamed("/a.png", "/c.png");
		// Only links whose contact is in the list survive, so the link of contact 1 goes and
		// /c.png to 2 remains.
		linker.updateByContacts(Arrays.asList(2L, 3L));
		// Clearing the singleton makes getInstance build a new linker from what was stored.
		ReflectionHelpers.setStaticField(PhotoContactsLinker.class, "iInstance", null);
		linker = PhotoContactsLinker.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1, linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME).size());
		assertEquals("/c.png", linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME, 2).getPhotoPathname());
		// /c.png is not among the pathnames kept, so its link is dropped and none remain.
		linker.updateByPathnames(Arrays.asList("/a.png"));
		assertEquals(0, linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME).size());
	}
}
