/*
 * Exports contacts' stock photos as PNG files into a chosen directory, in two stages that run on
 * background threads. start() loads the contacts map and opens ListSelectionActivity with each
 * contact's name and photo URI. The user's choice comes back as a broadcast to
 * onBroadcastReceived, which starts the export thread. That thread writes one PNG per selected
 * contact plus a log file, reporting progress and a final result to the Handler. iContacts is
 * filled by the first thread and read by the second, and cancel() sets a flag that both threads
 * check.
 */
package com.briravex.contactphotosupdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.ContactUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.OneUseBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instances come from exportPhotos or the package-private constructor, and nothing runs until
 * start() is called.
 */
public class StockPhotoContactsExporter implements OneUseBroadcastReceiver.OnBroadcastReceived {
    
    /**
     * Sent before each contact is exported, with arg1 the 1-based position and arg2 the number
     * selected; for 3 selected contacts the handler sees 1/3, 2/3 and 3/3.
     */
    public  static final int STOCK_PHOTO_CONTACTS_EXPORTER_PROGRESS = 2001;
    /**
     * Final message: arg1 holds the failures, arg2 the successes and obj the total, boxed as an
     * Integer. When there are no contacts it carries 0, 0, 0; when loading fails, the run is
     * canceled before the list or the selection is declined, it carries 0, 0, 1.
     */
    public  static final int STOCK_PHOTO_CONTACTS_EXPORTED          = 2002;
	
	private static final String PNG_EXTENSION = ".png";
	
    private Context   iContext;
    private Handler   iHandler;
    private String    iExportPathname;
    private boolean   iOnlyIfHasPhone;
    private HashMap<Long, String> iContacts;
    private List<String>          iSelectedContacts;
    private BroadcastReceiver     iReceiver;
    /**
     * Volatile because cancel() runs on the caller's thread while the worker threads read the
     * flag; the getter checks it once after loading contacts, and the export loop checks it before
     * each contact.
     */
    private volatile boolean      iCanceled;

    StockPhotoContactsExporter(Context context, Handler handler, String export_pathname, boolean only_if_has_phone) {
    	iContext = context;
    	iHandler = handler;
    	iExportPathname = export_pathname;
    	iOnlyIfHasPhone = only_if_has_phone;
    	iContacts = null;
    	iSelectedContacts = null;
    	iCanceled = false;
    }
    
    /**
     * Called when ListSelectionActivity broadcasts the end of selection. "items" holds the chosen
     * map keys, which are contact ids as decimal strings; the export thread parses them back to
     * look up names in iContacts.
     */
    @Override
	public void onBroadcastReceived(Intent intent) {
		if (intent.getBooleanExtra("accepted", false)) {
			iSelectedContacts = intent.getStringArrayListExtra("items");
			new StockPhotoContactsExporterThread().start();
		} else sendPhotosExported(0, 0, 1);
	}
	
	private void sendProgressMessage(int current, int total) {
    	Message m = new Message();
    	m.what = STOCK_PHOTO_CONTACTS_EXPORTER_PROGRESS;
    	m.arg1 = current;
    	m.arg2 = total;
    	// Messages are dropped without notice when no Handler was given.
    	if (iHandler != null) iHandler.sendMessage(m);
    }
    
    private void sendPhotosExported(int errors, int exported, int total) {
    	Message m = new Message();
    	m.what = STOCK_PHOTO_CONTACTS_EXPORTED;
    	m.arg1 = errors;
    	m.arg2 = exported;
    	m.obj = total;
    	if (iHandler != null) iHandler.sendMessage(m);
    }
    
    public void start() {
    	new StockContactsGetterThread().start();
    }
    
    public void cancel() {
    	iCanceled = true;
    }

	public static StockPhotoContactsExporter exportPhotos(Context context, Handler handler, String export_pathname, boolean only_if_has_phone) {
		return new StockPhotoContactsExporter(context, handler, export_pathname, only_if_has_phone);
	}
    
    private class StockContactsGetterThread extends Thread {
    	private void getContactsList() {
    		iContacts = ContactUtilities.getContacts(iContext, iOnlyIfHasPhone);
    	}
		
