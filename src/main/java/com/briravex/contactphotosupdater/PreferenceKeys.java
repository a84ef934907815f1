/*
 * Holds the preference key names and their default values, plus helpers that compare contact names
 * according to those preferences. The defaults and the allowed mode strings come from string
 * resources. `initialize` loads them once, and `getPreferences` calls it on every access, so the
 * static fields are filled whenever preferences are read through it. On the first `initialize`,
 * stored preferences are migrated up to `PREFERENCES_ACTIVE_VERSION`: old boolean settings become
 * mode strings, and saved Facebook and Twitter credentials are cleared. The nested
 * `CompareableStrings` class normalizes names and matches them using the ignore-case and
 * partial-name settings.
 */
package com.briravex.contactphotosupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.briravex.utilities.StringUtilities;

public class PreferenceKeys {
	/**
	 * Stored under `PREFERENCES_VERSION_KEY` after a migration; `upgradePreferences` compares the
	 * stored value against the thresholds 1.5, 3.0, 3.1 and 5.0 to decide which steps to run.
	 */
	private static final float PREFERENCES_ACTIVE_VERSION = 5.0F;
	 
	private static final String PREFERENCES_VERSION_KEY = "version";
	public static final String SHOW_MORE_APPS_PREFERENCE_KEY = "show_more_applications";
	public static final String DONATE_PREFERENCE_KEY = "donate_preference";
	public static final String CONFIRM_EXIT_KEY = "confirm_exit";
	public static final String DONT_SHOW_REBOOT_DEVICE_DIALOG = "dont_show_reboot_warning_dialog";
	public static final String AUTO_RESTART_CONTACTS_PROVIDER_KEY = "auto_restart_contacts_provider";
	public static final String DONT_SHOW_BACKUP_INFO_DIALOG = "dont_show_backup_info_dialog";
	
	public static final String SOURCE_FOLDER_KEY = "source_folder";
	public static final String INCLUDE_SUBFOLDERS_KEY = "include_subfolders";
	public static final String ONLY_IF_HAS_PHONE_NUMBER_KEY = "only_if_has_phone_number";
	public static final String COMPARE_IGNORE_CASE_KEY = "compare_ignore_case";
	public static final String COMPARE_MATCH_PARTIAL_NAMES_KEY = "compare_match_partial_names";
	public static final String CHARACTER_CONVERSIONS_KEY = "character_conversions";
	public static final String OVERWRITE_ON_EXPORT_KEY = "overwrite_files";
	public static final String GRAY_UNMATCHED_PHOTOS_KEY = "gray_unmatched_photos";
	public static final String USE_PHOTOS_CACHE_KEY = "use_photos_cache";
	
	public static final String REAL_HIGH_RESOLUTION_KEY = "real_high_resolution";
	public static final String REAL_HIGH_RESOLUTION_MAX_KEY = "real_high_resolution_max";
	public static final String BLUE_BAR_SHOW_POSITION_KEY = "blue_bar_position";
	
	/**
	 * These defaults are not final and stay false, null or 0 until `initialize` has run, so read
	 * them only after `getPreferences` or `initialize`.
	 */
	public static boolean CONFIRM_EXIT_DEFAULT;
	public static boolean AUTO_RESTART_CONTACTS_PROVIDER_DEFAULT;

	public static String SOURCE_FOLDER_DEFAULT;
	public static boolean INCLUDE_SUBFOLDERS_DEFAULT;
	public static boolean ONLY_IF_HAS_PHONE_NUMBER_DEFAULT;
	public static boolean COMPARE_IGNORE_CASE_DEFAULT;
	public static boolean OVERWRITE_ON_EXPORT_DEFAULT;
	public static boolean GRAY_UNMATCHED_PHOTOS_DEFAULT;
	public static String CHARACTER_CONVERSIONS_DEFAULT;
	public static String USE_PHOTOS_CACHE_DEFAULT;
	
	public static boolean REAL_HIGH_RESOLUTION_DEFAULT;
	public static int REAL_HIGH_RESOLUTION_MAX_DEFAULT;
	
