/*
 * Drives a contact picker for one photo and stores the chosen contacts in the PhotoContactsLinker
 * database. Although it is not an Activity, startActivityForResult works like one: the constructor
 * starts a thread that gathers contacts, their photo URIs and current links, registers a one-use
 * receiver for the selection-ended broadcast and opens ListSelectionActivity. When that broadcast
 * arrives, an accepted selection replaces the photo's links and the result goes straight to
 * MainActivity.onActivityResult under the given request code. The static helpers read, prune and
 * rename links without the picker.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briravex.contactphotosupdater.databases.PhotoContactsLinker;
import com.briravex.utilities.ContactUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.OneUseBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsListSelectionActivity implements OneUseBroadcastReceiver.OnBroadcastReceived{
	public static final String PHOTO_CONTACT_PATHNAME = "photo";
	
	private Activity iActivity;
	private String iPhotoPathname;
	private int iRequestCode;
	private OneUseBroadcastReceiver iReceiver;
	private Thread iLoader;
	
	/**
	 * The loader starts at once, so the instance is kept alive by the thread and the receiver, not
	 * by the caller, which discards it.
	 */
	ContactsListSelectionActivity(Activity activity, String photo_pathname, int request_code) {
		iActivity = activity;
		iPhotoPathname = photo_pathname;
		iRequestCode = request_code;
		iLoader = new ContactsListSelectionActivityLoader();
		iLoader.start();
	}
	
	private class ContactsListSelectionActivityLoader extends Thread {
		@Override
		public void run() {
			Intent intent = new Intent(iActivity, ListSelectionActivity.class);
			intent.putExtra("list-icon", R.drawable.contact_icon);
			intent.putExtra("description", FileUtilities.getFileName(iPhotoPathname, false));
			intent.putExtra("apply-button", iActivity.getResources().getString(R.string.select));
			
			PhotoContactsLinker linker = PhotoContactsLinker.getInstance(iActivity);
			HashMap<Long, String> contacts = ContactUtilities.getContacts(iActivity, PreferenceKeys.getPreferences(iActivity).getBoolean("only_if_has_phone_number", PreferenceKeys.ONLY_IF_HAS_PHONE_NUMBER_DEFAULT));
			HashMap<String, String> values = new HashMap<String, String>();
			HashMap<String, String> icons = new HashMap<String, String>();
			HashMap<String, String> selections = new HashMap<String, String>();
			for (Long key : contacts.keySet()) {
				String contact_id = String.valueOf(key);
				values.put(contact_id, contacts.get(key));
				icons.put(contact_id, ContactUtilities.getContactPhotoGetterUri(key, false));
				// Preselects contacts already linked to this photo so the picker opens showing the
				// current state.
				if (linker.get(iPhotoPathname, key) != null) selections.put(contact_id, "1");
			}
			intent.putExtra("items", values);
			intent.putExtra("icons", icons);
			intent.putExtra("selecteds", selections);
			intent.putExtra("empty", true);
			// The receiver is registered before the picker starts, so the selection-ended
			// broadcast cannot arrive with no one listening.
			iReceiver = new OneUseBroadcastReceiver(iActivity, ListSelectionActivity.SELECTION_ENDED_ACTION, ContactsListSelectionActivity.this);
			iActivity.startActivity(intent);
		}
	}
	
	private void update(Intent intent) {
		PhotoContactsLinker linker = PhotoContactsLinker.getInstance(iActivity);
		// Clears the photo's existing links before adding new ones, so contacts that were
		// deselected lose their link.
		linker.remove(iPhotoPathname, -1L);
		List<String> selecteds = intent.getStringArrayListExtra("items");
		// With nothing selected the photo is still stored, with contact id -1, which
		// getLinkedPathnames turns into an entry with an empty list.
		if (! selecteds.isEmpty()) for (String contact_id : selecteds) linker.add(iPhotoPathname, Long.parseLong(contact_id));
		else linker.add(iPhotoPathname, -1L);
	}
	
	@Override
	public void onBroadcastReceived(Intent intent) {
		boolean accepted = intent.getBooleanExtra("accepted", false);
		// The pathname is returned even on cancel, and the result is delivered by a direct call
		// that casts iActivity, so the caller must be a MainActivity.
		Intent new_intent = new Intent();
		new_intent.putExtra(PHOTO_CONTACT_PATHNAME, iPhotoPathname);
		if (accepted) update(intent);
		((MainActivity) iActivity).onActivityResult(iRequestCode, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new_intent);	    		
	}
	
	public static void startActivityForResult(Activity activity, String photo_pathname, int request_code) {
		new ContactsListSelectionActivity(activity, photo_pathname, request_code);
	}
	
	public static HashMap<String, List<Long>> getLinkedPathnames(Context context) {
		HashMap<String, List<Long>> photo_contact_pathnames = new HashMap<String, List<Long>>();
		PhotoContactsLinker linker = PhotoContactsLinker.getInstance(context); 
		// Groups every stored row by pathname, skipping id -1, e.g. rows (p,-1), (q,5), (q,7) give
		// {p: [], q: [5, 7]}.
		for (PhotoContactsLinker.PhotoContactLinked photo_contact_linked : linker.get(PhotoContactsLinker.UNDEFINED_PHOTO_PATHNAME)) {
			String photo_pathname = photo_contact_linked.getPhotoPathname();
			List<Long> contacts;
			if (photo_contact_pathnames.containsKey(photo_pathname)) contacts = photo_contact_pathnames.get(photo_pathname);
			else contacts = new ArrayList<Long>();
			if (photo_contact_linked.getContactId() != -1L) contacts.add(photo_contact_linked.getContactId());
			photo_contact_pathnames.put(photo_pathname, contacts);
		}
		return photo_contact_pathnames;
	}
	
    public static void updateLinkedPathnamesDatabase(Context context, List<String> images, List<Long> contacts) {
		PhotoContactsLinker linker = PhotoContactsLinker.getInstance(context);
		linker.updateByContacts(contacts);
		linker.updateByPathnames(images);
    }
    
    public static void photoRenamed(Context context, String old_photo_pathname, String new_photo_pathname) {
        PhotoContactsLinker linker = PhotoContactsLinker.getInstance(context);
        linker.photoRenamed(old_photo_pathname, new_photo_pathname);
    }
}
