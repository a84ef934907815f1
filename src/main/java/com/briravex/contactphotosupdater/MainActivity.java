/*
 * Lists photo files from a configured folder, matches each file name against device contact names,
 * and shows the results in a sortable, filterable list from which photos can be applied to
 * contacts, deleted, renamed or linked by hand. Loading, bulk deleting, applying and exporting run
 * off the main thread and report back through MainActivityHandler messages. Each of these jobs is
 * bracketed by beginExternalProcessExecution and endExternalProcessExecution, which let only one
 * run at a time. ContactsListAdapter owns what is shown and what is selected, and rebuilds its
 * rows from iContacts or from a multi-match photo's children. Whether features are unlocked is
 * read from a shared preference both here and in the menus.
 */
package com.briravex.contactphotosupdater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.contactphotosupdater.databases.PhotoContactsLinker;
import com.briravex.objects.BackupOperations;
import com.briravex.utilities.ContactUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.ShowMessageDialog;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.TextEditDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as click listener for the activity's buttons and as text watcher for the search field of
 * the blue bar.
 */
public class MainActivity extends Activity implements View.OnClickListener, TextWatcher {
	/**
	 * Shared number space: these values serve both as context-menu item ids and as doAction codes,
	 * so SHOW_SETTINGS_ACTIVITY can come from a menu item or be called directly.
	 */
	private static final int SHOW_SETTINGS_ACTIVITY = 1008;
	private static final int SHOW_AVAILABLE_OPTIONS_MENU = 1009;

	/**
	 * Ids 1001 to 1019 are routed by onContextItemSelected; any id it does not list falls through
	 * to the adapter's handler.
	 */
	private static final int SELECT_ALL_OR_NONE_CONTACTS_MENUITEM = 1001;
	private static final int APPLY_SELECTED_PHOTOS_MENUITEM = 1002;
	private static final int REFRESH_CONTACTS_MENUITEM = 1003;
	private static final int EXPORT_STOCK_CONTACTS_PHOTOS_MENUITEM = 1004;
	private static final int OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM = 1010;
	private static final int MULTIPLE_DELETE_FILE_MENUITEM = 1012;
	private static final int SHOW_DOWNLOADS_MENU = 1014;
	private static final int ADD_NEW_IMAGE_MENUITEM = 1015;
	private static final int SEARCH_MENUITEM = 1016;
	private static final int ABOUT_MENUITEM = 1017;
	private static final int CREATE_BACKUP_MENUITEM = 1018;
	private static final int RESTORE_BACKUP_MENUITEM = 1019;

	/**
	 * File-level item ids added by the adapter's row menu and handled in
	 * ContactsListAdapter.onContextItemSelected.
	 */
	private static final int DELETE_FILE_MENUITEM = 1011;
	private static final int RENAME_FILE_MENUITEM = 1013;

	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	private static final int ACTIVITY_SHOW_PREFERENCES = 1;
	private static final int ACTIVITY_NEW_PHOTO = 2;
	private static final int ACTIVITY_MANUALLY_ASSIGN_CONTACTS = 3;
	private static final int ACTIVITY_REQUEST_COOKIES_CONSENT = 4;

	/**
	 * One fixed id, so each new notification replaces the previous one and cancelNotification
	 * removes it.
	 */
	private static final int NOTIFICATION_IDENTIFIER = 1;
	/**
	 * Not final: onCreate lowers it to 1 when PhotoContactsUpdater reports real high-resolution
	 * embedding. applySelectedContactsPhotos refuses larger batches while features are locked.
	 */
	private static int MAX_APPLICABLE_PHOTOS_IN_FREE_VERSION = 5;

	/**
	 * Static, yet reset in onCreate, so initialize runs its first load once for each new activity
	 * instance and not again on later resumes.
	 */
	private static boolean iInitialized;

	/**
	 * Set true in onResume and false in onPause; endExternalProcessExecution removes the
	 * notification only while this is true.
	 */
	private static boolean iVisible;
	
	/**
	 * Non-null while the list shows the children of one multi-match photo instead of the top-level
	 * photos.
	 */
	private PhotoContactInterface iActiveContact;
	
	private BroadcastReceiver iBroadcastReceiver;
	
	private Drawable iDefaultContactIcon;

	private ProgressDialog iProgressDialog;
	
	/**
	 * iExecutingExternalProcess keeps a second background job from starting;
	 * iMassiveDeleteActivated switches the list checkboxes from apply selection to delete marking;
	 * iSearchActivated tracks whether the filter UI is open.
	 */
	private boolean iExecutingExternalProcess, iMassiveDeleteActivated, iSearchActivated;
	/**
	 * Created on the main thread, so background loaders and updaters post results that are handled
	 * on that thread.
	 */
	private MainActivityHandler iHandler;
	private ContactsListAdapter iAdapter;
	/**
	 * Top-level photo entries, one per supported image file; rebuilt on a full reload and appended
	 * to when a single file is reloaded.
	 */
	private List<PhotoContactInterface> iContacts;
	/**
	 * iDeviceContacts maps contact id to display name; iCompareableDeviceContacts maps the same
	 * ids to names prepared for matching, leaving out null names and names that prepare to an
	 * empty string.
	 */
	private HashMap<Long,String> iDeviceContacts, iCompareableDeviceContacts;
	
	// Saved elements
	private String iSourceFolder, iCompareMatchPartialNames, iCharacterConversions;
	/**
	 * Snapshot of the settings taken at the last full reload, compared by isRefreshRequired after
	 * the settings screen closes.
	 */
	private boolean iIncludeSubfolders, iOnlyIfHasPhoneNumber, iCompareIgnoreCase, iGrayUnmatchedPhotos;
	