	public static String COMPARE_MATCH_PARTIAL_NAMES_DEFAULT;
	/**
	 * Filled from resources by `initialize`; these strings are the values actually stored under
	 * `COMPARE_MATCH_PARTIAL_NAMES_KEY`, and `match` compares against them with `equals`.
	 */
	public static String MATCH_PARTIAL_NAMES_MODE_PART_OF;
	public static String MATCH_PARTIAL_NAMES_MODE_STARTING_WITH;
	public static String MATCH_PARTIAL_NAMES_MODE_NONE;
	
	public static String PHOTOS_CACHE_AT_STARTUP;
	public static String PHOTOS_CACHE_WHEN_REQUIRED;
	public static String NO_PHOTOS_CACHE;

	public static String BLUE_BAR_SHOW_POSITION_DEFAULT;
	public static String BLUE_BAR_SHOW_AT_TOP;
	public static String BLUE_BAR_SHOW_AT_BOTTOM;
	public static String BLUE_BAR_HIDE;

	public static final String MAX_PHOTO_SIZE_DIALOG_SHOWED = "max_photo_size_dialog_showed";
	
	public static final String DONT_SHOW_DEVICE_UNSUPPORTED_DIALOG = "dont_show_device_unsupported_dialog";
	public static final String DONT_SHOW_MAX_PHOTO_SIZE_DIALOG = "dont_show_max_photo_size_dialog";
	
	public static final String DONATION_UNLOCKED_KEY = "features_unlocked";
	public static final String FACEBOOK_ACCOUNT_SET = "facebook_account_set";
	public static final String FACEBOOK_APPLICATION_IDENTIFIER = "YOUR_FACEBOOK_APP_ID";
	public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String FACEBOOK_ACCESS_EXPIRES = "facebook_access_expires";
	public static final String FACEBOOK_USER_FULL_NAME = "facebook_full_name";
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String TWITTER_ACCOUNT_SET = "twitter_account_set";
	public static final String TWITTER_TOKEN_KEY = "twitter_token_key";
	public static final String TWITTER_TOKEN_SECRET = "twitter_token_secret";
	public static final String TWITTER_USER_FULL_NAME = "twitter_full_name";