    	private void getRequiredPhotos() {
    		// Any exception while loading contacts or launching the selection screen is logged and
    		// reported as 0, 0, 1.
    		try {
	    		getContactsList();
	    		if (!iCanceled) {
	    			// An empty map skips the selection screen and reports a total of 0 at once.
	    			if (!iContacts.isEmpty()) {
	    				HashMap<String,String> contacts_list = new HashMap<String,String>();
	    				HashMap<String,String> contact_icons_list = new HashMap<String,String>();
	    				// Keys are turned into strings because the selection activity receives
	    				// string-to-string maps; both maps use the same keys, so names and icons
	    				// line up.
	    				for (Long contact : iContacts.keySet()) {
	    					contacts_list.put(String.valueOf(contact), iContacts.get(contact));
	    					contact_icons_list.put(String.valueOf(contact), ContactUtilities.getContactPhotoGetterUri(contact, false));	                	
	    				}
	    				Intent i = new Intent(iContext, ListSelectionActivity.class);
	    				i.putExtra("logo-icon", R.drawable.phone_logo);
	    				i.putExtra("list-icon", R.drawable.contact_icon);
	    				i.putExtra("description", iContext.getResources().getString(R.string.select_photos_you_want_to_download));
	    				i.putExtra("apply-button", iContext.getResources().getString(R.string.download));
	    				i.putExtra("items", contacts_list);
	    				i.putExtra("icons", contact_icons_list);
	    				// The selection result arrives through onBroadcastReceived
	        			iReceiver = new OneUseBroadcastReceiver(iContext, ListSelectionActivity.SELECTION_ENDED_ACTION, StockPhotoContactsExporter.this);
	        			// The receiver is registered before the activity starts, so it is already
	        			// listening when the activity can broadcast.
	        			iContext.startActivity(i);
	    			} else sendPhotosExported(0, 0, 0);
	    		} else sendPhotosExported(0, 0, 1);
    		} catch (Exception e) {Main.log(this, e); sendPhotosExported(0, 0, 1); }
    	}
    	
    	public void run() {
    		getRequiredPhotos();
    	}
    }
    
    private class StockPhotoContactsExporterThread extends Thread {
    	
    	/**
    	 * Names handed out during the current run; run() resets the list, so suffixes start over
    	 * for each export.
    	 */
    	List<String> iFilenames;
    	
    	// Appends a numeric suffix until the name is unique within this export
    	private String getExportedPhotoFilename(String filename) {
    		String result = filename;
    		// Example: three contacts named Ann give Ann, then Ann-1 because Ann is taken, then
    		// Ann-2 because Ann and Ann-1 are taken, since each pass tries the base name with the
    		// next number.
    		for (int n = 0; iFilenames.contains(result); n++)
    			result = String.format("%s-%d", filename, n+1);
    		iFilenames.add(result);
    		return result;
    	}
    	
    	/**
    	 * Returns false when the contact has no stock photo or the write throws or fails; the
    	 * bitmap is released after the write attempt in either case.
    	 */
    	private boolean exportPhoto(long contact_id, String contact_name, boolean overwrite_existing_files, long log_file_descriptor) {
    		boolean result = false;
    		Main.log(this, "Trying to export photo for contact identified by " + contact_id);
			Bitmap bitmap = ContactUtilities.getStockContactPhoto(iContext, contact_id);
			if (bitmap != null) {
				try {
					String filename = null;
					// Without overwrite, the target path comes from FileUtilities.getFile for the
					// contact's name. With overwrite, the path is built directly and made unique
					// only against names used in this run, not against files already in the
					// directory.
					if (!overwrite_existing_files) filename = FileUtilities.getFile(iExportPathname, contact_name, PNG_EXTENSION).getAbsolutePath();
					else filename = String.format("%s/%s%s", iExportPathname, getExportedPhotoFilename(contact_name), PNG_EXTENSION);
					Main.log(this, "Exporting photo to " + filename);
					result = BitmapUtilities.setBitmap(iContext, bitmap, filename, Bitmap.CompressFormat.PNG);
				} catch (Exception e) { Main.log(this, e); }
				BitmapUtilities.finalizeBitmap(bitmap);
			}
			Main.log(this, String.format("Export photo for contact identified by %s returns ", contact_id) + result);
			return result;
    	}
    	
    	public void run() {
    		// The log file sits in the export directory itself; a line is written to it for each
    		// contact, and it is closed before the final message.
    		long log_file_descriptor = Main.openLogFile(iContext, String.format("%s/%s", iExportPathname, iContext.getResources().getString(R.string.log_file)), false);
    		boolean overwrite_existing_files = PreferenceKeys.getPreferences(iContext).getBoolean("overwrite_files", PreferenceKeys.OVERWRITE_ON_EXPORT_DEFAULT);
    		int exported = 0, not_exported = 0, total = iSelectedContacts.size();
    		iFilenames = new ArrayList<String>();
    		// Cancel stops the loop between contacts; the final message still follows, with the
    		// counts so far and a total equal to the number selected, so exported plus failures
    		// can be below the total.
    		for (int current = 0; (current < total) && (!iCanceled); current++) {
            	sendProgressMessage(current+1, total);
            	// Parsing depends on the selected items being the decimal keys built in
            	// getRequiredPhotos.
            	long contact_id = Long.parseLong(iSelectedContacts.get(current));
        		boolean photo_exported = exportPhoto(contact_id, iContacts.get(contact_id), overwrite_existing_files, log_file_descriptor);
        		if (photo_exported) exported++; else not_exported++;
        		String format = "Export stock photo for contact identified by %d (%s) returns ";
        		Main.writeLog(log_file_descriptor, String.format(format, contact_id, iContacts.get(contact_id)) + photo_exported);           		
            }
            Main.closeLogFile(log_file_descriptor);
            sendPhotosExported(not_exported, exported, total);
    	}
    }
}
