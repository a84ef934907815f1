/*
 * Builds the settings screen from an XML resource, attaches click and change listeners to its
 * preferences, and keeps each summary in step with the stored value. onCreate calls the change
 * handler once per list or seek bar preference so that summaries show current values before any
 * edit. Clicks open the folder chooser, whose answer comes back through onActivityResult and is
 * stored before the summary is refreshed; other clicks open a conversions screen or external
 * sites. A broadcast receiver, registered in onCreate and unregistered in onDestroy, re-applies
 * licensed feature state whenever the unlock state changes. When real high resolution is embedded,
 * its preferences are removed from the screen and their fields set to null, so the handlers test
 * for null before using them.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.briravex.objects.SeekBarPreference;
import com.briravex.utilities.ShowMessageDialog;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult to recognise
	 * the folder chooser's answer.
	 */
	private static final int FOLDER_SELECTION_DIALOG = 1;
	
	/**
	 * Keys of the root screen and of the categories from which onCreate removes preferences.
	 */
	private static final String MAIN_PREFERENCES_CATEGORY_KEY = "preferences";
	private static final String ADVANCED_PREFERENCES_CATEGORY_KEY = "advanced";
	private static final String EXPERIMENTAL_PREFERENCES_CATEGORY_KEY = "experimental"; 

	private Preference iSourceFolder;
	private ListPreference iCompareMatchPartialNames;
	private Preference iCharacterConversions;
	private ListPreference iUsePhotosCache;
	private Preference iDonate;
	/**
	 * This field, iRealHighResolutionMax and iAutoRestartContactsProvider can become null in
	 * onCreate once their preferences are removed from the screen.
	 */
	private CheckBoxPreference iRealHighResolution;
	private SeekBarPreference iRealHighResolutionMax;
	private ListPreference iBlueBarPosition;
	/**
	 * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
	 * in onDestroy.
	 */
	private BroadcastReceiver iBroadcastReceiver;
	private CheckBoxPreference iAutoRestartContactsProvider;
	private Preference iShowMoreApps;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		addPreferencesFromResource(R.xml.preferences);
		iBroadcastReceiver = new MainPreferencesBroadcastReceiver();
		// Registered before tryUnlockFeatures is called at the end of onCreate, so an unlock state
		// change announced after that can refresh the screen.
		registerReceiver(iBroadcastReceiver, new IntentFilter(LicenseAnswerReceiver.UNLOCK_STATE_CHANGED_ACTION));
		iSourceFolder = findPreference("source_folder");
		// With no stored folder, null is passed on and the summary falls back to the generic text.
		onSourceFolderChanged(PreferenceKeys.getPreferences(this).getString("source_folder", null));
		iSourceFolder.setOnPreferenceClickListener(this);
		iCompareMatchPartialNames = (ListPreference) findPreference("compare_match_partial_names");
		iCompareMatchPartialNames.setOnPreferenceChangeListener(this);
		iCharacterConversions = findPreference("character_conversions");
		iCharacterConversions.setOnPreferenceClickListener(this);
		iUsePhotosCache = (ListPreference) findPreference("use_photos_cache");
		iUsePhotosCache.setOnPreferenceChangeListener(this);
		iDonate = findPreference("donate_preference");
		iDonate.setOnPreferenceClickListener(this);
		iShowMoreApps = findPreference("show_more_applications");
		iShowMoreApps.setOnPreferenceClickListener(this);
		iRealHighResolution = (CheckBoxPreference) findPreference("real_high_resolution");
		iRealHighResolution.setOnPreferenceChangeListener(this);
		iRealHighResolutionMax = (SeekBarPreference) findPreference("real_high_resolution_max");
		// The seek bar runs from the device's maximum photo resolution up to a limit read from a
		// string resource, which must parse as an int or parseInt throws.
		iRealHighResolutionMax.setMinValue(PhotoContactsUpdater.getMaxPhotosResolution(this));
		iRealHighResolutionMax.setMaxValue(Integer.parseInt(getResources().getString(R.string.real_high_resolution_max_max_value)));
		iRealHighResolutionMax.setDefaultValue(PreferenceKeys.getPreferences(this).getInt("real_high_resolution_max", PreferenceKeys.REAL_HIGH_RESOLUTION_MAX_DEFAULT));
		iRealHighResolutionMax.setCheckBoxText(R.string.real_high_no_automatically_scales);
		iRealHighResolutionMax.setOnPreferenceChangeListener(this);
		iBlueBarPosition = (ListPreference) findPreference("blue_bar_position");
		iBlueBarPosition.setOnPreferenceChangeListener(this);
		// Given no listener because both branches below remove it from the screen.
		iAutoRestartContactsProvider = (CheckBoxPreference) findPreference("auto_restart_contacts_provider");
		// Calling the handler directly fills in each summary for first display; all fields it
		// dereferences (the list preferences' keys) are assigned above, so this must stay after
		// them.
		onPreferenceChange(iCompareMatchPartialNames, iCompareMatchPartialNames.getValue());
		onPreferenceChange(iUsePhotosCache, iUsePhotosCache.getValue());
		// setDefaultValue above stored the saved int so it can be read back here for the
		// summary. The handler casts it to Integer.
		onPreferenceChange(iRealHighResolutionMax, iRealHighResolutionMax.getDefaultValue());
		onPreferenceChange(iBlueBarPosition, iBlueBarPosition.getValue());
		// Here both high resolution preferences and the auto restart option are hidden, and a
		// category left empty is removed as well so no empty header shows; nulling the fields
		// makes onPreferenceChange and updateLicensedFeaturesAvailability skip them.
		if (PhotoContactsUpdater.isRealHighResolutionEmbeeded()) {
			PreferenceCategory advanced_category = (PreferenceCategory) findPreference(ADVANCED_PREFERENCES_CATEGORY_KEY);
			PreferenceCategory experimental_category = (PreferenceCategory) findPreference(EXPERIMENTAL_PREFERENCES_CATEGORY_KEY);
			advanced_category.removePreference(iRealHighResolution);
			advanced_category.removePreference(iRealHighResolutionMax);
			experimental_category.removePreference(iAutoRestartContactsProvider);
			if (advanced_category.getPreferenceCount() == 0) ((PreferenceScreen)findPreference(MAIN_PREFERENCES_CATEGORY_KEY)).removePreference(advanced_category);
			if (experimental_category.getPreferenceCount() == 0) ((PreferenceScreen)findPreference(MAIN_PREFERENCES_CATEGORY_KEY)).removePreference(experimental_category);
			iRealHighResolution = null;
			iRealHighResolutionMax = null;
			iAutoRestartContactsProvider = null;
		} else {
			// Otherwise only the auto restart option is hidden and the high resolution options
			// stay.
			PreferenceCategory experimental_category = (PreferenceCategory) findPreference(EXPERIMENTAL_PREFERENCES_CATEGORY_KEY);
			experimental_category.removePreference(iAutoRestartContactsProvider);
			if (experimental_category.getPreferenceCount() == 0) ((PreferenceScreen)findPreference(MAIN_PREFERENCES_CATEGORY_KEY)).removePreference(experimental_category);
			iAutoRestartContactsProvider = null;
		}
		Main.log(this, "Class created");
		LicenseAnswerReceiver.tryUnlockFeatures(this);
	}
	
	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, pairing the registration made in onCreate.
		unregisterReceiver(iBroadcastReceiver);
		super.onDestroy();
		Main.log(this, "Class destroyed");
	}
	
	/**
	 * Matches the clicked preference by key; returns true for every click, marking it handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(iSourceFolder.getKey())) {
			Intent intent = new Intent(this, FolderSelectionDialog.class);
			// The chooser starts at the stored folder or, if none is stored, at
			// SOURCE_FOLDER_DEFAULT.
			intent.putExtra("start", PreferenceKeys.getPreferences(this).getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT));
			startActivityForResult(intent, FOLDER_SELECTION_DIALOG);
		} else if (preference.getKey().equals(iCharacterConversions.getKey())) {
			startActivity(new Intent(this, CharactersConversionActivity.class));
		} else if (preference.getKey().equals(iDonate.getKey())) {
			LicenseAnswerReceiver.openDonateApplicationSite(this);
		} else if (preference.getKey().equals(iShowMoreApps.getKey())) {
			LicenseAnswerReceiver.openDeveloperSite(this);
		}
		return true;
	}
	
	/**
	 * Serves both user edits and the direct calls from onCreate; returning false rejects the value
	 * so it is not saved. List summaries are found by locating new_value in the values array and
	 * showing the entry at the same index, so a match at index 2 shows entries[2]; with no match
	 * the summary is left as it was.
	 */
	@SuppressWarnings("deprecation")
	public boolean onPreferenceChange(Preference preference, Object new_value) {
		if (preference.getKey().equals(iCompareMatchPartialNames.getKey())) {
			String[] entries = getResources().getStringArray(R.array.compare_match_partial_names_entries);
			String[] values = getResources().getStringArray(R.array.compare_match_partial_names_values);
			// The matched entry is placed inside a formatted summary string rather than shown
			// alone.
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(new_value))
					iCompareMatchPartialNames.setSummary(getResources().getString(R.string.compare_match_partial_names_summary, entries[i]));
		} else if (preference.getKey().equals(iUsePhotosCache.getKey())) {
			String[] entries = getResources().getStringArray(R.array.use_photos_cache_entries);
			String[] values = getResources().getStringArray(R.array.use_photos_cache_values);
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(new_value))
					iUsePhotosCache.setSummary(entries[i]);
		} else if ((iRealHighResolution != null) && preference.getKey().equals(iRealHighResolution.getKey())) {
			// Unchecking is always accepted; only switching the option on is checked.
			if ((Boolean)new_value) {
				// A maximum resolution of 0 is taken as unsupported: a notice is shown and false
				// keeps the box unchecked.
				if (PhotoContactsUpdater.getMaxPhotosResolution(this) == 0) {
					ShowMessageDialog dialog = new ShowMessageDialog(this);
					dialog.setTitle(R.string.notice);
					dialog.setDescription(R.string.real_hd_not_supported);
					dialog.setDontShowAnymore(true);
					dialog.setButton(0, R.string.accept, new ShowMessageDialog.OnClickListener() {
						public void onClick(int result, Intent intent) {
							// The dialog reports its own "don't show anymore" checkbox through the
							// "dont_show_anymore" extra, which is saved under this key.
							SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(PreferencesActivity.this.getBaseContext()).edit();
							preferences_editor.putBoolean("dont_show_device_unsupported_dialog", intent.getBooleanExtra("dont_show_anymore", false));
							preferences_editor.commit();
						}
					});
					dialog.show();
					return false;
				} else {
					// While features are locked, the option is refused with the not-available
					// message.
					if (!PreferenceKeys.getPreferences(this).getBoolean("features_unlocked", false)) {
						LicenseAnswerReceiver.showUnavailableOption(this, getResources().getString(R.string.not_available_in_free_version));
						return false;
					} else if (!PreferenceKeys.getPreferences(this).getBoolean("dont_show_reboot_warning_dialog", false)) {
						ShowMessageDialog dialog = new ShowMessageDialog(this);
						dialog.setTitle(R.string.notice);
						dialog.setDescription(R.string.remember_to_restart_the_device_to_see_the_changes);
						dialog.setDontShowAnymore(true);
						dialog.setButton(0, R.string.accept, new ShowMessageDialog.OnClickListener() {
							public void onClick(int result, Intent intent) {
								SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(PreferencesActivity.this.getBaseContext()).edit();
								preferences_editor.putBoolean("dont_show_reboot_warning_dialog", intent.getBooleanExtra("dont_show_anymore", false));
								preferences_editor.commit();
							}
						});
						dialog.show();
					}
				}
			}			
		} else if ((iRealHighResolutionMax != null) && preference.getKey().equals(iRealHighResolutionMax.getKey())) {
			// DISABLED_VALUE marks the "no automatic scaling" state of the seek bar
			if ((Integer)new_value == SeekBarPreference.DISABLED_VALUE) iRealHighResolutionMax.setSummary(R.string.real_high_resolution_max_off_summary);
			else iRealHighResolutionMax.setSummary(getResources().getString(R.string.real_high_resolution_max_summary, (Integer)new_value, (Integer)new_value));
		} else if (preference.getKey().equals(iBlueBarPosition.getKey())) {
			// Same index lookup as the other lists: the entry matching new_value becomes the
			// summary.
			String[] entries = getResources().getStringArray(R.array.blue_bar_position_entries);
			String[] values = getResources().getStringArray(R.array.blue_bar_position_values);
			for (int i = 0; i < values.length; i++)
				if (values[i].equals(new_value))
					iBlueBarPosition.setSummary(entries[i]);
		}
		return true;
	}
	
	/**
	 * Acts only on the folder chooser with RESULT_OK, so a cancel keeps the stored folder; the
	 * chosen path is committed before the summary is refreshed from it.
	 */
	@SuppressWarnings("deprecation")
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		if (request_code == FOLDER_SELECTION_DIALOG) {
			if (result_code == Activity.RESULT_OK) {
				SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(this).edit();
				String pathname = intent.getStringExtra("result");
				preferences_editor.putString("source_folder", pathname);
				preferences_editor.commit();
				onSourceFolderChanged(pathname);
			}
		}
	}

	private void onSourceFolderChanged(String folder) {
		// Null shows the default summary text, any other value shows the folder path itself.
		String summary = (folder == null) ? getResources().getString(R.string.source_folder_summary) : folder;
		iSourceFolder.setSummary(summary);
	}
	    
    /**
     * Runs on each unlock state broadcast. Donate stays enabled only while unlicensed; when
     * unlicensed the stored high resolution flag is forced to false, and the checkbox is unchecked
     * only when it is still on the screen, that is when its field is not null.
     */
    private void updateLicensedFeaturesAvailability() {
    	boolean licensed = PreferenceKeys.getPreferences(this).getBoolean("features_unlocked", false);
    	iDonate.setEnabled(!licensed);
    	if (!licensed) {
    		if (!PhotoContactsUpdater.isRealHighResolutionEmbeeded()) iRealHighResolution.setChecked(false);
    		SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(this).edit();
    		preferences_editor.putBoolean("real_high_resolution", false);
    		preferences_editor.commit();
    	}
    }
    
	/**
	 * Re-checks the action before reacting, though the filter in onCreate already limits it to
	 * unlock state changes.
	 */
	private class MainPreferencesBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LicenseAnswerReceiver.UNLOCK_STATE_CHANGED_ACTION)) updateLicensedFeaturesAvailability();
		}
	}
}
