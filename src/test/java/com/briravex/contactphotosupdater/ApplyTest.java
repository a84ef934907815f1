/*
 * Drives the app on a simulated phone to check how picture files are written to contacts: from a
 * row's menu, from a selection, for a name group and through the preview screen. It also checks
 * new pictures that are cropped from the gallery or the camera and then saved. Each test builds
 * contacts and files through PhoneTest and starts on the list. It then runs tapped steps and
 * asserts on the printed screens, the pixels the contacts provider stores and the files left on
 * the card.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class ApplyTest extends PhoneTest {
	/**
	 * Decodes the bytes the fake provider holds for the contact and gives null when it holds none,
	 * so tests can check both absence and exact pixels.
	 */
	private Bitmap contactPhoto(long contact_id) {
		byte[] photo = iPhone.getProvider().getPhoto(contact_id);
		return (photo != null) ? BitmapFactory.decodeByteArray(photo, 0, photo.length) : null;
	}

	@Test
	public void aPhotoIsAppliedFromItsRowMenuWithALogInTheSourceFolder() throws Exception {
		long ann = iPhone.addContact("Ann Smith", true, null);
		photo("Ann Smith.png", 300, 200, 0xffff8000);
		startWithList();
		String screens = run("hold Ann Smith", "tap Apply photo");
		// The screen log ends with the toast, then with the provider's summary of each contact's
		// stored photo size.
		assertTrue(screens, screens.endsWith("toast: Selected photos applied\ncontacts: Ann Smith (photo 300x200)\n"));
		assertEquals(0xffff8000, contactPhoto(ann).getPixel(150, 100));
		// Applying writes a log file into the source folder. The line for this apply records the
		// full path, the contact name and a result of 0.
		String log = new String(Files.readAllBytes(new File(sourceFolder(), "contact_photos_updater.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("Apply of photo in '" + sourceFolder() + "/Ann Smith.png' to 'Ann Smith' returns 0"));
	}

	@Test
	public void applyingAgainUpdatesThePhotoRowAndLargePhotosAreScaledDown() throws Exception {
		// Names passed to photo are relative to the source folder, so '../old.png' puts the
		// current photo outside the scanned folder.
		long ann = iPhone.addContact("Ann Smith", true, photo("../old.png", 50, 50, 0xff0000ff));
		photo("Ann Smith.png", 1440, 900, 0xff00ff00);
		startWithList();
		String screens = run("hold Ann Smith", "tap Select", "tap Apply selected photos");
		// With the display limit of 720 set in PhoneTest, the 1440x900 file is halved to 720x450,
		// which keeps its aspect ratio.
		assertTrue(screens, screens.contains("toast: Selected photos applied\ncontacts: Ann Smith (photo 720x450)\n"));
		assertEquals(0xff00ff00, contactPhoto(ann).getPixel(10, 10));
	}

	@Test
	public void aGroupIsAppliedToEachOfItsSelectedContacts() throws Exception {
		long ann = iPhone.addContact("Ann Smith", true, null);
		long john = iPhone.addContact("John Smith", true, null);
		photo("Smith.png", 100, 100, 0xffff8000);
		// part_of lets the single file Smith.png match both contacts, so the list shows one row
		// for the group, 'Smith (2)'.
		preferences().edit().putString("compare_match_partial_names", "part_of").commit();
		startWithList();
		String screens = run("hold Smith (2)", "tap Apply photo");
		assertTrue(screens, screens.endsWith("toast: Selected photos applied\ncontacts: Ann Smith (photo 100x100), John Smith (photo 100x100)\n"));
		assertTrue(contactPhoto(ann) != null && contactPhoto(john) != null);
	}

	@Test
	public void theFreeVersionAppliesOnePhotoAtOnce() throws Exception {
		long ann = iPhone.addContact("Ann", true, null);
		iPhone.addContact("Bob", true, null);
		photo("Ann.png", 40, 40, 0xffff8000);
		photo("Bob.png", 40, 40, 0xffff8000);
		startWithList();
		String screens = run("key menu", "tap Select all", "tap Apply selected photos");
		// Two selected rows exceed the free limit of one, so the notice appears instead of an
		// apply and Ann's photo stays null.
		assertTrue(screens, screens.endsWith("dialog:\n  Notice\n  The free version applies at most 1 photos at once\n  Accept\n  Donate\n"));
		assertNull(contactPhoto(ann));
	}

	@Test
	public void thePreviewShowsTheCurrentPhotoAgainstTheFileAndApplies() throws Exception {
		long ann = iPhone.addContact("Ann", true, photo("../old.png", 50, 50, 0xff0000ff));
		photo("Ann.png", 60, 60, 0xffff8000);
		startWithList();
		String screens = run("hold Ann", "tap Preview");
		assertTrue(screens, screens.endsWith("[PhotoPreviewActivity]\n  Ann\n  Back\n  Show new photo\n"));
		screens = run("tap Show new photo", "tap Apply photo");
		assertTrue(screens, screens.endsWith("  Show current photo\n  Apply photo\ntoast: Photo applied\ncontacts: Ann (photo 60x60)\n"));
		assertEquals(0xffff8000, contactPhoto(ann).getPixel(30, 30));
		assertTrue(run("tap Back").startsWith("[MainActivity]"));
		// A photo so thin that it scales to no width is still shown.
		iPhone.addContact("Bob", true, null);
		photo("Bob.png", 1, 1200, 0xffff8000);
		// Refresh reloads the list so that the new contact and file are there before Bob is held.
		screens = run("tap Refresh", "hold Bob", "tap Preview");
		assertTrue(screens, screens.endsWith("[PhotoPreviewActivity]\n  Bob\n  Back\n  Show new photo\n"));
	}

	@Test
	public void aNewPhotoFromTheGalleryIsCroppedNamedAndListed() throws Exception {
		iPhone.addContact("Dora", true, null);
		sourceFolder().mkdirs();
		File picture = photo("../picture.png", 400, 200, 0xffff0000);
		startWithList();
		String screens = run("key menu", "tap Add new photo", "tap image", "tap Gallery");
		// The gallery request waits for a 'pick' step, which hands back a file path as the chosen
		// picture.
		assertTrue(screens, screens.endsWith("[PhotoSelectionActivity]\n  name: []\n  Cancel\ngallery waits: pick FILE\n"));
		screens = run("pick " + picture, "type name Dora", "tap Accept");
		assertTrue(screens, screens.endsWith("  - Dora | [ ]\ntoast: Photo saved\n"));
		Bitmap saved = BitmapFactory.decodeFile(new File(sourceFolder(), "internal/Dora.png").getPath());
		// The saved crop is square at 768 a side whatever the 400x200 source, and it lands in the
		// internal subfolder of the source folder.
		assertEquals(768, saved.getWidth());
		assertEquals(768, saved.getHeight());
	}

	@Test
	public void withSeveralCropAppsTheUserChoosesOne() throws Exception {
		ResolveInfo second_app = new ResolveInfo();
		second_app.activityInfo = new ActivityInfo();
		second_app.activityInfo.packageName = "phone.crop2";
		second_app.activityInfo.name = "phone.crop2.Crop";
		second_app.activityInfo.applicationInfo = new ApplicationInfo();
		second_app.activityInfo.applicationInfo.packageName = "phone.crop2";
		second_app.activityInfo.applicationInfo.nonLocalizedLabel = "Other crop";
		// Registers a second activity for the image crop intent, so the app finds two handlers and
		// has to ask which one to use.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), second_app);
		sourceFolder().mkdirs();
		File picture = photo("../picture.png", 300, 400, 0xff00ff00);
		startWithList();
		String screens = run("key menu", "tap Add new photo", "tap image", "tap Gallery", "pick " + picture);
		assertTrue(screens, screens.endsWith("dialog:\n  Choose crop app\n  - phone.crop\n  - Other crop\n"));
		screens = run("tap Other crop", "type name Fay", "tap Accept");
		// No contact is named Fay, so the new row is grey.
		assertTrue(screens, screens.endsWith("  - Fay (grey)\ntoast: Photo saved\n"));
	}

	@Test
	public void aNewPhotoFromTheCameraIsCroppedToo() throws Exception {
		sourceFolder().mkdirs();
		File picture = photo("../camera.jpg", 300, 400, 0xff00ff00);
		startWithList();
		String screens = run("key menu", "tap Add new photo", "tap image", "tap Camera");
		// The camera path waits for a picked file in the same way the gallery path does.
		assertTrue(screens, screens.endsWith("camera waits: pick FILE\n"));
		screens = run("pick " + picture, "type name Eve", "tap Accept");
		assertTrue(screens, screens.endsWith("  - Eve (grey)\ntoast: Photo saved\n"));
		assertEquals(768, BitmapFactory.decodeFile(new File(sourceFolder(), "internal/Eve.png").getPath()).getWidth());
	}
}