	/**
	 * `initialize` runs before the shared preferences are returned, so callers that then read a
	 * `*_DEFAULT` field as a fallback get the loaded value.
	 */
	public static SharedPreferences getPreferences(Context context) {
		initialize(context);
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void upgradePreferences(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// A missing version reads as 0, so on a fresh install every migration step below runs. For
		// example, `compare_match_partial_names` is then absent, reads as false, and is written as
		// the "none" mode.
		float version = preferences.getFloat(PREFERENCES_VERSION_KEY, 0);
		if (version < PREFERENCES_ACTIVE_VERSION) {
			SharedPreferences.Editor editor = preferences.edit();
			if (version < 1.5F) {
				boolean compare_partial_names = false;
				try {
					// Once this key already holds a string, `getBoolean` throws
					// `ClassCastException`; the catch logs it and keeps false.
					compare_partial_names = preferences.getBoolean("compare_match_partial_names", false);
				} catch (Exception exception) {
					Main.log(PreferenceKeys.class, exception);
				}
				// Removing and then putting in the same editor replaces the old boolean with a
				// string under the same key.
				editor.remove("compare_match_partial_names");
				editor.putString("compare_match_partial_names", compare_partial_names ? MATCH_PARTIAL_NAMES_MODE_PART_OF : MATCH_PARTIAL_NAMES_MODE_NONE);
			}
			if (version < 3.0F) {
				boolean use_cache_at_startup = false;
				try {
					use_cache_at_startup = preferences.getBoolean("use_photos_cache", false);
				} catch (Exception exception) {
					Main.log(PreferenceKeys.class, exception);
				}
				editor.remove("use_photos_cache");
				// Maps the old true/false setting onto the at-startup or when-required cache mode;
				// no old value maps to `NO_PHOTOS_CACHE`.
				editor.putString("use_photos_cache", use_cache_at_startup ? PHOTOS_CACHE_AT_STARTUP : PHOTOS_CACHE_WHEN_REQUIRED);
			}
			if (version < 3.1F) {
				editor.putBoolean(FACEBOOK_ACCOUNT_SET, false);
				editor.remove(FACEBOOK_ACCESS_TOKEN);
				editor.remove(FACEBOOK_ACCESS_EXPIRES);
				editor.remove(FACEBOOK_USER_FULL_NAME);
			}
			if (version < 5.0F) {
				editor.putBoolean(FACEBOOK_ACCOUNT_SET, false);
				editor.remove(FACEBOOK_ACCESS_TOKEN);
				editor.remove(FACEBOOK_ACCESS_EXPIRES);
				editor.remove(FACEBOOK_USER_FULL_NAME);
				editor.putBoolean(TWITTER_ACCOUNT_SET, false);
				editor.remove(TWITTER_TOKEN_KEY);
				editor.remove(TWITTER_TOKEN_SECRET);
				editor.remove(TWITTER_USER_FULL_NAME);
			}
			// The new version is written in the same `commit` as the migrated values, so the steps
			// are not repeated on the next start.
			editor.putFloat(PREFERENCES_VERSION_KEY, PREFERENCES_ACTIVE_VERSION);
			editor.commit();
		}
	}
	
	private static boolean iInitialized = false;
	/**
	 * Synchronized so that two threads cannot both load resources and run the migration.
	 */
	public static synchronized void initialize(Context context) {
		if ((! iInitialized)) {
			Resources resources = context.getResources();
			// The flag is set before `upgradePreferences`, which calls `getPreferences` and so
			// `initialize` again; the flag makes that inner call return at once instead of
			// recursing.
			iInitialized = true;
			MATCH_PARTIAL_NAMES_MODE_PART_OF = resources.getString(R.string.compare_match_partial_names_part_of_value);
			MATCH_PARTIAL_NAMES_MODE_STARTING_WITH = resources.getString(R.string.compare_match_partial_names_starting_value);
			MATCH_PARTIAL_NAMES_MODE_NONE = resources.getString(R.string.compare_match_partial_names_none_value);
			PHOTOS_CACHE_AT_STARTUP = resources.getString(R.string.use_photos_cache_at_startup_value);
			PHOTOS_CACHE_WHEN_REQUIRED = resources.getString(R.string.use_photos_cache_when_required_value);
			NO_PHOTOS_CACHE = resources.getString(R.string.use_photos_cache_no_cache_value);
			BLUE_BAR_SHOW_AT_TOP = resources.getString(R.string.blue_bar_position_at_top_value);
			BLUE_BAR_SHOW_AT_BOTTOM = resources.getString(R.string.blue_bar_position_at_bottom_value);
			BLUE_BAR_HIDE = resources.getString(R.string.blue_bar_position_hide_value);
			// Runs after the mode strings are loaded, because the migration writes them into
			// preferences.
			upgradePreferences(context);
			// Joins the external storage directory and the resource folder name with a slash; a
			// root of `/sdcard` and a resource of `Photos` give `/sdcard/Photos`.
			SOURCE_FOLDER_DEFAULT = String.format("%s/%s", Environment.getExternalStorageDirectory(), resources.getString(R.string.source_folder_default));
			INCLUDE_SUBFOLDERS_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.include_subfolders_default));
			ONLY_IF_HAS_PHONE_NUMBER_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.only_if_has_phone_number_default));
			COMPARE_IGNORE_CASE_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.compare_ignore_case_default));
			COMPARE_MATCH_PARTIAL_NAMES_DEFAULT = resources.getString(R.string.compare_match_partial_names_default);
			CHARACTER_CONVERSIONS_DEFAULT = resources.getString(R.string.character_conversions_default);
			OVERWRITE_ON_EXPORT_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.overwrite_files_default));
			GRAY_UNMATCHED_PHOTOS_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.gray_unmatched_photos_default));
			USE_PHOTOS_CACHE_DEFAULT = resources.getString(R.string.use_photos_cache_default);
			CONFIRM_EXIT_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.confirm_exit_default));
			REAL_HIGH_RESOLUTION_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.real_high_resolution_default));
			// `Integer.parseInt` throws `NumberFormatException` if this resource is not a plain
			// integer.
			REAL_HIGH_RESOLUTION_MAX_DEFAULT = Integer.parseInt(resources.getString(R.string.real_high_resolution_max_default));
			BLUE_BAR_SHOW_POSITION_DEFAULT = resources.getString(R.string.blue_bar_position_default);
			AUTO_RESTART_CONTACTS_PROVIDER_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.auto_restart_contacts_provider_default));
		}
	}

	public static class CompareableStrings {
		/**
		 * Normalizes a name in three steps: accents removed, lowercased only when the ignore-case
		 * preference is on, then surrounding spaces trimmed. Java evaluates `getPreferences`
		 * before the default argument, so `COMPARE_IGNORE_CASE_DEFAULT` is already loaded when it
		 * is read.
		 */
		public static String prepare(Context context, String src) {
			if (src == null) return null;
			src = StringUtilities.removeAccents(src);
			if (getPreferences(context).getBoolean(COMPARE_IGNORE_CASE_KEY, COMPARE_IGNORE_CASE_DEFAULT))
				src = src.toLowerCase();
			return src.trim();
		}
		
		/**
		 * Linear search by `equals` that returns the first index or -1; blanked entries never
		 * match a real word.
		 */
		private static int listPosition(String[] list, String element) {
			for (int i=0;i<list.length;i++)
				if (list[i].equals(element)) return i;
			return -1;
		}
		
		// Returns -1 if the words of nameA are contained in nameB, 1 if the words of nameB are contained in nameA, 0 otherwise
		private static int isSubset(String nameA, String nameB) {
			int position;
			String words_A[], words_B[];
			boolean is_subset, is_superset;
			
			// Splitting on runs of spaces can leave an empty first element when the name starts
			// with a space; the length checks below skip such elements.
			words_A = nameA.split(" +");
			words_B = nameB.split(" +");
			
			is_subset = true;
			for (int i=0;i<words_A.length;i++) {
				if (words_A[i].length() > 0) {
					position = listPosition(words_B, words_A[i]);
					if (position == -1) {
						is_subset = false;
						break;
					}
					// Matched words are blanked in both arrays so that repeated words must each be
					// matched. For "john john" against "john", the second "john" finds nothing, so
					// the result is not a subset. The superset pass then finds only blanks in B,
					// so the call returns 1.
					words_B[position] = "";
					words_A[i] = "";
				}
			}
			is_superset = true;
			// The superset pass runs only on the arrays as left by the subset pass. For "john a
			// smith" against "john smith", "john" was already blanked, "a" broke the loop, and
			// "smith" is found in A, so the result is 1.
			if (! is_subset) {
				for (int i=0;i<words_B.length;i++) {
					if ((words_B[i].length() > 0) && (listPosition(words_A, words_B[i]) == -1)) {
						is_superset = false;
						break;
					}
				}
			}
			return (is_subset ? -1 : (is_superset ? 1 : 0));
		}

		/**
		 * A null candidate never matches. In part-of mode, a word-set match either way counts. In
		 * starting-with mode, the candidate must begin with the name. If the selected mode does
		 * not match, the chain still falls through to an exact `equals` test.
		 */
		public static boolean match(Context context, String candidate, String name) {
			boolean result = false;
			if (candidate != null) {
				String match_partial_names = getPreferences(context).getString(COMPARE_MATCH_PARTIAL_NAMES_KEY, COMPARE_MATCH_PARTIAL_NAMES_DEFAULT);
				// Because an empty candidate splits to a single empty word, `isSubset` returns -1
				// for it, so it matches any name in this mode.
				if (match_partial_names.equals(MATCH_PARTIAL_NAMES_MODE_PART_OF) && (isSubset(candidate, name) != 0)) result = true;
				else if (match_partial_names.equals(MATCH_PARTIAL_NAMES_MODE_STARTING_WITH) && candidate.startsWith(name)) result = true;
				else if (candidate.equals(name)) result = true;
			}
			return result;
		}
		
		public static boolean searchMatch(String string, String pattern) {
			// A null pattern matches every string; otherwise this is a plain substring test, which
			// is case-sensitive.
			if (pattern == null) return true;
			else return (string.contains(pattern));
		}
	}
}
