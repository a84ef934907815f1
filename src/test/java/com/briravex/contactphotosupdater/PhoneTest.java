package com.briravex.contactphotosupdater;

import com.briravex.contactphotosupdater.databases.PhotoContactsLinker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import phone.Phone;

/**
 * Each test starts on a new phone with an empty SD card, and with the app's static state as a new
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	protected Phone iPhone;

	@Before
	public void setUpPhone() throws Exception {
		ReflectionHelpers.setStaticField(PreferenceKeys.class, "iInitialized", false);
		ReflectionHelpers.setStaticField(PhotoContactsLinker.class, "iInstance", null);
		ReflectionHelpers.setStaticField(LicenseAnswerReceiver.class, "iUnlocked", false);
		ReflectionHelpers.setStaticField(LicenseAnswerReceiver.class, "iLastMarketTest", 0L);
		PhotoContactsUpdater.iMaxPhotosResolution = -1;
		iPhone = new Phone(iFolder.newFolder("sdcard"));
	}

	protected File sourceFolder() {
		return new File(iPhone.getSdCard(), "ContactPhotos");
	}
}
