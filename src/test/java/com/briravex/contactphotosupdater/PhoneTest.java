/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static state,
 * builds a new fake phone on a temporary SD card and marks the settings as current. Subclasses
 * then make picture files with photo and start the app on its list with startWithList. They drive
 * it with run and call unlock when they need the licensed features.
 */
package com.briravex.contactphotosupdater;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.briravex.contactphotosupdater.databases.PhotoContactsLinker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import phone.ContactsProvider;
import phone.Phone;

/**
 * Each test starts on a new phone with an empty SD card, and with the app's static state as a new
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	/**
	 * JUnit deletes this folder after each test, so every phone's card starts empty.
	 */
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	protected Phone iPhone;

	@Before
	public void setUpPhone() throws Exception {
		// These statics would otherwise carry over from the previous test in the same JVM.
		ReflectionHelpers.setStaticField(PreferenceKeys.class, "iInitialized", false);
		ReflectionHelpers.setStaticField(PhotoContactsLinker.class, "iInstance", null);
		ReflectionHelpers.setStaticField(LicenseAnswerReceiver.class, "iUnlocked", false);
		ReflectionHelpers.setStaticField(LicenseAnswerReceiver.class, "iLastMarketTest", 0L);
		PhotoContactsUpdater.iMaxPhotosResolution = -1;
		// ApplyTest's scaling to 720x450 rests on this display limit of 720.
		ContactsProvider.iDisplayMaxDim = 720;
		iPhone = new Phone(iFolder.newFolder("sdcard"));
		// Settings a test stores are of the current version, as the app stores them.
		preferences().edit().putFloat("version", 5.0f).commit();
	}

	/**
	 * Runs the steps on the phone and returns the screens they printed.
	 */
	protected String run(String... steps) throws Exception {
		// The screen after each step is appended, so the result holds every screen in order and
		// tests check the last one with endsWith.
		StringBuilder screens = new StringBuilder();
		for (String step : steps) {
			iPhone.step(step);
			screens.append(iPhone.screen());
		}
		return screens.toString();
	}

	protected SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected File sourceFolder() {
		return new File(iPhone.getSdCard(), "ContactPhotos");
	}

	/**
	 * A picture file of one colour in the source folder: PNG, or JPEG for a .jpg name.
	 */
	protected File photo(String name, int width, int height, int color) throws Exception {
		// Making the file canonical resolves names such as '../old.png' to a file outside the
		// source folder.
		File file = new File(sourceFolder(), name).getCanonicalFile();
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream output = new FileOutputStream(file)) {
			// Only a name ending in lower-case .png gets PNG bytes. Names such as 'ann smith.PNG'
			// or 'Carl.gif' get JPEG bytes.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, output);
		}
		return file;
	}

	/**
	 * Starts the app as on a later day: consent given, source folder chosen, size notice read.
	 */
	protected void startWithList() {
		// These preferences skip the consent step, the folder choice and the size notice, so the
		// start lands on the list.
		preferences().edit().putBoolean("cookies-consent-obtained", true).putString("source_folder", sourceFolder().getPath()).putBoolean("dont_show_max_photo_size_dialog", true).commit();
		iPhone.start();
	}

	/**
	 * The unlocker app is installed and answers that the features are unlocked.
	 */
	protected void unlock() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo("com.briravex.unlocker"));
		// The broadcast goes to LicenseAnswerReceiver by class with the answer true, and settle
		// lets the app handle it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setClassName(RuntimeEnvironment.getApplication(), LicenseAnswerReceiver.class.getName()).putExtra("answer", true));
		iPhone.settle();
	}

	private static PackageInfo packageInfo(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		return info;
	}
}
