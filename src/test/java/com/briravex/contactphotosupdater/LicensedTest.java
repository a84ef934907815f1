/*
 * Checks the features gated by the licence. Without it the app shows an ad view and answers each
 * gated item with a notice that offers Donate; after PhoneTest.unlock it hides the ads and opens
 * the Downloads dialog. The other tests use that unlocked state to export contact photos as PNG
 * files, follow an export that ends while its screen is away, and cancel an export or report its
 * failures. They also back up and restore links and settings and check the about dialog.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LicensedTest extends PhoneTest {
	@Test
	public void theFreeVersionShowsAdsAndANoticeWithDonateForLicensedItems() throws Exception {
		startWithList();
		// The ad view sits in the top activity's layout and stays visible while the features are
		// locked.
		assertEquals(View.VISIBLE, iPhone.top().findViewById(R.id.adView).getVisibility());
		String screens = run("tap Downloads");
		assertTrue(screens, screens.endsWith("dialog:\n  Notice\n  Not available in the free version\n  Accept\n  Donate\n"));
		screens = run("tap Donate");
		// Donate opens a VIEW intent, which the phone prints with its data.
		assertTrue(screens, screens.endsWith("opens: android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.briravex.unlocker\n"));
		screens = run("key menu", "tap Backup and restore");
		assertTrue(screens, screens.endsWith("  Not available in the free version\n  Accept\n  Donate\n"));
	}

	@Test
	public void theUnlockersAnswerUnlocksAndHidesTheAds() throws Exception {
		startWithList();
		unlock();
		// The receiver's answer is kept in the features_unlocked preference.
		assertTrue(preferences().getBoolean("features_unlocked", false));
		assertEquals(View.GONE, iPhone.top().findViewById(R.id.adView).getVisibility());
		String screens = run("tap Downloads");
		assertTrue(screens, screens.endsWith("dialog:\n  Downloads\n  - Export contact photos\n  - Backup and restore\n"));
	}

	@Test
	public void theChosenContactsPhotosAreExportedAsPngFiles() throws Exception {
		iPhone.addContact("Ann", true, photo("../ann.png", 30, 20, 0xffff8000));
		iPhone.addContact("Bob", true, photo("../bob.png", 30, 20, 0xff0080ff));
		iPhone.addContact("Carl", true, null);
		photo("exported/Ann.png", 10, 10, 0xff000000);
		startWithList();
		unlock();
		String screens = run("tap Downloads", "tap Export contact photos");
		// Every contact starts selected, including Carl, who has no photo.
		assertTrue(screens, screens.endsWith("[ListSelectionActivity]\n  Select the photos you want to export\n  - Ann | [x]\n  - Bob | [x]\n  - Carl | [x]\n  Cancel\n  Download\n"));
		// Download shows only while something is selected.
		assertTrue(run("key menu", "tap Select none").endsWith("  - Carl | [ ]\n  Cancel\n"));
		assertTrue(run("key menu", "tap Select all").endsWith("  - Carl | [x]\n  Cancel\n  Download\n"));
		// Tapping Carl deselects him, which leaves Ann and Bob to export.
		screens = run("tap Carl", "tap Download");
		assertTrue(screens, screens.endsWith("toast: Contact photos exported\n"));
		File exported = new File(sourceFolder(), "exported");
		String[] files = exported.list();
		Arrays.sort(files);
		// Ann.png already existed, so Ann's export takes the next free name, Ann-1.png. The
		// export's log file is written into the same folder.
		assertEquals("[Ann-1.png, Ann.png, Bob.png, contact_photos_updater.log]", Arrays.toString(files));
		assertEquals(0xffff8000, BitmapFactory.decodeFile(new File(exported, "Ann-1.png").getPath()).getPixel(5, 5));
		// With overwrite_files set, the export writes over Ann.png instead of taking Ann-2.png.
		// Bob and Carl are tapped off, so only Ann is exported.
		preferences().edit().putBoolean("overwrite_files", true).commit();
		run("tap Downloads", "tap Export contact photos", "tap Bob", "tap Carl", "tap Download");
		assertEquals(0xffff8000, BitmapFactory.decodeFile(new File(exported, "Ann.png").getPath()).getPixel(5, 5));
		assertFalse(new File(exported, "Ann-2.png").exists());
	}

	@Test
	public void anExportThatEndsInTheBackgroundLeavesItsNotification() throws Exception {
		iPhone.addContact("Ann", true, photo("../ann.png", 30, 20, 0xffff8000));
		startWithList();
		unlock();
		run("tap Downloads", "tap Export contact photos");
		// The main screen stays in the background: the phone doesn't bring it back until it settles.
		int toasts = ShadowToast.shownToastCount();
		iPhone.tap("Download");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// The export's end shows its toast and its notification together.
		for (int wait = 0; (wait < 2000) && (ShadowToast.shownToastCount() == toasts); wait++) {
			// Idling the main looper runs the work the export posts to it. Up to 2000 rounds of 5
			// ms bound the wait at about ten seconds plus idle time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Id 1 is the export's notification. After the end, its text reports that the operation
		// ended rather than its progress.
		Notification notification = notifications.getNotification(1);
		assertEquals("Exporting contact photos", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Operation ended", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Settling brings the main screen back, after which no notification remains.
		iPhone.settle();
		assertEquals(0, notifications.size());
	}

	@Test
	public void exportingCanBeCanceledAndReportsWhatHasNoPhoto() throws Exception {
		iPhone.addContact("Carl", true, null);
		startWithList();
		unlock();
		// Cancel on the selection screen ends without exporting and says so.
		assertTrue(run("tap Downloads", "tap Export contact photos", "tap Cancel").endsWith("toast: Operation canceled\n"));
		// Carl has no photo, so the one selected contact is counted as failing.
		assertTrue(run("tap Downloads", "tap Export contact photos", "tap Download").endsWith("toast: 1 of 1 photos cannot be exported\n"));
	}

	@Test
	public void theLinksAndSettingsAreBackedUpAndRestored() throws Exception {
		iPhone.addContact("Ann", true, null);
		iPhone.addContact("Bob", true, null);
		photo("Carl.png", 40, 40, 0xffff8000);
		startWithList();
		unlock();
		// Restoring before any backup exists fails. The Carl-to-Ann link is made first so that the
		// backup below has a link to keep.
		String screens = run("hold Carl", "tap Link contacts", "tap Ann", "tap Select", "tap Downloads", "tap Backup and restore", "tap Restore backup");
		assertTrue(screens, screens.endsWith("toast: The backup can't be restored\n"));
		screens = run("tap Downloads", "tap Backup and restore", "tap Create backup", "tap Accept");
		// Backups go to Android/data on the card, and the backup file holds the source folder
		// path.
		File backups = new File(iPhone.getSdCard(), "Android/data");
		assertTrue(screens, screens.endsWith("toast: Backup created in " + backups + "\n"));
		assertTrue(new String(Files.readAllBytes(new File(backups, "hd_contact_photos_updater.xml").toPath()), "UTF-8").contains(sourceFolder().getPath()));
		// After the backup, the links of Carl change and the blue bar is hidden, so the restore
		// has to undo both.
		run("hold Carl", "tap Link contacts", "tap Ann", "tap Bob", "tap Select", "tap Settings", "tap Blue bar position", "tap Hidden", "key back");
		// With the bar hidden, Backup and restore is reached through the menu key.
		screens = run("key menu", "tap Backup and restore", "tap Restore backup");
		// The bar's items show again, and Carl has a checkbox because the restored link matches
		// him.
		assertTrue(screens, screens.endsWith("  Refresh\n  Downloads\n  - Carl | [ ]\ntoast: Backup restored\n"));
		screens = run("hold Carl", "tap Link contacts");
		// The restored link set is Ann alone.
		assertTrue(screens, screens.endsWith("  - Ann | [x]\n  - Bob | [ ]\n  Cancel\n  Select\n"));
	}

	@Test
	public void theAboutBoxShowsTheVersionAndOpensTheWebsite() throws Exception {
		startWithList();
		String screens = run("tap Contact Photos Updater");
		assertTrue(screens, screens.endsWith("dialog:\n  Contact Photos Updater\n  Sets the photos of your contacts from the image files of a folder, matched by name. / Version 1.0\n  Open website\n"));
		screens = run("tap Open website");
		assertTrue(screens, screens.endsWith("opens: android.intent.action.VIEW https://play.google.com/store/apps/developer?id=Example+Developer\n"));
	}
}
