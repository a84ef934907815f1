/*
 * Tracks whether extra features are unlocked by asking a separate unlock app over broadcasts.
 * tryUnlockFeatures either publishes a known state or sends that app a test broadcast; the reply
 * is handled by onReceive, which caches the answer and its time. Every outcome passes through
 * unlockFeatures, which writes the "features_unlocked" preference and broadcasts
 * UNLOCK_STATE_CHANGED_ACTION so screens can refresh. The remaining methods open store pages and
 * show a notice with a donate button.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.briravex.utilities.ShowMessageDialog;

public class LicenseAnswerReceiver extends BroadcastReceiver {
	private static final String UNLOCK_PACKAGE = "com.briravex.unlocker";
	
	private static final String UNLOCK_FEATURES_TEST_ACTION = UNLOCK_PACKAGE + ".TEST";
	private static final String UNLOCK_FEATURES_TEST_ACTION_CALLER = "caller";
	private static final String UNLOCK_FEATURES_TEST_ACTION_RECEIVER = "receiver";
	private static final String UNLOCK_FEATURES_TEST_ACTION_ANSWER = "answer";
	
	public static final String UNLOCK_STATE_CHANGED_ACTION = LicenseAnswerReceiver.class.getName() + ".UNLOCK_STATE_CHANGED";

    private static final String DONATE_APPLICATION_URL = "https://play.google.com/store/apps/details?id=" + UNLOCK_PACKAGE; 
    private static final String OTHER_APPLICATIONS_URL = "https://play.google.com/store/apps/developer?id=Example+Developer"; 
	/**
	 * Cached last answer, shared by all callers in the process; it starts locked and is lost when
	 * the process ends.
	 */
	private static boolean iUnlocked = false;
	/**
	 * Time in milliseconds of the last answer, 0 until one arrives.
	 */
	private static long iLastMarketTest = 0;

	// One hour
	private static long iMinDelayBetweenMarketTests = 1000 * 60 * 60;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A reply without the answer extra counts as locked.
		iUnlocked = intent.getBooleanExtra(UNLOCK_FEATURES_TEST_ACTION_ANSWER, false);
		iLastMarketTest = System.currentTimeMillis();
		Main.log(this, "Received license service answer: " + iUnlocked);
		unlockFeatures(context);
	}
	
	private static boolean donateAppInstalled(Context context) {
		boolean installed = false;
    	try {
    		PackageInfo info = context.getPackageManager().getPackageInfo(UNLOCK_PACKAGE, 0);
    		// getPackageInfo throws when the package is absent; the catch leaves installed false.
    		installed = info != null;
    	} catch (Exception e) { Main.log(LicenseAnswerReceiver.class, e); }
        return installed;
	}
	
	private static void unlockFeatures(Context context) {
    	SharedPreferences.Editor preferencesEditor = PreferenceKeys.getPreferences(context).edit();
    	preferencesEditor.putBoolean("features_unlocked", iUnlocked);
    	preferencesEditor.commit();
		context.sendBroadcast(new Intent(UNLOCK_STATE_CHANGED_ACTION));
	}
	
	public static void tryUnlockFeatures(Context context) {
		try {
			// Without the unlock app the state is set to locked at once, and no query is sent.
			if (! donateAppInstalled(context)) {
				iUnlocked = false;
				unlockFeatures(context);
			} else {
				// When the cache says unlocked and at least iMinDelayBetweenMarketTests has passed
				// since the last answer, the cached state is published; otherwise the unlock app
				// is asked again and its answer arrives later in onReceive.
				if (iUnlocked && ((iLastMarketTest + iMinDelayBetweenMarketTests) <= System.currentTimeMillis())) unlockFeatures(context);
				else {
					Intent intent = new Intent();
					intent.setClassName(UNLOCK_PACKAGE, "com.briravex.unlocker.Receiver");
					intent.setAction(UNLOCK_FEATURES_TEST_ACTION);
					intent.putExtra(UNLOCK_FEATURES_TEST_ACTION_CALLER, context.getPackageName());
					intent.putExtra(UNLOCK_FEATURES_TEST_ACTION_RECEIVER, "LicenseAnswerReceiver");
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {}
	}

    private static void openUrl(Context context, String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	// NEW_TASK is required because the application context, not an activity, starts the
    	// viewer.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.getApplicationContext().startActivity(intent);
    }
    
    public static void openDonateApplicationSite(Context context) {
    	openUrl(context, DONATE_APPLICATION_URL);
    	// Also starts an unlock check, so the stored state is refreshed right after the page
    	// opens.
    	tryUnlockFeatures(context);
    }

    public static void openDeveloperSite(Context context) { openUrl(context, OTHER_APPLICATIONS_URL); }
    
	public static void showUnavailableOption(final Activity activity, String description) {
		final ShowMessageDialog dialog = new ShowMessageDialog(activity);
		dialog.setTitle(R.string.notice);
		dialog.setDescription(description);
		dialog.setDontShowAnymore(false);
		dialog.setButton(0, R.string.donate_preference, new ShowMessageDialog.OnClickListener() {
            @Override
            public void onClick(int which, Intent intent) { LicenseAnswerReceiver.openDonateApplicationSite(activity); }
		});
		dialog.setButton(1, R.string.accept, null);
		dialog.show();
	}
}
