package com.briravex.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briravex.contactphotosupdater.Main;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class ContactUtilities {
    /**
     * Ids below this value produce no Uri, so the photo getters return null for them without
     * querying the provider.
     */
    private static final long MIN_CONTACT_ID = 1;
    private static final String GET_CONTACT_LARGE_PHOTO_URI_PREFIX = "contact-photo://";
    private static final String GET_CONTACT_THUMBNAIL_PHOTO_URI_PREFIX = "contact-thumbnail://";
    
    public static Uri getContactUri(final long contactId) {
    	return (contactId >= MIN_CONTACT_ID) ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId) : null;
    }
	
    public static HashMap<Long, String> getContacts(final Context context, boolean requireContactsWithPhone) {
    	int count = 0;
        HashMap<Long, String> contacts = new HashMap<Long, String>();
    	Main.log(ContactUtilities.class, "Retrieving the contacts list");
    	try {
	        // With requireContactsWithPhone the selection becomes HAS_PHONE_NUMBER=? bound to "1",
	        // limiting the list to contacts with at least one number; otherwise every contact is
	        // returned.
	        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					            new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					            (requireContactsWithPhone)?String.format("%s=?", ContactsContract.Contacts.HAS_PHONE_NUMBER):null,
					            (requireContactsWithPhone)?new String[] { String.valueOf(1) }:null, null);
	        if (cursor != null) {
		        try {
			    	if (cursor.moveToFirst()) {
			            while (cursor.isAfterLast() == false) {
			            	// Ids are the map keys, so a repeated id would overwrite the earlier
			            	// name; count counts rows read and is only logged.
			            	contacts.put(cursor.getLong(0), cursor.getString(1));
			    			cursor.moveToNext();
			    			count++;
			            }
			    	}
		        }
	        	catch (Exception e) { Main.log(ContactUtilities.class, e); }
		        cursor.close();
	        }
    	} catch (Exception e) { Main.log(ContactUtilities.class, e); }
    	Main.log(ContactUtilities.class, String.format("Retourning %d contacts", count));
        return contacts;
    }

    public static boolean contactPhotoExists(Context context, long contactId) {
    	boolean exists = false;
        Main.log(ContactUtilities.class, String.format("Trying to known is contact photo for contact identified by %d exists", contactId));
    	try {
	        // A contact counts as having a photo when its PHOTO_ID column is non-null; an unknown
	        // id yields no row and false.
	        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					            new String[] { ContactsContract.Contacts.PHOTO_ID },
					            String.format("%s=?", ContactsContract.Contacts._ID),
					            new String[] { String.valueOf(contactId) }, null);
	        if (cursor != null) {
		        try {
			    	if (cursor.moveToFirst()) exists = (cursor.getCount() > 0) && !cursor.isNull(0);
		        }
	        	catch (Exception e) { Main.log(ContactUtilities.class, e); }
		        cursor.close();
	        }
    	} catch (Exception e) { Main.log(ContactUtilities.class, e); }
        Main.log(ContactUtilities.class, String.format("Photo for contact identified by %d exists returns ", contactId) + exists);
    	return exists;
    }    
    
    public static String getContactName(Context context, long contactId) {
    	// Starts as the empty string, which is returned when the id matches no contact or the
    	// query fails.
    	String contactName = "";
    	try {
	        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					            new String[] { ContactsContract.Contacts.DISPLAY_NAME },
					            String.format("%s=?", ContactsContract.Contacts._ID),
					            new String[] { String.valueOf(contactId) }, null);
	        if (cursor != null) {
		        try {
			    	if (cursor.moveToFirst()) contactName = cursor.getString(0);
		        }
	        	catch (Exception e) { Main.log(ContactUtilities.class, e); }
		        cursor.close();
	        }
    	} catch (Exception e) { Main.log(ContactUtilities.class, e); }
    	return contactName;
    }    
    
	public static Bitmap getContactPhotoFromUri(Context context, String uri) {
		Bitmap bitmap = null;
		if (uri.startsWith(GET_CONTACT_THUMBNAIL_PHOTO_URI_PREFIX)) {
			bitmap = getThumbnailStockContactPhoto(context, Long.parseLong(uri.substring(GET_CONTACT_THUMBNAIL_PHOTO_URI_PREFIX.length())));
		} else if (uri.startsWith(GET_CONTACT_LARGE_PHOTO_URI_PREFIX)) {
			bitmap = getLargeStockContactPhoto(context, Long.parseLong(uri.substring(GET_CONTACT_LARGE_PHOTO_URI_PREFIX.length())));
		}
		return bitmap;
	}
	
	public static String getContactPhotoGetterUri(long contactId, boolean large_photo) {
		return String.format("%s%d", large_photo?GET_CONTACT_LARGE_PHOTO_URI_PREFIX:GET_CONTACT_THUMBNAIL_PHOTO_URI_PREFIX, contactId);
	}
	
	public static boolean isContactPhotoGetterUri(String uri) {
		return ((uri.startsWith(GET_CONTACT_THUMBNAIL_PHOTO_URI_PREFIX)) || (uri.startsWith(GET_CONTACT_LARGE_PHOTO_URI_PREFIX)));
	}
    
    public static Bitmap getStockContactPhoto(final Context context, final long contactId) {
    	Bitmap bitmap = getLargeStockContactPhoto(context, contactId);
    	// The full-size display photo is tried first, and the thumbnail is only a fallback when no
    	// large photo can be opened or decoded.
    	if (bitmap == null) bitmap = getThumbnailStockContactPhoto(context, contactId);
    	return bitmap;
    }
    
    public static Bitmap getLargeStockContactPhoto(final Context context, final long contactId) {
    	Bitmap bitmap = null;
    	Main.log(ContactUtilities.class, "Trying to get large stock photo for contact identified by " + contactId);
    	Uri contactUri = ContactUtilities.getContactUri(contactId);
    	if (contactUri != null) {
        	// Appending the DISPLAY_PHOTO path addresses the full-size photo file, which is opened
        	// read-only as an asset descriptor and decoded from its stream.
        	contactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
    		try {
    			AssetFileDescriptor pfd = context.getContentResolver().openAssetFileDescriptor(contactUri, "r");
    		    if (pfd != null) {
    		    	try {
	            		InputStream in = pfd.createInputStream();
	            		if (in != null) {
							try {
	            				bitmap = BitmapFactory.decodeStream(in);
							} catch (Exception e) { Main.log(ContactUtilities.class, e); }
	            			in.close();
	            		}
    		    	} catch (Exception e) { Main.log(ContactUtilities.class, e); }
    		    	pfd.close();
    		    }
    		} catch (Exception e) { Main.log(ContactUtilities.class, e); }
    	}
    	Main.log(ContactUtilities.class, String.format("Get large stock photo for contact identified by %d returns %s", contactId, (bitmap == null) ? "null" : "a bitmap"));
    	return bitmap;
    }
    
    public static Bitmap getThumbnailStockContactPhoto(final Context context, final long contactId) {
    	Bitmap bitmap = null;
    	Main.log(ContactUtilities.class, "Trying to get thumbnail stock photo for contact identified by " + contactId);
    	Uri contactUri = ContactUtilities.getContactUri(contactId);
    	if (contactUri != null) {
    		// The thumbnail is the PHOTO blob in the first row of the contact's photo directory;
    		// no row or a null blob leaves the result null.
    		contactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    		try {
    			Cursor cursor = context.getContentResolver().query(contactUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
    			if (cursor != null) {
    		        try {
						if (cursor.moveToFirst()) {
							byte[] data = cursor.getBlob(0);
							if (data != null) {
								ByteArrayInputStream in = new ByteArrayInputStream(data);
								if (in != null) {
									try {
				    					bitmap = BitmapFactory.decodeStream(in);
				    				} catch (Exception e) { Main.log(ContactUtilities.class, e); }
				    				in.close();
									
								}
							}
						}
    		        } catch (Exception e) { Main.log(ContactUtilities.class, e); }
    		        cursor.close();
    			}
    		} catch (Exception e) { Main.log(ContactUtilities.class, e); }
    	}
    	Main.log(ContactUtilities.class, String.format("Get thumbnail stock photo for contact identified by %d returns %s", contactId, (bitmap == null) ? "null" : "a bitmap"));
    	return bitmap;
    }
}