    @Override
    public void onCreate(Bundle saved_instance_state) {
        // The receiver is registered before the layout is set up, so an unlock broadcast arriving
        // later can update the ad view.
        super.onCreate(saved_instance_state);
    	iBroadcastReceiver = new MainActivityBroadcastReceiver();
    	registerReceiver(iBroadcastReceiver, new IntentFilter(LicenseAnswerReceiver.UNLOCK_STATE_CHANGED_ACTION));
        setContentView(R.layout.main);
        Main.initialize(this);

		// phantom_layout only hosts the main options menu, which the menu key and the blue bar
		// open as a context menu.
		registerForContextMenu(findViewById(R.id.phantom_layout));
		findViewById(R.id.apply_button).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button_text)).setText(R.string.delete_file_menuitem);
		findViewById(R.id.accept_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.apply_button_text)).setText(R.string.apply_selected_photos_menuitem);
		
		iHandler = new MainActivityHandler();
        // All mode flags start false, which lets the first initialize call load data.
        iExecutingExternalProcess = iMassiveDeleteActivated = iSearchActivated = iVisible = iInitialized = false;
        iProgressDialog = null;
        iAdapter = new ContactsListAdapter();
        iContacts = new ArrayList<PhotoContactInterface>();
		iActiveContact = null;
		iDefaultContactIcon = getResources().getDrawable(R.drawable.contact_icon);
		
		// The blue bar is inflated here at its configured place, before anything looks up its
		// views.
		setBlueBarPosition();
		if (PhotoContactsUpdater.isRealHighResolutionEmbeeded()) MAX_APPLICABLE_PHOTOS_IN_FREE_VERSION = 1;
		
		Main.log(this,"Class created, starting application services");
		// The ad view is first shown from the stored unlock state; tryUnlockFeatures may later
		// fire the broadcast that calls this again.
		updateLicensedFeaturesAvailability();
		LicenseAnswerReceiver.tryUnlockFeatures(this);
    }

    @Override
    public void onDestroy() {
		((AdView) findViewById(R.id.adView)).destroy();
		unregisterForContextMenu(findViewById(R.id.main_layout));
		// The blue bar's views exist only when it is not hidden, so their menus are unregistered
		// only then.
		if (findViewById(R.id.blue_bar) != null) {
			unregisterForContextMenu(findViewById(R.id.configure));
			unregisterForContextMenu(findViewById(R.id.save));
		}
		unregisterReceiver(iBroadcastReceiver);
        super.onDestroy();
        Main.log(this,"Class destroyed");
    }
    
	@Override
	public void onResume() {
		super.onResume();
		iVisible = true;
		cancelNotification();
		// While the cookies consent page is open, initialization waits; the page's result then
		// finishes this activity and may start it again.
		if (!showCookiesConsentDialogIfNeeded()) initialize();
	}

	/**
	 * With a source folder already set, data loads and the size notice may show; with none set,
	 * the settings screen opens and the load happens in onActivityResult.
	 */
	private void initialize() {
		if (!iInitialized) {
			iInitialized = true;
			if (PreferenceKeys.getPreferences(this).getString("source_folder", null) != null) {
				loadContactsData(null);
				showMaximumPhotosSizeDialog();
			} else {
				doAction(SHOW_SETTINGS_ACTIVITY);
			}
		}
	}
    
	@Override
	public void onPause() {
    	super.onPause();
    	iVisible = false;
	}
	
	/**
	 * Moves, adds or removes the blue bar to match the blue_bar_position setting, rebuilding it
	 * only when its place must change. Position is -1 when the bar is absent, 0 at the top, and
	 * greater than 0 at the bottom. Example: the setting says bottom and the bar is child 2, so
	 * nothing changes; the setting says top and the bar is child 2, so it is removed and a fresh
	 * one is inflated at index 0.
	 */
	private void setBlueBarPosition() {
		String configured_position = PreferenceKeys.getPreferences(this).getString("blue_bar_position", PreferenceKeys.BLUE_BAR_SHOW_POSITION_DEFAULT);
		LinearLayout parent = (LinearLayout) findViewById(R.id.main_layout);
		int position = -1;
		boolean update = true;
		
		View blue_bar = findViewById(R.id.blue_bar);
		if (blue_bar != null) position = parent.indexOfChild(blue_bar);
		if (configured_position.equals(PreferenceKeys.BLUE_BAR_SHOW_AT_TOP) && position == 0) update = false;
		if (configured_position.equals(PreferenceKeys.BLUE_BAR_SHOW_AT_BOTTOM) && position > 0) update = false;
		if (configured_position.equals(PreferenceKeys.BLUE_BAR_HIDE) && position == -1) update = false;
		if (update) {
			// The old bar's menus are unregistered before its views leave the hierarchy.
			if (blue_bar != null) {
				unregisterForContextMenu(findViewById(R.id.configure));
				unregisterForContextMenu(findViewById(R.id.save));
				parent.removeView(blue_bar);
			}
			if (!configured_position.equals(PreferenceKeys.BLUE_BAR_HIDE)) {
				// A top bar goes in at index 0; otherwise it is appended after all current
				// children, at the bottom.
				parent.addView(getLayoutInflater().inflate(R.layout.blue_bar, parent, false), configured_position.equals(PreferenceKeys.BLUE_BAR_SHOW_AT_TOP)?0:parent.getChildCount());
				findViewById(R.id.configure).setOnClickListener(this);
				registerForContextMenu(findViewById(R.id.configure));
				findViewById(R.id.search).setOnClickListener(this);
				findViewById(R.id.refresh).setOnClickListener(this);
				findViewById(R.id.save).setOnClickListener(this);
				registerForContextMenu(findViewById(R.id.save));
				((EditText) findViewById(R.id.search_text)).addTextChangedListener(this);
				findViewById(R.id.cancel).setOnClickListener(this);
				findViewById(R.id.app_name).setOnClickListener(this);
				findViewById(R.id.app_icon_layout).setOnClickListener(this);
			}
			// Refresh and save visibility depend on the new bar's buttons, so the clickable state
			// is recomputed after every change.
			invalidateClickableViews();
		}
	}
	
	/**
	 * Reads device contacts, limited to those with a phone number when that setting is on, then
	 * builds the prepared-name map used by name matching. Contacts whose name prepares to null or
	 * empty can still be linked by hand but are never matched by name.
	 */
	private void loadDeviceContacts() {
		iDeviceContacts = ContactUtilities.getContacts(getBaseContext(),PreferenceKeys.getPreferences(getBaseContext()).getBoolean("only_if_has_phone_number",PreferenceKeys.ONLY_IF_HAS_PHONE_NUMBER_DEFAULT));
		iCompareableDeviceContacts = new HashMap<Long,String>();
		for (Long key : iDeviceContacts.keySet()) {
			if (iDeviceContacts.get(key) != null) {
				String compareable_string = PreferenceKeys.CompareableStrings.prepare(getBaseContext(),iDeviceContacts.get(key));
				if ((compareable_string != null) && (compareable_string.length() > 0)) iCompareableDeviceContacts.put(key,compareable_string);		
			}
		}
	}

	/**
	 * Recomputes which buttons are enabled or visible from the mode flags and the adapter's
	 * selection. From Honeycomb onward it also makes the system rebuild the options menu. Refresh
	 * and save show only at the top level when no bulk delete or background job is running.
	 */
	@SuppressLint("NewApi")
	public void invalidateClickableViews() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) super.invalidateOptionsMenu();
		findViewById(R.id.accept_button).setEnabled(iMassiveDeleteActivated && !iAdapter.getSelecteds().isEmpty());
		// The apply bar shows only outside delete mode and only when at least one photo is
		// selected.
		findViewById(R.id.apply_button_layout).setVisibility(iMassiveDeleteActivated?View.GONE:(iAdapter.getSelecteds().isEmpty()?View.GONE:View.VISIBLE));
		findViewById(R.id.multiple_delete_buttons_layout).setVisibility(iMassiveDeleteActivated?View.VISIBLE:View.GONE);
		View refresh_button = findViewById(R.id.refresh);
		if (refresh_button != null) refresh_button.setVisibility(((iActiveContact == null) && (!iMassiveDeleteActivated) && (!iExecutingExternalProcess))?View.VISIBLE:View.GONE);
		View save_button = findViewById(R.id.save);
		if (save_button != null) save_button.setVisibility(((iActiveContact == null) && (!iMassiveDeleteActivated) && (!iExecutingExternalProcess))?View.VISIBLE:View.GONE);
	}

	/**
	 * Called by the loader thread on each full reload, so isRefreshRequired always compares
	 * against the settings used for the data on screen.
	 */
	private void preserveRefreshPreferences() {
		SharedPreferences preferences = PreferenceKeys.getPreferences(this);
		iSourceFolder = preferences.getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT);
		iIncludeSubfolders = preferences.getBoolean("include_subfolders", PreferenceKeys.INCLUDE_SUBFOLDERS_DEFAULT);
		iOnlyIfHasPhoneNumber = preferences.getBoolean("only_if_has_phone_number", PreferenceKeys.ONLY_IF_HAS_PHONE_NUMBER_DEFAULT);
		iCompareIgnoreCase = preferences.getBoolean("compare_ignore_case", PreferenceKeys.COMPARE_IGNORE_CASE_DEFAULT);
		iCompareMatchPartialNames = preferences.getString("compare_match_partial_names", PreferenceKeys.COMPARE_MATCH_PARTIAL_NAMES_DEFAULT);
		iCharacterConversions = preferences.getString("character_conversions", PreferenceKeys.CHARACTER_CONVERSIONS_DEFAULT);
		iGrayUnmatchedPhotos = preferences.getBoolean("gray_unmatched_photos", PreferenceKeys.GRAY_UNMATCHED_PHOTOS_DEFAULT);
	}
	
	/**
	 * True when any setting that changes which files are listed or how they match differs from the
	 * snapshot, so returning from settings reloads only when needed.
	 */
	private boolean isRefreshRequired() {
		SharedPreferences preferences = PreferenceKeys.getPreferences(this);
		return (!preferences.getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT).equals(iSourceFolder)) ||
				(preferences.getBoolean("include_subfolders", PreferenceKeys.INCLUDE_SUBFOLDERS_DEFAULT) != iIncludeSubfolders) ||
				(preferences.getBoolean("only_if_has_phone_number", PreferenceKeys.ONLY_IF_HAS_PHONE_NUMBER_DEFAULT) != iOnlyIfHasPhoneNumber) ||
				(preferences.getBoolean("compare_ignore_case", PreferenceKeys.COMPARE_IGNORE_CASE_DEFAULT) != iCompareIgnoreCase) ||
				(!preferences.getString("compare_match_partial_names", PreferenceKeys.COMPARE_MATCH_PARTIAL_NAMES_DEFAULT).equals(iCompareMatchPartialNames)) ||
				(!preferences.getString("character_conversions", PreferenceKeys.CHARACTER_CONVERSIONS_DEFAULT).equals(iCharacterConversions)) ||
				(preferences.getBoolean("gray_unmatched_photos", PreferenceKeys.GRAY_UNMATCHED_PHOTOS_DEFAULT) != iGrayUnmatchedPhotos);
	}
	
    @Override
    public synchronized void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
		boolean licensed = PreferenceKeys.getPreferences(this).getBoolean("features_unlocked",false);
		if (view.getId() == R.id.save) {
			if (licensed) {
				menu.add(0,EXPORT_STOCK_CONTACTS_PHOTOS_MENUITEM,0,R.string.export_stock_contacts_photos_menuitem);
				SubMenu backups_menu = menu.addSubMenu(R.string.backup_and_restore_menuitem);
				backups_menu.add(0,CREATE_BACKUP_MENUITEM,0,R.string.create_backup_menuitem);
				backups_menu.add(0,RESTORE_BACKUP_MENUITEM,0,R.string.restore_backup_menuitem);
				menu.setHeaderTitle(R.string.downloads_menuitem);
			} else {
				// When locked, a notice is shown and no items are added, so no menu appears.
				LicenseAnswerReceiver.showUnavailableOption(this,getResources().getString(R.string.not_available_in_free_version));
			}
		} else if ((view.getId() == R.id.phantom_layout) && (!iSearchActivated)) {
			// With the blue bar hidden, its configure, download, refresh and search actions are
			// offered here instead.
			boolean blue_bar_hided = PreferenceKeys.getPreferences(this).getString("blue_bar_position",PreferenceKeys.BLUE_BAR_SHOW_POSITION_DEFAULT).equals(PreferenceKeys.BLUE_BAR_HIDE);
			if (blue_bar_hided) menu.add(0,SHOW_SETTINGS_ACTIVITY,0,R.string.configure_menuitem);
			if (!iAdapter.getApplicables().isEmpty()) {
				// Shows "select all" while fewer than all applicable rows are selected, otherwise
				// "select none"; doAction uses the same test.
				menu.add(0,SELECT_ALL_OR_NONE_CONTACTS_MENUITEM,0,(iAdapter.getSelecteds().size() < iAdapter.getApplicables().size())?R.string.select_all_menuitem:R.string.select_none_menuitem);
			}
			// Actions that change files or selections are hidden while bulk delete or a background
			// job is running.
			if ((!iMassiveDeleteActivated) && (!iExecutingExternalProcess)) {
				if (!iAdapter.getSelecteds().isEmpty()) menu.add(0,APPLY_SELECTED_PHOTOS_MENUITEM,0,R.string.apply_selected_photos_menuitem);
				if ((iActiveContact == null) && (!iContacts.isEmpty())) menu.add(0,MULTIPLE_DELETE_FILE_MENUITEM,0,R.string.massive_delete_files_menuitem);
				if (blue_bar_hided) {
					if (licensed) {
						SubMenu downloads_menu = menu.addSubMenu(R.string.downloads_menuitem);
						downloads_menu.add(0,EXPORT_STOCK_CONTACTS_PHOTOS_MENUITEM,0,R.string.export_stock_contacts_photos_menuitem);
					} else {
						menu.add(0,OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM,0,R.string.downloads_menuitem);
					}
					menu.add(0,REFRESH_CONTACTS_MENUITEM,0,R.string.refresh_menuitem);
					menu.add(0,SEARCH_MENUITEM,0,R.string.search_menuitem);
				}
				if (iActiveContact == null) menu.add(0,ADD_NEW_IMAGE_MENUITEM,0,R.string.add_new_photo);
			}
			if (licensed) {
				SubMenu backups_menu = menu.addSubMenu(R.string.backup_and_restore_menuitem);
				backups_menu.add(0,CREATE_BACKUP_MENUITEM,0,R.string.create_backup_menuitem);
				backups_menu.add(0,RESTORE_BACKUP_MENUITEM,0,R.string.restore_backup_menuitem);
			} else {
				menu.add(0,OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM,0,R.string.backup_and_restore_menuitem);
			}
			menu.add(0,ABOUT_MENUITEM,0,R.string.about_menuitem);
			menu.setHeaderTitle(R.string.options);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SELECT_ALL_OR_NONE_CONTACTS_MENUITEM:
			case APPLY_SELECTED_PHOTOS_MENUITEM:
			case REFRESH_CONTACTS_MENUITEM:
			case EXPORT_STOCK_CONTACTS_PHOTOS_MENUITEM:
			case SHOW_SETTINGS_ACTIVITY:
			case OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM:
			case MULTIPLE_DELETE_FILE_MENUITEM:
			case SEARCH_MENUITEM:
			case ADD_NEW_IMAGE_MENUITEM:
			case ABOUT_MENUITEM:
			case CREATE_BACKUP_MENUITEM:
			case RESTORE_BACKUP_MENUITEM:
				doAction(item.getItemId());
				break;
			default:
				iAdapter.onContextItemSelected(item);
				break;
		}
		return true;
    }

    /**
     * Central dispatcher for menu items, buttons and keys; codes it does not list are ignored.
     */
    public void doAction(int action) {
		switch (action) {
			case SELECT_ALL_OR_NONE_CONTACTS_MENUITEM:
				// Example: 3 of 5 applicable rows selected gives select = true and every row gets
				// selected; 5 of 5 gives false and all are cleared. In delete mode the applicable
				// list holds every row, so every row is marked or unmarked.
				boolean select = (iAdapter.getSelecteds().size() < iAdapter.getApplicables().size());
				if (iMassiveDeleteActivated) {
					for (int i = 0;i < iAdapter.getCount();i++) iAdapter.getItem(i).setMarkedForDeletion(select);
				} else {
					for (int i = 0;i < iAdapter.getCount();i++) if (iAdapter.getItem(i).isApplicable()) iAdapter.getItem(i).setSelected(select);
				}
				// False keeps the current marks; the lists are recomputed from the flags just set.
				iAdapter.invalidateListSelection(false);
				break;
			case APPLY_SELECTED_PHOTOS_MENUITEM:
				applySelectedContactsPhotos(null);
				break;
			case REFRESH_CONTACTS_MENUITEM:
				loadContactsData(null);
				break;
			case EXPORT_STOCK_CONTACTS_PHOTOS_MENUITEM:
				exportStockContactPhotos();
				break;
			case OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM:
				LicenseAnswerReceiver.showUnavailableOption(this,getResources().getString(R.string.not_available_in_free_version));
				break; 
			case SHOW_SETTINGS_ACTIVITY:
				startActivityForResult(new Intent(this, PreferencesActivity.class),ACTIVITY_SHOW_PREFERENCES);
				break; 
			case SHOW_AVAILABLE_OPTIONS_MENU:
				openContextMenu(findViewById(R.id.phantom_layout));
				break; 
			case MULTIPLE_DELETE_FILE_MENUITEM:
				// Toggles delete mode; true tells the adapter to clear old delete marks while
				// rebuilding its lists.
				iMassiveDeleteActivated = !iMassiveDeleteActivated;
				iAdapter.invalidateListSelection(true);
				invalidateClickableViews();
				break;
			case SHOW_DOWNLOADS_MENU:
				openContextMenu(findViewById(R.id.save));
				break; 
			case ADD_NEW_IMAGE_MENUITEM:
				startActivityForResult(new Intent(this,PhotoSelectionActivity.class),ACTIVITY_NEW_PHOTO);
				break;
			case SEARCH_MENUITEM:
				doSwitchSearchActivation();
				break;
			case ABOUT_MENUITEM:
				showApplicationAbout();
				break;
			case CREATE_BACKUP_MENUITEM:
				createBakup();
				break;
			case RESTORE_BACKUP_MENUITEM:
				restoreBackup();
				break;
		}
    }

    /**
     * Copies the links database and the default preferences file into the backup directory;
     * correct is true only if both copies succeed. The success text is formatted with the backup
     * folder path.
     */
    private void doCreateBackup() {
		boolean correct = BackupOperations.createBackup(this,String.format("databases/%s","linkedContacts"),"hd_contact_photos_updater.db");
		correct &= BackupOperations.createBackup(this,String.format("shared_prefs/%s_preferences.xml",getPackageName()),"hd_contact_photos_updater.xml");
    	String text = getResources().getString(correct?R.string.backup_created:R.string.backup_cant_be_created);
		if (correct) text = String.format(text,BackupOperations.getBackupsHomeDirectory(this).getAbsolutePath());
		Toast.makeText(this,text,Toast.LENGTH_LONG).show();
    }
    
    /**
     * Shows the backup notice first unless the user has suppressed it; either way the backup is
     * taken, after acceptance when the notice shows.
     */
    private void createBakup() {
		if (!PreferenceKeys.getPreferences(this).getBoolean("dont_show_backup_info_dialog", false)) {
			ShowMessageDialog dialog = new ShowMessageDialog(this);
			dialog.setTitle(R.string.notice);
			dialog.setDescription(R.string.backup_info);
	    	dialog.setDontShowAnymore(true);
			dialog.setButton(0, R.string.accept, new ShowMessageDialog.OnClickListener() {
				@Override public void onClick(int result, Intent intent) {
					SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(getBaseContext()).edit();
					// The checkbox result comes back as the dont_show_anymore extra and is saved
					// before the backup runs.
					preferences_editor.putBoolean("dont_show_backup_info_dialog", intent.getBooleanExtra("dont_show_anymore", false));
					preferences_editor.commit();
					doCreateBackup();
				}
			});
			dialog.show();
		} else {
			doCreateBackup();
		}
    }

    private void restoreBackup() {
		// Restores the same two files that doCreateBackup saves, in the same order; correct
		// requires both.
		boolean correct = BackupOperations.restoreBackup(this,String.format("databases/%s","linkedContacts"),"hd_contact_photos_updater.db");
		correct &= BackupOperations.restoreBackup(this,String.format("shared_prefs/%s_preferences.xml",getPackageName()),"hd_contact_photos_updater.xml");
		Toast.makeText(this,(correct?R.string.backup_restored:R.string.backup_cant_be_restored),Toast.LENGTH_LONG).show();
		// On success the links are read again from the restored database, and the activity is
		// finished and started again, so the restored preferences are read afresh.
		if (correct) {
			PhotoContactsLinker.getInstance(this).getDatabaseValues();
	    	finish();
	    	startActivity(new Intent(this,MainActivity.class));
		}
    }
    
    @Override
    public void onActivityResult(int request_code,int result_code,Intent intent) {
    	if (request_code == ACTIVITY_SHOW_PREFERENCES) {
    		// Covers the first run, which went to settings before any load and so never showed the
    		// size notice.
    		if (!PreferenceKeys.getPreferences(this).getBoolean("max_photo_size_dialog_showed", false)) showMaximumPhotosSizeDialog();
    		if (isRefreshRequired()) loadContactsData(null);
    		// The bar setting may have changed in the settings screen, so the bar is placed again.
    		setBlueBarPosition();
    	} else if (request_code == ACTIVITY_NEW_PHOTO) {
    		// Only the newly added photo is loaded and appended, with no full reload.
    		if (result_code == Activity.RESULT_OK) loadContactsData(intent.getStringExtra("pathname"));
    	} else if (request_code == ACTIVITY_MANUALLY_ASSIGN_CONTACTS) {
			// openContactsAssignmentActivity took this photo out of iContacts, so loading just
			// this file puts it back with its new links.
			loadContactsData(intent.getStringExtra("photo"));
    	} else if (request_code == ACTIVITY_REQUEST_COOKIES_CONSENT) {
    		// The activity always finishes after the consent page and is started again only if
    		// consent was stored.
    		finish();
        	if (PreferenceKeys.getPreferences(this).getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) startActivity(new Intent(this,MainActivity.class));
    	}
    }
    
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.accept_button: deletePhotoFiles(iAdapter.getSelecteds()); break;
    		case R.id.cancel_button: doAction(MULTIPLE_DELETE_FILE_MENUITEM); break;
    		case R.id.apply_button: doAction(APPLY_SELECTED_PHOTOS_MENUITEM); break;
    		case R.id.configure: doAction(SHOW_SETTINGS_ACTIVITY); break;
    		case R.id.search:
    		// Search and cancel both toggle the search state.
    		case R.id.cancel: doAction(SEARCH_MENUITEM); break;
    		case R.id.refresh: doAction(REFRESH_CONTACTS_MENUITEM); break;
    		case R.id.save:
    			// The download menu opens only when unlocked; otherwise the free-version notice is
    			// shown.
    			if (PreferenceKeys.getPreferences(this).getBoolean("features_unlocked", false)) {
    				doAction(SHOW_DOWNLOADS_MENU);
    			} else doAction(OPTION_NOT_AVAILABLE_IN_FREE_VERSION_MENUITEM);
    			break;
    		case R.id.app_name: doAction(ABOUT_MENUITEM); break;
    		case R.id.app_icon_layout:
    			// The app icon goes back up one level when inside a multi-match photo, and shows
    			// the about dialog at the top level.
    			if (iActiveContact == null) showApplicationAbout();
    			else setActiveContact(iActiveContact.getParent(),true);
    			break;
    	}
    }

    /**
     * Opens or closes the name filter and flips iSearchActivated last, so every test here reads
     * the state before the switch. With the blue bar, its search row replaces the normal row and
     * the current field text becomes the filter. Without it, opening shows a text dialog that
     * filters on each change. Closing without the bar needs no dialog, and the filter is reset to
     * empty.
     */
    private void doSwitchSearchActivation() {
    	String search_text = "";
		if (findViewById(R.id.blue_bar) != null) {
			findViewById(R.id.search_layout).setVisibility(iSearchActivated?View.GONE:View.VISIBLE);
			findViewById(R.id.normal_layout).setVisibility(iSearchActivated?View.VISIBLE:View.GONE);
			if (!iSearchActivated) findViewById(R.id.search_text).requestFocus();
			search_text = ((EditText) findViewById(R.id.search_text)).getText().toString();
		} else if (!iSearchActivated) {
			TextEditDialog dialog = new TextEditDialog(this);
			dialog.setTitle(R.string.search_menuitem);
			dialog.setDescription(R.string.contact_name);
			dialog.setDefaultText("");
	    	dialog.setAcceptEmpty(false);
	    	// Yes keeps the typed filter active; no and cancel call the toggle again to close the
	    	// search and clear the filter.
	    	dialog.setButton(0,R.string.yes,null);
	    	dialog.setButton(1,R.string.no,new TextEditDialog.OnClickListener() {
				@Override public void onClick(int result,Intent intent) { doAction(SEARCH_MENUITEM); }
			});
	    	dialog.setButton(2,R.string.cancel,new TextEditDialog.OnClickListener() {
				@Override public void onClick(int result,Intent intent) { doAction(SEARCH_MENUITEM); }
			});
			dialog.setOnTextChangedListener(new TextEditDialog.OnTextChange() {
				@Override public void onTextChange(String new_text) {
					iAdapter.setFilter(new_text);
				}
			});
			dialog.show();
		}
		// Opening applies the text in the field, empty when there is no bar; closing always resets
		// to an empty filter.
		iAdapter.setFilter(iSearchActivated?"":search_text);
		invalidateClickableViews();
		iSearchActivated = !iSearchActivated;
    }
    
    /**
     * Shows the maximum photo size notice unless suppressed. A resolution above zero is shown as
     * is; otherwise the Google contacts limit is quoted. The showed flag is stored before display,
     * so onActivityResult does not show the notice again.
     */
    private void showMaximumPhotosSizeDialog() {
		if (!PreferenceKeys.getPreferences(this).getBoolean("dont_show_max_photo_size_dialog", false)) {
			int max_photos_size = PhotoContactsUpdater.getMaxPhotosResolution(this);
			SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(getBaseContext()).edit();
			preferences_editor.putBoolean("max_photo_size_dialog_showed", true);
			preferences_editor.commit();
			ShowMessageDialog dialog = new ShowMessageDialog(this);
			dialog.setTitle(R.string.notice);
			if (max_photos_size > 0) dialog.setDescription(getResources().getString(R.string.max_photos_resolution,max_photos_size,max_photos_size));
			else dialog.setDescription(getResources().getString(R.string.max_photos_resolution_unsupported,PhotoContactsUpdater.MAX_GOOGLE_CONTACTS_PHOTO_SIZE,PhotoContactsUpdater.MAX_GOOGLE_CONTACTS_PHOTO_SIZE));
	    	dialog.setDontShowAnymore(true);
			dialog.setButton(0, R.string.accept, new ShowMessageDialog.OnClickListener() {
				@Override public void onClick(int result, Intent intent) {
					SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(getBaseContext()).edit();
					preferences_editor.putBoolean("dont_show_max_photo_size_dialog", intent.getBooleanExtra("dont_show_anymore", false));
					preferences_editor.commit();
				}
			});
			dialog.show();
		}
    }
    
    /**
     * Builds the about text; the translator credit is dropped when the no_translation string shows
     * the build has no translator, and otherwise gets the separator appended.
     */
    private void showApplicationAbout() {
		Resources resources = getResources();
		ShowMessageDialog dialog = new ShowMessageDialog(this);
		String translated_by = resources.getString(R.string.translated_by);
		if (translated_by.equals(resources.getString(R.string.no_translation))) translated_by = "";
		if (translated_by.length() > 0) translated_by += resources.getString(R.string.translated_by_separator);
		dialog.setTitle(R.string.app_name);
		dialog.setDescription(resources.getString(R.string.app_info, translated_by, resources.getString(R.string.app_version)));
  		dialog.setDontShowAnymore(false);
		dialog.setImage(R.drawable.ic_launcher);
		dialog.setButton(0, R.string.open_website, new ShowMessageDialog.OnClickListener() {
			@Override public void onClick(int result, Intent intent) { LicenseAnswerReceiver.openDeveloperSite(getBaseContext()); }
		});
		dialog.show();
    }
    
    /**
     * Asks for confirmation, then deletes the given files on a background thread. Each file
     * removed is also dropped from iContacts. The count of failures and the total go to the
     * handler, which finishes on the main thread.
     */
    private void deletePhotoFiles(final List<PhotoContactInterface> files) {
		ShowMessageDialog dialog = new ShowMessageDialog(this);
		dialog.setTitle(R.string.confirm);
		dialog.setDescription(getResources().getString(R.string.multiple_delete_confirmation,files.size()));
    	dialog.setDontShowAnymore(false);
    	dialog.setButton(0,R.string.yes, new ShowMessageDialog.OnClickListener() {
			@Override
			public void onClick(int result,Intent intent) {
				Thread delete_thread = new Thread() {
					@Override public void run() {
						int errors = 0;
						for (int i = 0;i < files.size();i++) {
							if (!FileUtilities.removeFile(files.get(i).getPhotoPathname())) errors++;
							else iContacts.remove(files.get(i));
						}
						Message message = new Message();
						message.what = MainActivityHandler.MULTI_DELETE_FILES_ENDED;
						message.arg1 = errors;
						message.arg2 = files.size();
						iHandler.sendMessage(message);
					}
				};
				// The thread starts only if no other job is running; the dialog has no title, only
				// the deleting message.
				if (beginExternalProcessExecution(0,R.string.deleting_files,null)) delete_thread.start();
			}
    	});
    	dialog.setButton(1,R.string.no, null);
    	dialog.setButton(2,R.string.cancel, null);
    	dialog.show();
    }
    
    /**
     * Ends the job and leaves delete mode before the list is rebuilt, so updateView recomputes
     * selections in normal apply mode from the trimmed iContacts.
     */
    private void multiDeleteFilesEnded(int errors,int total) {
    	if (errors == 0) Toast.makeText(this,R.string.files_deleted,Toast.LENGTH_LONG).show();
    	else Toast.makeText(this,getResources().getString(R.string.files_cannot_be_deleted,errors,total),Toast.LENGTH_LONG).show();
    	endExternalProcessExecution();
		iMassiveDeleteActivated = false;
    	setActiveContact(null, false);
    }
	
    /**
     * Deletes one photo file on the main thread after confirmation. On success the entry is
     * removed from iContacts, from the shown rows and from the adapter's unfiltered list, so a
     * later filter change cannot bring it back.
     */
    private void deletePhotoFile(final PhotoContactInterface contact_data) {
		ShowMessageDialog dialog = new ShowMessageDialog(this);
		dialog.setTitle(FileUtilities.getFileName(contact_data.getPhotoPathname(), false));
		dialog.setDescription(R.string.confirm_delete);
    	dialog.setDontShowAnymore(false);
    	dialog.setButton(0,R.string.yes, new ShowMessageDialog.OnClickListener() {
			@Override
			public void onClick(int result,Intent intent) {
				Main.log(this,"Trying to delete file "+contact_data.getPhotoPathname());
				File file = new File(contact_data.getPhotoPathname());
				
				if (file.delete()) {
					Main.log(this,String.format("File %s deleted",contact_data.getPhotoPathname()));
					Toast.makeText(getBaseContext(),R.string.file_deleted,Toast.LENGTH_LONG).show();
					iContacts.remove(contact_data);
					iAdapter.remove(contact_data);
					iAdapter.iAvailableContacts.remove(contact_data);
				} else {
					Main.log(this,"Can't delete file "+contact_data.getPhotoPathname());
					Toast.makeText(getBaseContext(),R.string.cannot_delete_file,Toast.LENGTH_LONG).show();
				}
			}
    	});
    	dialog.setButton(1,R.string.no, null);
    	dialog.show();
    }

    /**
     * Renames a photo inside its own folder after asking for the new name; the same name is
     * reported and nothing changes.
     */
    private void renamePhotoFile(final PhotoContactInterface contact_data) {
    	TextEditDialog dialog = new TextEditDialog(this);
    	dialog.setTitle(R.string.rename_file_menuitem);
    	dialog.setDescription(R.string.new_name);
    	dialog.setDefaultText(FileUtilities.getFileName(contact_data.getPhotoPathname(), false));
    	dialog.setAcceptEmpty(false);
		dialog.setButton(0, R.string.yes, new TextEditDialog.OnClickListener() {
			@Override
			public void onClick(int result, Intent intent) {
				String new_filename = intent.getStringExtra("user_text");
				
				if (FileUtilities.getFileName(contact_data.getPhotoPathname(), false).equals(new_filename)) {
					Main.log(this,String.format("Name of %s unchanged",contact_data.getPhotoPathname()));
					Toast.makeText(getBaseContext(),R.string.file_name_unchanged,Toast.LENGTH_LONG).show();
				} else if (FileUtilities.renameTo(new File(contact_data.getPhotoPathname()), new_filename)) {
					Main.log(this,String.format("Rename of %s to %s successfully",contact_data.getPhotoPathname(),new_filename));
					Toast.makeText(getBaseContext(),R.string.file_renamed,Toast.LENGTH_LONG).show();
					// The old entry is removed, the hand-made links move to the new path, and only
					// the renamed file is loaded again. Example: /photos/ana.jpg renamed to
					// bea.jpg reloads /photos/bea.jpg.
					iContacts.remove(contact_data);
					iAdapter.remove(contact_data);
					ContactsListSelectionActivity.photoRenamed(getBaseContext(),contact_data.getPhotoPathname(),String.format("%s/%s",FileUtilities.getPathname(contact_data.getPhotoPathname()),new_filename));
					loadContactsData(String.format("%s/%s",FileUtilities.getPathname(contact_data.getPhotoPathname()),new_filename));
				} else {
					Main.log(this,String.format("Can't rename %s to %s",contact_data.getPhotoPathname(),new_filename));
					Toast.makeText(getBaseContext(),R.string.cannot_rename_file,Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.setButton(1,R.string.no, null);
		dialog.show();
    }

    /**
     * The photo leaves iContacts before the chooser opens; onActivityResult reloads it with the
     * new links.
     */
    private void openContactsAssignmentActivity(PhotoContactInterface contact_data) {
    	iContacts.remove(contact_data);
    	ContactsListSelectionActivity.startActivityForResult(this,contact_data.getPhotoPathname(),ACTIVITY_MANUALLY_ASSIGN_CONTACTS);
    }
    
    /**
     * A non-null entry switches the list to that photo's matched contacts and shows its name and
     * thumbnail as a header. Null returns to the top-level list. The first visible photo path is
     * stored so updateView can scroll back to it, and thumbnails are released only when
     * contacts_reloaded is true.
     */
    private void setActiveContact(PhotoContactInterface contact_data, boolean contacts_reloaded) {
		iActiveContact = contact_data;
		if (contact_data != null) {
			iAdapter.storeFirstVisiblePosition();
			iAdapter.updateView(iActiveContact.getChilds(),true,false);
			((TextView) findViewById(R.id.generic_contact_name)).setText(contact_data.getDisplayName());
			((ImageView) findViewById(R.id.generic_contact_photo)).setImageBitmap(contact_data.getThumbnail(this));
			findViewById(R.id.generic_contact_data).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.generic_contact_data).setVisibility(View.GONE);
			if (contacts_reloaded) iAdapter.storeFirstVisiblePosition();
			iAdapter.updateView(iContacts, true, contacts_reloaded);
		}
		View back_button = findViewById(R.id.back);
		if (back_button != null) back_button.setVisibility((contact_data == null)?View.GONE:View.VISIBLE);
    }
    
    /**
     * A dialog part is set only when its resource id or listener is given; the dialog cannot be
     * dismissed by the user, only through endExternalProcessExecution or its cancel button.
     */
    private void createProgressDialog(int title,int message,DialogInterface.OnClickListener listener) {
    	iProgressDialog = new ProgressDialog(this);
    	if (title != 0) iProgressDialog.setTitle(title);
    	if (message != 0) iProgressDialog.setMessage(getResources().getString(message));
    	if (listener != null) iProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.cancel),listener);
    	iProgressDialog.setCancelable(false);
    	iProgressDialog.show();
    }
    
    @SuppressLint("NewApi")
	private void createNotification(int title,String body) {
        PendingIntent pending_intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(getResources().getString(title));
			builder.setContentText(body);
			builder.setSmallIcon(R.drawable.stat_sys_download);
			builder.setContentIntent(pending_intent);
			notification = builder.getNotification();
		} else {
			notification = new Notification();
			notification.icon = R.drawable.stat_sys_download;
			notification.setLatestEventInfo(this, getResources().getString(title), body, pending_intent);
		}
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(null,NOTIFICATION_IDENTIFIER,notification);
    }
    
    private void createNotification(int title,int body) {
    	createNotification(title,getResources().getString(body));
    }
    
    private void cancelNotification() {
    	((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_IDENTIFIER);
    }

	/**
	 * Claims the single job slot; returns false, showing nothing, if a job is already running. A
	 * progress dialog is created when either title or message is non-zero. Callers that later
	 * update iProgressDialog must pass a non-zero value here.
	 */
	private synchronized boolean beginExternalProcessExecution(int title,int message,DialogInterface.OnClickListener listener) {
		boolean started = true;
		if (!iExecutingExternalProcess) {
			if (title != 0 || message != 0) createProgressDialog(title,message,listener);
			iExecutingExternalProcess = true;
			invalidateClickableViews();
		} else started = false;
		return started;
	}
	
	/**
	 * Frees the job slot, closes the progress dialog if any, and drops the notification only while
	 * the activity is visible.
	 */
	private synchronized void endExternalProcessExecution() {
		iExecutingExternalProcess = false;
		if (iProgressDialog != null) {
			if (iProgressDialog.isShowing()) iProgressDialog.dismiss();
			iProgressDialog = null;
		}
		if (iVisible) cancelNotification();
		invalidateClickableViews();
	}
	
	/**
	 * A null path means a full reload: the source folder plus, when include_subfolders is on,
	 * every subfolder, and otherwise only the internal photos folder inside it. A non-null path
	 * loads just that file and adds to the current list. Nothing happens if another job is
	 * running.
	 */
	private void loadContactsData(String photo_pathname) {
		if (beginExternalProcessExecution(0,R.string.loading_data,null)) {
			List<String> folders = new ArrayList<String>();
			if (photo_pathname == null) {
				SharedPreferences preferences = PreferenceKeys.getPreferences(this);
				String source_folder = preferences.getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT);
				folders.add(source_folder);
				if (preferences.getBoolean("include_subfolders", PreferenceKeys.INCLUDE_SUBFOLDERS_DEFAULT)) {
					for (String pathname : FileUtilities.getSubfolders(source_folder)) folders.add(pathname);
				} else {
					folders.add(String.format("%s/%s",source_folder,getResources().getString(R.string.internal_photos_folder)));
				}
			} else {
				folders.add(photo_pathname);
			}
			new ContactsDataLoader(folders,photo_pathname == null).start();
		}
	}

	
	/**
	 * Runs on the main thread once the loader ends. It rebuilds the list, shows either the list or
	 * the no-data message, and frees the job slot.
	 */
	private void contactsDataLoaded(boolean contacts_reloaded) {
		boolean contacts_exists = !iContacts.isEmpty();
		setActiveContact(null, contacts_reloaded);
		findViewById(R.id.messages_prefix).setVisibility(contacts_exists?View.GONE:View.VISIBLE);
		findViewById(R.id.messages_icon).setVisibility(contacts_exists?View.GONE:View.VISIBLE);
		((TextView) findViewById(R.id.messages)).setText(R.string.no_data_found);
		findViewById(R.id.messages).setVisibility(contacts_exists?View.GONE:View.VISIBLE);
		findViewById(R.id.messages_suffix).setVisibility(contacts_exists?View.GONE:View.VISIBLE);
		findViewById(R.id.contacts_list).setVisibility(contacts_exists?View.VISIBLE:View.GONE);
		endExternalProcessExecution();
	}
	
	/**
	 * Null means the adapter's current selection. While locked, a batch larger than
	 * MAX_APPLICABLE_PHOTOS_IN_FREE_VERSION is refused; with a limit of 5, 6 photos show the
	 * notice and 5 are applied.
	 */
	private void applySelectedContactsPhotos(List<PhotoContactInterface> photos) {
		if (photos == null) photos = iAdapter.getSelecteds();
		if ((!PreferenceKeys.getPreferences(this).getBoolean("features_unlocked", false)) && (photos.size() > MAX_APPLICABLE_PHOTOS_IN_FREE_VERSION)) {
			LicenseAnswerReceiver.showUnavailableOption(this, getResources().getString(R.string.cannot_apply_photos_in_free_version,MAX_APPLICABLE_PHOTOS_IN_FREE_VERSION));
		} else {
			if (beginExternalProcessExecution(R.string.applying_selection,R.string.processing_request,null)) PhotoContactsUpdater.applyPhotos(this, iHandler, photos);
		}
	}
	/**
	 * Clears the temporary marks that single-photo apply sets, whatever the outcome.
	 */
	private void selectedContactPhotosApplied(int errors,int total) {
		if (errors != 0) Toast.makeText(this,getResources().getString(R.string.selected_photos_cannot_be_applied,errors,total),Toast.LENGTH_LONG).show();
		else Toast.makeText(this,R.string.selected_photos_applied,Toast.LENGTH_LONG).show();
		for (PhotoContactInterface contact_data : iContacts) contact_data.unsetTemporarySelected();
		endExternalProcessExecution();
	}
	/**
	 * Relies on the progress dialog that applySelectedContactsPhotos always creates with non-zero
	 * title and message.
	 */
	private void selectedContactPhotosApplyProgress(int progress,int total) {
		iProgressDialog.setMessage(getResources().getString(R.string.applying_photo,progress,total));
	}
	
	/**
	 * The exporter is built first so the dialog's cancel button can reach it, but it starts only
	 * if the job slot is free. Photos go to the export folder inside the source folder.
	 */
	private void exportStockContactPhotos() {
		final StockPhotoContactsExporter exporter = StockPhotoContactsExporter.exportPhotos(this,iHandler,String.format("%s/%s",PreferenceKeys.getPreferences(getBaseContext()).getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT),getResources().getString(R.string.export_stock_photos_folder)),PreferenceKeys.getPreferences(getBaseContext()).getBoolean("only_if_has_phone_number",PreferenceKeys.ONLY_IF_HAS_PHONE_NUMBER_DEFAULT));
		if (beginExternalProcessExecution(R.string.exporting_stock_contacts_photos,R.string.processing_request,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { exporter.cancel(); }
		})) exporter.start();
	}

	/**
	 * Results are checked in order. Example: total 10, exported 4, errors 1 gives 5 < 10, so it
	 * reports canceled. Total 10, exported 9, errors 1 reports one error. Total 0 reports that
	 * nothing was exported.
	 */
	private void stockContactPhotosExported(int errors,int exported,int total) {
		if ((exported + errors) < total) Toast.makeText(this,R.string.operation_canceled,Toast.LENGTH_LONG).show();
		else if (errors != 0) Toast.makeText(this,getResources().getString(R.string.stock_contacts_photos_cannot_be_exported,errors,total),Toast.LENGTH_LONG).show();
		else if (total == 0) Toast.makeText(this,R.string.stock_contacts_no_photos_exported,Toast.LENGTH_LONG).show();
		else Toast.makeText(this,R.string.stock_contacts_photos_exported,Toast.LENGTH_LONG).show();
    	createNotification(R.string.exporting_stock_contacts_photos,R.string.operation_ended);
		endExternalProcessExecution();
		// The export folder sits inside the source folder, so it is listed only when subfolders
		// are included; only then is a reload worth doing.
		if ((exported > 0) && (PreferenceKeys.getPreferences(this).getBoolean("include_subfolders", PreferenceKeys.INCLUDE_SUBFOLDERS_DEFAULT))) loadContactsData(null);
	}
	
	/**
	 * Progress updates both the notification and the dialog, so the user can follow the export
	 * from outside the app.
	 */
	private void stockContactPhotosExportProgress(int progress,int total) {
		String body = getResources().getString(R.string.exporting_photo,progress,total);
    	createNotification(R.string.exporting_stock_contacts_photos,body);
		iProgressDialog.setMessage(body);
	}
    
	@Override
	public boolean onKeyDown(int key_code,KeyEvent event) {
		if (key_code == KeyEvent.KEYCODE_BACK) {
			if (iMassiveDeleteActivated) { doAction(MULTIPLE_DELETE_FILE_MENUITEM); return true; }
			if (iSearchActivated) { doSwitchSearchActivation(); return true; }
			if (iActiveContact != null) { setActiveContact(iActiveContact.getParent(), true); return true; }
			if (!iAdapter.getSelecteds().isEmpty()) {
				for (int i = 0;i < iAdapter.getCount();i++) if (iAdapter.getItem(i).isApplicable()) iAdapter.getItem(i).setSelected(false);
				iAdapter.invalidateListSelection(false);
				return true;
			}
			if (PreferenceKeys.getPreferences(this).getBoolean("confirm_exit", PreferenceKeys.CONFIRM_EXIT_DEFAULT)) {
				ShowMessageDialog dialog = new ShowMessageDialog(this);
				dialog.setTitle(R.string.confirm);
				dialog.setDescription(R.string.do_you_want_exit);
		    	dialog.setDontShowAnymore(true);
		    	dialog.setButton(0, R.string.yes, new ShowMessageDialog.OnClickListener() {
					@Override
					public void onClick(int result, Intent intent) {
						SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(getBaseContext()).edit();
						// A checked box means the question is not asked again, so confirm_exit
						// stores the inverse.
						preferences_editor.putBoolean("confirm_exit",!intent.getBooleanExtra("dont_show_anymore",false));
						preferences_editor.commit();
						finish();
					}
				});
		    	dialog.setButton(1, R.string.no, null);
				dialog.show();
				return true;
			}
		} else if (key_code == KeyEvent.KEYCODE_MENU) {
			doAction(SHOW_AVAILABLE_OPTIONS_MENU);
			return true;
		} else if (key_code == KeyEvent.KEYCODE_SEARCH && !iMassiveDeleteActivated && !iExecutingExternalProcess) {
			doAction(SEARCH_MENUITEM);
			return true;
		}
		return super.onKeyDown(key_code,event);
	}

	@Override
	public void afterTextChanged(Editable s) { }
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	iAdapter.setFilter(((EditText) findViewById(R.id.search_text)).getText().toString());
	}
	
	/**
	 * Background loader that lists image files, matches them to contacts and posts
	 * CONTACTS_DATA_LOADED. It fills the activity's iContacts and contact maps directly. It runs
	 * only after beginExternalProcessExecution succeeded, and the handler frees that slot when the
	 * message arrives.
	 */
	private class ContactsDataLoader extends Thread {
		private List<String> iPhotosFilenames, iPhotosPathnames;
		private boolean iClearContacts;
		private HashMap<String,List<Long>> iManuallyLinkedContacts;
		
		ContactsDataLoader(List<String> photos_pathnames,boolean clear_contacts) {
			iPhotosPathnames = photos_pathnames;
			iClearContacts = clear_contacts;
		}
		
		/**
		 * Accepts .png, .jpg, .jpeg and .gif in any letter case.
		 */
		private boolean isSupportedGraphicFile(String filename) {
			String file_extension = FileUtilities.getFileExtension(filename).toLowerCase();
			return (file_extension.equals(".png")) || (file_extension.equals(".jpg")) || (file_extension.equals(".jpeg")) || (file_extension.equals(".gif"));
		}

		/**
		 * Prepares the photo name the same way contact names were prepared and keeps every contact
		 * whose prepared name matches; zero, one or many contacts can match.
		 */
		private HashMap<Long,String> getMatchedDeviceContact(String photo_name) {
			HashMap<Long,String> matched_contacts = new HashMap<Long,String>();
			String s = PreferenceKeys.CompareableStrings.prepare(getBaseContext(), photo_name);
			for (Long key : iCompareableDeviceContacts.keySet())
				if (PreferenceKeys.CompareableStrings.match(getBaseContext(),iCompareableDeviceContacts.get(key), s))
					matched_contacts.put(key,iDeviceContacts.get(key));
			return matched_contacts;
		}
		
		/**
		 * Only linked ids still among the device contacts are kept, so links to contacts now
		 * filtered out or removed are dropped.
		 */
		private HashMap<Long,String> getManuallyLinkedContacts(String photo_pathname) {
			HashMap<Long,String> matched_contacts = new HashMap<Long,String>();
			for (Long contact_id : iManuallyLinkedContacts.get(photo_pathname))
				if (iDeviceContacts.containsKey(contact_id)) matched_contacts.put(contact_id,iDeviceContacts.get(contact_id));
			return matched_contacts;
		}

		/**
		 * Adds exactly one top-level entry per photo. With several matches the entry gets id -1
		 * and one child per contact, all sharing the photo path. With one match it carries that
		 * contact's id; with none it gets -1.
		 */
		private void addMatchedDeviceContacts(String display_pathname,String photo_pathname,HashMap<Long,String> contacts) {
			PhotoContactInterface root_item;
			if (contacts.size() > 1) {
				root_item = new PhotoContactInterface(getBaseContext(), -1L, display_pathname, photo_pathname);
				for (Long key : contacts.keySet()) root_item.addChild(new PhotoContactInterface(getBaseContext(),key,contacts.get(key), photo_pathname));
			} else {
				root_item = new PhotoContactInterface(getBaseContext(), (contacts.size() == 1)?contacts.keySet().iterator().next().longValue():-1L, display_pathname, photo_pathname);
			}
			iContacts.add(root_item);
			Main.log(this,String.format("%d contacts has matched photo in %s",contacts.size(),photo_pathname));
		}
				
		/**
		 * Drops a numeric suffix after the last hyphen, so several photos of one person can share
		 * a name. Example: for Ana-2 the part tested is -2, including the hyphen; if
		 * StringUtilities.isNumber accepts it the name becomes Ana. A hyphen at index 0 is never
		 * cut.
		 */
		private String getPhotoName(String pathname) {
			String name = FileUtilities.getFileName(pathname, true);
			int i = name.lastIndexOf("-");
			if ((i > 0) && (StringUtilities.isNumber(name.substring(i)))) name = name.substring(0,i);
			return name;
		}
		
		/**
		 * Turns the folder and file entries in iPhotosPathnames into full paths of supported
		 * images. A file entry is replaced in place by its folder, so joining folder and name
		 * rebuilds it: /sd/photos/ana.jpg gives folder /sd/photos and path /sd/photos/ana.jpg.
		 * Folders that list no files are skipped.
		 */
		private void getPhotosFilenames() {
	    	String[] filenames;
			iPhotosFilenames = new ArrayList<String>();
	    	for (int i = 0;i < iPhotosPathnames.size();i++) {
	    		if (FileUtilities.isDirectory(iPhotosPathnames.get(i))) filenames = FileUtilities.getFiles(iPhotosPathnames.get(i));
	    		else {
	    			filenames = new String[1];
	        		filenames[0] = FileUtilities.getFileName(iPhotosPathnames.get(i),false);
	        		iPhotosPathnames.set(i,FileUtilities.getPathname(iPhotosPathnames.get(i)));
	    		}
	    		if ((filenames != null) && (filenames.length > 0)) {
		        	for (String filename : filenames) {
		        		if (isSupportedGraphicFile(filename)) iPhotosFilenames.add(String.format("%s/%s",iPhotosPathnames.get(i),filename));
		        	}
		        }
	    	}
		}
		
		/**
		 * Hand-made links take precedence over name matching for a file; files whose stripped name
		 * is empty are skipped. Any exception is logged and the loader still posts its message.
		 */
		private void filterContacts() {
			try {				
				Main.log(this,"Starting contacts photos load");
				for (String filename : iPhotosFilenames) {
					String photo_name = getPhotoName(filename);
					if (photo_name.length() > 0) {
			    		if (iManuallyLinkedContacts.containsKey(filename)) {
							addMatchedDeviceContacts(photo_name,filename,getManuallyLinkedContacts(filename));
						} else {
							addMatchedDeviceContacts(photo_name,filename,getMatchedDeviceContact(photo_name));
						}
					}
				}
				Main.log(this,String.format("Contact photos load ended (loaded %d photos)",iContacts.size()));
			} catch (Exception e) { Main.log(this,e); }
		}
		
		private void loadManuallyLinkedContacts() {
			iManuallyLinkedContacts = ContactsListSelectionActivity.getLinkedPathnames(getBaseContext());
		}

		/**
		 * When the cache setting says startup, every thumbnail is built here off the main thread.
		 */
		private void cachePhotos() {
			if (PreferenceKeys.getPreferences(getBaseContext()).getString("use_photos_cache",PreferenceKeys.USE_PHOTOS_CACHE_DEFAULT).equals(PreferenceKeys.PHOTOS_CACHE_AT_STARTUP))
				for (PhotoContactInterface contact_data : iContacts) contact_data.getThumbnail(getBaseContext());
		}
			
		@Override
		public void run() {
			iActiveContact = null;
			if (iClearContacts) {
				iContacts.clear();
				preserveRefreshPreferences();
				loadDeviceContacts();
			}
			loadManuallyLinkedContacts();
			getPhotosFilenames();
			// Only a full reload sees every current file and contact, so only then is the link
			// database brought in line with them.
			if (iClearContacts) ContactsListSelectionActivity.updateLinkedPathnamesDatabase(getBaseContext(), iPhotosFilenames, new ArrayList<Long>(iDeviceContacts.keySet()));
			filterContacts();
			if (iClearContacts) cachePhotos();
			Message message = new Message();
			message.what = MainActivityHandler.CONTACTS_DATA_LOADED;
			message.arg1 = (iClearContacts?1:0);
			iHandler.sendMessage(message);
		}
	}
	
	/*
	 * Activities responses to events from threaded/non-activity-classes
	 */
	private class MainActivityHandler extends Handler {
    	/**
    	 * Own message codes; they must not equal the updater and exporter codes sent to this same
    	 * handler.
    	 */
    	public static final int CONTACTS_DATA_LOADED = 1;
		public static final int MULTI_DELETE_FILES_ENDED = 2;
		@Override
        public void handleMessage(Message message) {
            switch (message.what) {
	            case CONTACTS_DATA_LOADED: contactsDataLoaded(message.arg1 == 1); break;
				case MULTI_DELETE_FILES_ENDED:multiDeleteFilesEnded(message.arg1,message.arg2); break;
				// These codes route apply and export progress and results. Their senders get
				// iHandler from applySelectedContactsPhotos and exportStockContactPhotos.
				case PhotoContactsUpdater.PHOTO_CONTACTS_UPDATER_PROGRESS: selectedContactPhotosApplyProgress(message.arg1, message.arg2); break;
				case PhotoContactsUpdater.PHOTO_CONTACTS_APPLIED: selectedContactPhotosApplied(message.arg1,message.arg2); break;
				case StockPhotoContactsExporter.STOCK_PHOTO_CONTACTS_EXPORTER_PROGRESS: stockContactPhotosExportProgress(message.arg1,message.arg2); break;
				// The export result carries its total in obj, since arg1 and arg2 hold errors and
				// exported.
				case StockPhotoContactsExporter.STOCK_PHOTO_CONTACTS_EXPORTED: stockContactPhotosExported(message.arg1,message.arg2,(Integer) message.obj); break;
            }
        }
	}
	
	/*
	 * Activities responses to external events from BroadcastReceivers
	 */
	private class MainActivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An unlock change only affects ads here; menus read the preference each time they are
			// built.
			if (intent.getAction().equals(LicenseAnswerReceiver.UNLOCK_STATE_CHANGED_ACTION)) updateLicensedFeaturesAvailability();
		}
	}

	/**
	 * Holds the rows shown now, derived from an unfiltered list by the name filter. It keeps the
	 * apply or delete selection and the alphabet sections for fast scrolling. Rows, checkboxes and
	 * menu icons carry their position as a tag, which click and menu handlers turn back into the
	 * entry.
	 */
	private class ContactsListAdapter extends ArrayAdapter<PhotoContactInterface> implements SectionIndexer, View.OnClickListener, View.OnCreateContextMenuListener {
	    /**
	     * Row menu ids 1 to 4 and 2001 are routed here by the activity's fallback, together with
	     * its delete and rename ids.
	     */
	    private static final int SHOW_CONTACT_DATA_MENUITEM = 1;
	    private static final int APPLY_PHOTO_MENUITEM = 2;
	    private static final int PREVIEW_EFFECT_MENUITEM = 3;
	    private static final int MANUALLY_ASSIGN_CONTACTS_MENUITEM = 4;
	    private static final int TOGGLE_CONTACT_SELECTION = 2001;
	    private static final int SHOW_CONTACT_DATA = 2002;
	    private static final int APPLY_CONTACT_PHOTO = 2003;
	    private static final int PREVIEW_PHOTO_EFFECT = 2004;
	    private static final int SHOW_OPTIONS_MENU = 2005;
		/**
		 * iSelecteds holds selected rows, or marked rows in delete mode; iApplicables holds rows
		 * that can be applied, or every row in delete mode.
		 */
		private List<PhotoContactInterface> iSelecteds, iApplicables;
		private Integer[] iPositions;
		private String[] iSections;
		private HashMap<String,Integer> iAlphaIndexer;
		/**
		 * The unfiltered entries of the current level; filter changes rebuild the shown rows from
		 * this list.
		 */
		private List<PhotoContactInterface> iAvailableContacts;
		/**
		 * The row view whose context menu is open, set in onCreateContextMenu and read when an
		 * item is picked.
		 */
		private View iMenuOwner;
		private ContactsComparator iComparator;
		private String iFilter, iFirstVisiblePhotoPathname;
		
		public ContactsListAdapter() {
			super(MainActivity.this,R.layout.main_row,new ArrayList<PhotoContactInterface>());
			iComparator = new ContactsComparator();
			iSelecteds = new ArrayList<PhotoContactInterface>();
			iApplicables = new ArrayList<PhotoContactInterface>();
			iAlphaIndexer = new HashMap<String,Integer>();
			iAvailableContacts = new ArrayList<PhotoContactInterface>();
			iFirstVisiblePhotoPathname = "";
			iFilter = "";
		}

		/**
		 * Stores a path, not an index, because sorting and filtering can move rows; an empty
		 * string is stored when the index is past the end, as on an empty list.
		 */
		public void storeFirstVisiblePosition() {
			int first_visible_position = ((ListView) findViewById(R.id.contacts_list)).getFirstVisiblePosition();
			iFirstVisiblePhotoPathname = (first_visible_position < getCount())?getItem(first_visible_position).getPhotoPathname():"";
		}
		
		/**
		 * Rebuilds only when the filter really changed, null included, and keeps the unfiltered
		 * list as it is.
		 */
		public void setFilter(String filter) {
			boolean changed = false;
			if ((iFilter == null) && (filter != null)) changed = true;
			if ((iFilter != null) && ((filter == null) || (!iFilter.equals(filter)))) changed = true;
			if (changed) {
				iFilter = filter;
				updateView(iAvailableContacts,false,false);
			}
		}
		
		/**
		 * Releases the thumbnails of the rows shown now before the list is replaced, then asks for
		 * garbage collection.
		 */
		private void finalizeThumbnails() {
			for (int i = 0;i < getCount();i++) getItem(i).finalizeThumbnail();
			System.gc();
		}
		
		/**
		 * Rebuilds the shown rows from available_contacts, sorting that list in place. When
		 * update_available_contacts is true the list also becomes the new unfiltered set. Only
		 * rows whose prepared name matches the prepared filter are kept. Sections and positions
		 * are collected along the way, and the list scrolls back to the stored path. Display names
		 * must not be empty, since their first letter is the section key.
		 */
		private synchronized void updateView(List<PhotoContactInterface> available_contacts,boolean update_available_contacts,boolean finalize_thumbnails) {
			Main.log(this,"Starting update view");
			List<String> sections = new ArrayList<String>();
			List<Integer> positions = new ArrayList<Integer>();
			int index = 0, first_visible_position = 0;	
			((ListView) findViewById(R.id.contacts_list)).setAdapter(null);
			if (update_available_contacts) {
				if (finalize_thumbnails) finalizeThumbnails();
				iAvailableContacts.clear();
			}
			iAlphaIndexer.clear();
			clear();
			Collections.sort(available_contacts,iComparator);

			String filter;
			if (iFilter != null) filter = PreferenceKeys.CompareableStrings.prepare(getBaseContext(), iFilter);
			else filter = iFilter;
			for (PhotoContactInterface contact_data : available_contacts) {
				if (update_available_contacts) iAvailableContacts.add(contact_data);
				if (PreferenceKeys.CompareableStrings.searchMatch(contact_data.getCompareableDisplayName(),filter)) {
					// Sections start at the first row of each new leading letter. Example: sorted
					// Ana, alberto, Bea gives A at 0 and B at 2.
					String key = contact_data.getDisplayName().substring(0, 1).toUpperCase();
					if (!iAlphaIndexer.containsKey(key)) {
						iAlphaIndexer.put(key, index);
						sections.add(key);
						positions.add(index);
					}
					add(contact_data);
					if (contact_data.getPhotoPathname().equals(iFirstVisiblePhotoPathname)) first_visible_position = index;
					index++;
				}
			}
			iSections = new String[sections.size()];
			sections.toArray(iSections);
			iPositions = new Integer[positions.size()];
			positions.toArray(iPositions);
			updateSelectionLists(true);
			((ListView) findViewById(R.id.contacts_list)).setAdapter(this);
			((ListView) findViewById(R.id.contacts_list)).setSelection(first_visible_position);
			Main.log(this,"Update view ended");
		}
		
		/**
		 * Recomputes both lists from each row's flags. In delete mode every row is applicable, and
		 * when the mode just changed the old delete marks are cleared first.
		 */
		private void updateSelectionLists(boolean list_mode_changed) {
			PhotoContactInterface contact_data;
			
			iSelecteds.clear();
			iApplicables.clear();
			for (int i = 0;i < getCount();i++) {
				contact_data = getItem(i);
				if (iMassiveDeleteActivated) {
					if (list_mode_changed) contact_data.setMarkedForDeletion(false);
					if (contact_data.isMarkedForDeletion()) iSelecteds.add(contact_data);
					iApplicables.add(contact_data);
				} else {
					if (contact_data.isSelected()) iSelecteds.add(contact_data);
					if (contact_data.isApplicable()) iApplicables.add(contact_data);
				}
			}
			MainActivity.this.invalidateClickableViews();
		}
		
		public void invalidateListSelection(boolean list_mode_changed) {
			updateSelectionLists(list_mode_changed);
			notifyDataSetChanged();
		}
		
    	@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convert_view, ViewGroup parent) {
			PhotoContactInterface contact_data = getItem(position);
			if (convert_view == null) convert_view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_row, null);
			convert_view.setOnCreateContextMenuListener(this);
			convert_view.setOnClickListener(this);
			convert_view.setTag(position);
			QuickContactBadge contact_photo = (QuickContactBadge) convert_view.findViewById(R.id.contact_photo);
			if ((iActiveContact == null) || (iMassiveDeleteActivated)) {
				contact_photo.setImageBitmap(contact_data.getThumbnail(getBaseContext()));
				contact_photo.assignContactUri(null);
			} else {
				Bitmap bitmap = ContactUtilities.getStockContactPhoto(getBaseContext(), contact_data.getId());
				if (bitmap != null) contact_photo.setImageBitmap(bitmap);
				else contact_photo.setImageDrawable(iDefaultContactIcon);
				contact_photo.assignContactUri(contact_data.getContactUri());
			}
			TextView contact_name = (TextView) convert_view.findViewById(R.id.contact_name);
			if (contact_data.getChilds().isEmpty()) {
				contact_name.setText(contact_data.getDisplayName());
			} else contact_name.setText(String.format("%s (%d)",contact_data.getDisplayName(),contact_data.getChilds().size()));
			contact_name.setTextColor(contact_data.isApplicable()?0xffffffff:0xff888888);
			CheckBox contact_checkbox = (CheckBox) convert_view.findViewById(R.id.contact_checkbox);
			contact_checkbox.setChecked((iMassiveDeleteActivated?contact_data.isMarkedForDeletion():contact_data.isSelected()));
			contact_checkbox.setVisibility(((iMassiveDeleteActivated) || contact_data.isApplicable())?View.VISIBLE:View.GONE);
			contact_checkbox.setOnClickListener(this);
			contact_checkbox.setTag(position);

			ImageView menu = (ImageView) convert_view.findViewById(R.id.context_menu);
			menu.setOnClickListener(this);
			menu.setTag(position);
			menu.setVisibility(iMassiveDeleteActivated?View.GONE:View.VISIBLE);
			
			return convert_view;
		}

		/**
		 * Depends on the position tag set in getView for rows, checkboxes and menu icons.
		 */
		private PhotoContactInterface getItem(View view) {
			return getItem(((Integer) view.getTag()).intValue());
		}
		
		/**
		 * Handles row-level actions; object carries the checkbox or view the action came from.
		 */
		private void doAction(int action,PhotoContactInterface contact_data,Object object) {
			switch(action) {
				case SHOW_CONTACT_DATA:
					Intent show_contact_data_intent = new Intent(Intent.ACTION_VIEW);
					show_contact_data_intent.setData(contact_data.getContactUri());
					// Only applicable entries open the contact's page.
					if (contact_data.isApplicable()) startActivity(show_contact_data_intent);
					break;
				case APPLY_CONTACT_PHOTO:
					List<PhotoContactInterface> list = new ArrayList<PhotoContactInterface>();
					// The temporary mark lets a single photo be applied without changing the
					// user's selection; selectedContactPhotosApplied clears it.
					contact_data.setTemporarySelected();
					list.add(contact_data);
					applySelectedContactsPhotos(list);
					break;
				case PREVIEW_PHOTO_EFFECT:
					Intent preview_effect_intent = new Intent(getBaseContext(),PhotoPreviewActivity.class);
					preview_effect_intent.putExtra("contact_id",contact_data.getId());
					preview_effect_intent.putExtra("contact_name",contact_data.getDisplayName());
					preview_effect_intent.putExtra("photo_pathname",contact_data.getPhotoPathname());
					startActivity(preview_effect_intent);
					break;
				case TOGGLE_CONTACT_SELECTION:
					// The checkbox has already been flipped by the user or by the caller, so its
					// state is the new value. iSelecteds is updated directly instead of being
					// recomputed.
					boolean selected = ((CheckBox) object).isChecked();
					if (iMassiveDeleteActivated) contact_data.setMarkedForDeletion(selected);
					else contact_data.setSelected(selected);
					if (selected) iSelecteds.add(contact_data);
					else iSelecteds.remove(contact_data);
					MainActivity.this.invalidateClickableViews();
					break;
				case SHOW_OPTIONS_MENU:
					MainActivity.this.openContextMenu((View) object);
					break;
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.contact_checkbox: doAction(TOGGLE_CONTACT_SELECTION,getItem(view),view); break;
				case R.id.context_menu: doAction(SHOW_OPTIONS_MENU,getItem(view),view); break;
				default:
					// In delete mode a row tap flips its checkbox. Otherwise a single-contact
					// photo opens the contact, and a multi-match photo opens its child list.
					if (iMassiveDeleteActivated) {
						CheckBox checkbox = (CheckBox) view.findViewById(R.id.contact_checkbox);
						checkbox.setChecked(!checkbox.isChecked());
						doAction(TOGGLE_CONTACT_SELECTION,getItem(view),checkbox);
					} else {
						if (!getItem(view).hasChilds()) doAction(SHOW_CONTACT_DATA,getItem(view),null);
						else MainActivity.this.setActiveContact(getItem(view), true);
					}
					break;
			}
		}
		
		/**
		 * Handles the row menu for the row saved in iMenuOwner. Toggling a selection flips the
		 * checkbox before recording it, the same way a row tap does.
		 */
		public boolean onContextItemSelected(MenuItem menu_item) {
			switch (menu_item.getItemId()) {
				case TOGGLE_CONTACT_SELECTION: 
					CheckBox checkbox = (CheckBox) iMenuOwner.findViewById(R.id.contact_checkbox);
					checkbox.setChecked(!checkbox.isChecked());
					doAction(TOGGLE_CONTACT_SELECTION,getItem(iMenuOwner),checkbox);
					break;
				case SHOW_CONTACT_DATA_MENUITEM:
					if (!getItem(iMenuOwner).hasChilds()) doAction(SHOW_CONTACT_DATA,getItem(iMenuOwner),null);
					else MainActivity.this.setActiveContact(getItem(iMenuOwner), true);
					return true;
				case APPLY_PHOTO_MENUITEM: doAction(APPLY_CONTACT_PHOTO,getItem(iMenuOwner),null); return true;
				case PREVIEW_EFFECT_MENUITEM: doAction(PREVIEW_PHOTO_EFFECT,getItem(iMenuOwner),null); return true;
				case MANUALLY_ASSIGN_CONTACTS_MENUITEM: MainActivity.this.openContactsAssignmentActivity(getItem(iMenuOwner)); break;
				case DELETE_FILE_MENUITEM: MainActivity.this.deletePhotoFile(getItem(iMenuOwner)); break;
				case RENAME_FILE_MENUITEM: MainActivity.this.renamePhotoFile(getItem(iMenuOwner)); break;
			}
			return false;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo menu_info) {
			PhotoContactInterface contact_data = getItem(view);
			if (contact_data.isApplicable()) {
				menu.add(0,TOGGLE_CONTACT_SELECTION,0,contact_data.isSelected()?R.string.deselect_menuitem:R.string.select_menuitem);
				menu.add(0,SHOW_CONTACT_DATA_MENUITEM,0,contact_data.isValid()?R.string.show_contact_info_menuitem:R.string.view_matched_contacts_menuitem);
				if (!iExecutingExternalProcess) menu.add(0,APPLY_PHOTO_MENUITEM,0,R.string.apply_photo_menuitem);
				if (contact_data.isValid()) menu.add(0,PREVIEW_EFFECT_MENUITEM,0,R.string.preview_effect_menuitem);
			}
			if (iActiveContact == null) {
				menu.add(0,MANUALLY_ASSIGN_CONTACTS_MENUITEM,0,R.string.manually_link_contacts_menuitem);
				if (menu.hasVisibleItems()) {
					SubMenu file_menu = menu.addSubMenu(R.string.file_options_menuitem);
					file_menu.add(0,DELETE_FILE_MENUITEM,0,R.string.delete_file_menuitem);
					file_menu.add(0,RENAME_FILE_MENUITEM,0,R.string.rename_file_menuitem);
				} else {
					menu.add(0,DELETE_FILE_MENUITEM,0,R.string.delete_file_menuitem);
					menu.add(0,RENAME_FILE_MENUITEM,0,R.string.rename_file_menuitem);
				}
			}

			menu.setHeaderTitle(R.string.options);
			iMenuOwner = view;
		}

		public List<PhotoContactInterface> getSelecteds() { return iSelecteds; }
		public List<PhotoContactInterface> getApplicables() { return iApplicables; }

		@Override
		public int getPositionForSection(int section) {
			// Clamps section to the last one. Example: sections A and B with section 5 return B's
			// first row.
			return iAlphaIndexer.get(iSections[Math.min(iSections.length - 1, section)]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the last section starting at or before position. Example: positions 0, 2, 5
			// and position 3 give section 1.
			for (int i = 1;i < iPositions.length;i++) if (position < iPositions[i]) return (i-1);
			return (iPositions.length-1);
		}

		@Override
		public Object[] getSections() {
			return iSections;
		}
		
		private class ContactsComparator implements Comparator<PhotoContactInterface> {
			@Override
			public int compare(PhotoContactInterface left_contact, PhotoContactInterface right_contact) {
				// Orders by display name, ignoring case and accents, so a name with an accented
				// first letter sorts with its plain letter.
				return StringUtilities.removeAccents(left_contact.getDisplayName()).compareToIgnoreCase(StringUtilities.removeAccents(right_contact.getDisplayName()));
			}
			
		}
	}
	
	/**
	 * Cookies consent
	 */
	public static final String GOOGLE_DATA_POLICY_LOCATION = "http://www.google.com/policies/privacy/partners/";
	/**
	 * Preference flag read to decide whether to show the consent page, restart after it, and load
	 * ads.
	 */
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	/**
	 * Returns true when the consent page was opened; the page's result comes back under
	 * ACTIVITY_REQUEST_COOKIES_CONSENT.
	 */
	private boolean showCookiesConsentDialogIfNeeded() {
		boolean shown = false;
		if (!PreferenceKeys.getPreferences(this).getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) {
			HtmlActivity.show(this,"file:///android_asset/cookies_policy.html",COOKIES_CONSENT_OBTAINED_KEY,getString(R.string.accept),getString(R.string.exit_button),ACTIVITY_REQUEST_COOKIES_CONSENT);
		    shown = true;
		}
		return shown;
	}
	
	/**
	 * Ads are hidden when features are unlocked and are requested only after consent; below Froyo
	 * the ad view is left as it is. The emulator is registered as a test device.
	 */
	private void updateLicensedFeaturesAvailability() {
		SharedPreferences preferences = PreferenceKeys.getPreferences(this);
		boolean licensed = preferences.getBoolean("features_unlocked",false);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			AdView view = (AdView) findViewById(R.id.adView);
			view.setVisibility(licensed?View.GONE:View.VISIBLE);
			AdRequest.Builder ad_request_builder = new AdRequest.Builder();
			ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			if (preferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false)) view.loadAd(ad_request_builder.build());
		}
	}
}
