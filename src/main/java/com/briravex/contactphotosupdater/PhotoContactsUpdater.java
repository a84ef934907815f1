/*
 * Writes a photo file onto each selected contact in a tree of PhotoContactInterface items, on its
 * own thread, and reports progress and a final result through a Handler. The run first counts the
 * valid nodes under selected branches, then walks the tree again using the same rule. For each
 * valid node, the inner PhotoContactUpdaterInterface finds the contact's raw contacts and inserts
 * a photo with a ContentProviderOperation batch. If the batch's assertion fails, it replaces the
 * existing photo row instead. When the high-resolution preference is on and
 * isRealHighResolutionEmbeeded is false, oversize sources are also copied over the provider's
 * stored photo files through a root shell; that shell is opened on first need, shared for the
 * whole run and closed at its end.
 */
package com.briravex.contactphotosupdater;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.briravex.objects.SeekBarPreference;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.Size;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoContactsUpdater extends Thread
{
    /**
     * Message.what codes posted to the Handler. For progress, arg1 is the 1-based index of the
     * photo being applied and arg2 the total. For applied, arg1 is the failure count and arg2 the
     * total.
     */
    public static final int PHOTO_CONTACTS_UPDATER_PROGRESS = 1001;
    public static final int PHOTO_CONTACTS_APPLIED = 1002;

	/**
	 * Smallest id treated as a real contact row; assignContactPhoto returns lower ids unchanged
	 * without querying the provider.
	 */
	public static long MIN_TABLE_ID = 1;
	
	private Context iContext = null;
	private Handler iHandler = null;
	private List<PhotoContactInterface> iContacts = null;
	/**
	 * Stays null until updateContactPhotoRoot meets an oversize source, then is reused for every
	 * later contact. Its being non-null is how applyPhotos() decides whether to restart the
	 * provider and close the session.
	 */
	private ShellCommandsExecutor iRootCommandsExecutor = null;
	/**
	 * Handle from Main.openLogFile; valid only between the open and close calls in applyPhotos().
	 */
	private long iLogFileDescriptor;
	/**
	 * iUpdateablePhotosCount is the total from countUpdateablePhotos; iUpdatedPhotos is the
	 * 1-based index of the next photo, used only in progress and log text.
	 */
	private int iUpdateablePhotosCount, iUpdatedPhotos;

	private static final int MAX_CONTACT_IMAGE_SIZE = 256;
	private static final String CONTACT_PHOTOS_PROVIDER = "com.android.providers.contacts";
	/**
	 * Cache for getMaxPhotosResolution: -1 means not read yet, and any value stored after the
	 * first read, including 0, is returned from then on.
	 */
	static int iMaxPhotosResolution = -1;
	public static final int MAX_GOOGLE_CONTACTS_PHOTO_SIZE = 256;
	
	/**
	 * Non-static, so it works on the outer iContext and shares the outer root shell across all
	 * contacts of the run.
	 */
	public class PhotoContactUpdaterInterface
	{
		/**
		 * Results of assignContactPhoto; it can also return the contact id itself when that id is
		 * below MIN_TABLE_ID.
		 */
		private static final long INDETERMINATED_ERROR = -2, RAW_CONTACT_NOT_FOUND = -1, NO_ERROR = 0;
		private static final String CONTACT_PHOTOS_FOLDER = "/data/data/" + CONTACT_PHOTOS_PROVIDER + "/files/photos";
		/**
		 * Paired by index: for file id 42, getPhotoPathname tries ".../photos/42" first and then
		 * ".../photos/thumbnail_photo_42.png".
		 */
		private String[] PHOTOS_PREFIXES = { "", "thumbnail_photo_" }, PHOTOS_SUFFIXES = { "", ".png" };
		private static final String GOOGLE_ACCOUNT_TYPE = "com.google", EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";

		/**
		 * Taken from the static cache when the instance is built, so the provider is queried only
		 * the first time.
		 */
		private int iMaxPhotoContactsImageSize = PhotoContactsUpdater.getMaxPhotosResolution(iContext);
		
		@SuppressLint("NewApi") PhotoContactUpdaterInterface()
		{
		}
		
		/**
		 * Collects every raw contact _ID whose CONTACT_ID matches, in cursor order. A failing
		 * query is logged and whatever was gathered is returned, possibly an empty list, which
		 * assignContactPhoto reports as RAW_CONTACT_NOT_FOUND.
		 */
		private List<Long> getContactRawIdentifiersByContact(long contact_id)
		{
			List<Long> contact_raw_ids = new ArrayList<Long>();
			Main.log(this, "Finding raw id's for contact identified by " + contact_id);
			try
			{
				Cursor cursor = iContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, String.format("%s=?", RawContacts.CONTACT_ID), new String[] { String.valueOf(contact_id) }, null);
				if (cursor != null)
				{
					try
					{
						if (cursor.moveToFirst())
						{
							while (cursor.isAfterLast() == false)
							{
								contact_raw_ids.add(cursor.getLong(0));
								cursor.moveToNext();
							}
						}
					} catch (Exception e) { Main.log(this, e); }
					cursor.close();
				}
			} catch (Exception e) { Main.log(this, e); }
			Main.log(this, String.format("Raw id's for contact identified by %d are %s", contact_id, contact_raw_ids.toString()));
			return contact_raw_ids;
		}
		
		/**
		 * Returns the first candidate path for which the shell's getFileType is not -1, trying the
		 * patterns in array order, or null when neither exists.
		 */
		private String getPhotoPathname(ShellCommandsExecutor shell_commands_executor, long photo_file_id)
		{
			for (int index = 0; index < PHOTOS_PREFIXES.length; index++)
			{
				String filename = String.format("%s/%s%d%s", CONTACT_PHOTOS_FOLDER, PHOTOS_PREFIXES[index], photo_file_id, PHOTOS_SUFFIXES[index]);
				if (shell_commands_executor.getFileType(filename) != -1)
				{
					Main.log(this, String.format("Photo files format is like: %sNNNNN%s", PHOTOS_PREFIXES[index], PHOTOS_SUFFIXES[index]));
					return filename;
				}
			}
			Main.log(this, "Photo files format isn't recognized");
			return null;
		}
		
		/**
		 * Returns true without touching any file when the platform embeds HD photos, when the
		 * preference is off, or when the source size is unknown or not above the provider's
		 * maximum. Only an oversize source needs the root shell. It then returns true only if at
		 * least one photo row exists and the copy onto every row's file succeeded.
		 */
		private boolean updateContactPhotoRoot(long raw_contact_id, String source_pathname)
		{
			boolean correct = true;
			Main.log(this, "Trying to apply HD photo to contact identified by " + raw_contact_id);
	    	if (isRealHighResolutionEmbeeded() == true)
	    		Main.log(this, "HD photos are applied by default. No root needed...");
	    	else if (PreferenceKeys.getPreferences(iContext).getBoolean("real_high_resolution", PreferenceKeys.REAL_HIGH_RESOLUTION_DEFAULT) == true)
			{
	        	Size size = BitmapUtilities.getBitmapSize(iContext, source_pathname);
	        	if ((size != null) && (size.isGreater(iMaxPhotoContactsImageSize, iMaxPhotoContactsImageSize) == true))
				{
					// Presumed failed from here; only finding a photo row sets it back to true, so
					// a shell that fails to connect leaves it false.
					correct = false;
					int max_resolution = PreferenceKeys.getPreferences(iContext).getInt("real_high_resolution_max", PreferenceKeys.REAL_HIGH_RESOLUTION_MAX_DEFAULT);
					boolean delete_bitmap_file = false;
					// When the setting is DISABLED_VALUE, no downscale is done and the source
					// file is copied as is.
					if ((max_resolution != SeekBarPreference.DISABLED_VALUE) && (size.isGreater(max_resolution, max_resolution) == true))
					{
						// From here source_pathname names a temporary PNG scaled to
						// max_resolution, so both the copy and the later delete act on that file
						// and not on the user's source.
						source_pathname = BitmapUtilities.createTemporalScaledBitmap(iContext, source_pathname, max_resolution, max_resolution, Bitmap.CompressFormat.PNG);
						delete_bitmap_file = true;
					}
					try
					{
						if (iRootCommandsExecutor == null) iRootCommandsExecutor = new ShellCommandsExecutor(iContext, true);
						if (iRootCommandsExecutor.isConnected() == true)
						{
							try
							{
								// Photo data rows of this raw contact; each row's PHOTO_FILE_ID is
								// mapped to a stored file by getPhotoPathname.
								Cursor cursor = iContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.PHOTO_FILE_ID }, String.format("%s=? AND %s=?", Data.RAW_CONTACT_ID, Data.MIMETYPE), new String[] { String.valueOf(raw_contact_id), Photo.CONTENT_ITEM_TYPE }, null);
								if (cursor != null)
								{
									try
									{
										if (cursor.moveToFirst() == true)
										{
											correct = true;
											// Overwrites the provider's stored photo files directly through the root shell
											while (cursor.isAfterLast() == false)
											{
												// Each photo row's PHOTO_FILE_ID is turned into the
												// provider's file name, which is then overwritten
												// in place, keeping its owner and mode.
												String destination_pathname = getPhotoPathname(iRootCommandsExecutor, cursor.getLong(0));
												boolean result = false;
												if (destination_pathname != null)
												{
													Main.log(this, String.format("Trying to copy photo from '%s' to '%s'", source_pathname, destination_pathname));
													result = iRootCommandsExecutor.copyFile(source_pathname, destination_pathname, null, null, null);
													Main.log(this, String.format("Copy photo from '%s' to '%s' returns ", source_pathname, destination_pathname) + result);
												}
												// A row with no resolvable file, or with a failed
												// copy, marks the contact failed, but the loop still
												// copies onto the remaining rows.
												if (result == false) correct = false;
												cursor.moveToNext();
											}
										}
										else throw new Exception("No photo exists for contact " + raw_contact_id);
									} catch (Exception e) { Main.log(this, e); }
									cursor.close();
								}
								else throw new Exception("No photo exists for contact " + raw_contact_id);
							} catch (Exception e) { Main.log(this, e); }
						}
					} catch (Exception e) { Main.log(this, e); }
					// Deletes only the scaled temporary file; the caller's source file is left in
					// place.
					if (delete_bitmap_file == true) FileUtilities.deleteTempFile(source_pathname);
				}
	        	Main.log(this, String.format("Apply of HD photo to contact identified by %d returns ", raw_contact_id) + correct);
			}
	    	else Main.log(this, "HD photos aren't enabled");
	    	return correct;
		}

		/**
		 * One update batch that writes the values onto the photo rows under the given raw-contact
		 * data URI. true means only that applyBatch did not throw, even if it matched no rows.
		 */
		@SuppressLint("NewApi") private boolean updateContactPhotoIceCreamSandwitch(Uri raw_contact_data_uri, ContentValues values)
		{
			boolean result = false;
			Main.log(this, "Trying to update contact photo");
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			Builder builder = ContentProviderOperation.newUpdate(raw_contact_data_uri);
			builder.withSelection(String.format("%s=?", Data.MIMETYPE), new String[] { Photo.CONTENT_ITEM_TYPE });
			builder.withValues(values);
			operations.add(builder.build());
			try
			{
				iContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				result = true;
			} catch (Exception e) { Main.log(this, e); }
			Main.log(this, "Update contact photo returns " + result);
			return result;
		}

		/**
		 * The batch first asserts that no photo row exists whose account type is one of the two
		 * named types or null, then inserts the PNG bytes as the super-primary photo. When such a
		 * row exists, the assertion throws OperationApplicationException and the same values are
		 * written by updateContactPhotoIceCreamSandwitch instead. A photo row under any other
		 * account type does not stop the insert.
		 */
		@SuppressLint("NewApi") private boolean insertContactPhotoIceCreamSandwitch(long raw_contact_id, String pathname)
		{
			Main.log(this, "Inserting contact photo in contact identified by " + raw_contact_id);
			boolean result = false, hide_operation_result = false;
			try
			{
				// The decode is bounded by the provider's maximum photo size, so the stored blob
				// is at most that size.
				Bitmap bitmap = BitmapUtilities.getBitmap(iContext, pathname, iMaxPhotoContactsImageSize, iMaxPhotoContactsImageSize);
				if (bitmap != null)
				{
					try
					{
						ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, output_stream);
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						Uri raw_contact_data_uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw_contact_id), Contacts.Data.CONTENT_DIRECTORY);
						Builder builder = ContentProviderOperation.newAssertQuery(raw_contact_data_uri);
						builder.withSelection(String.format("%s=? AND (%s IN (?, ?) OR %s IS NULL)", Data.MIMETYPE, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_TYPE), new String[] { Photo.CONTENT_ITEM_TYPE, GOOGLE_ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE });
						builder.withExpectedCount(0);
						operations.add(builder.build());
						builder = ContentProviderOperation.newInsert(raw_contact_data_uri);
						ContentValues values = new ContentValues();
						values.put(Photo.PHOTO, output_stream.toByteArray());
						values.put(Data.IS_SUPER_PRIMARY, 1);
						values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
						builder.withValues(values);
						operations.add(builder.build());
						try
						{
							iContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
							result = true;
						}
						catch (OperationApplicationException e)
						{
							Main.log(this, String.format("Insert photo contact identified by %d returns error", raw_contact_id), e);
							result = updateContactPhotoIceCreamSandwitch(raw_contact_data_uri, values);
							// Suppresses the insert's closing log line, since the update step has
							// already logged its own result.
							hide_operation_result = true;
						} catch (Exception e) { Main.log(this, e); }
						output_stream.flush();
						output_stream.close();
					} catch (Exception e) { Main.log(this, e); }
					// The bitmap is released after the batch and any fallback have finished with
					// it, whether they succeeded or not.
					BitmapUtilities.finalizeBitmap(bitmap);
				}
			} catch (Exception e) { Main.log(this, e); }
			if (hide_operation_result == false) Main.log(this, String.format("Insert photo in contact identified by %d returns ", raw_contact_id) + result);
			return result;
		}
		
		/**
		 * Each attempt asserts exactly attempt photo rows for the raw contact, deletes all of them
		 * and inserts a new JPEG as super primary, all in one batch. A raw contact with zero or
		 * more than two photo rows fails both attempts, and the method returns false.
		 */
		private boolean updateContactPhotoGingerbread(long raw_contact_id, Bitmap bitmap)
		{
			boolean result = false;
			// Retries assuming first one and then two existing photo rows
			for (int attempt = 1; attempt <= 2; attempt++)
			{
				Main.log(this, "Trying to update contact photo. Expected photos count is " + attempt);
		        try
		        {
					ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
					// The bitmap is compressed again on every attempt, so the caller must keep it
					// valid until this method returns.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output_stream);
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					Builder builder = ContentProviderOperation.newAssertQuery(Data.CONTENT_URI);
					builder.withSelection(String.format("%s=? AND %s=?", Data.RAW_CONTACT_ID, Data.MIMETYPE), new String[] { String.valueOf(raw_contact_id), Photo.CONTENT_ITEM_TYPE });		            
					builder.withExpectedCount(attempt);
					operations.add(builder.build());
					builder = ContentProviderOperation.newDelete(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
					builder.withSelection(String.format("%s=? AND %s=?", Data.RAW_CONTACT_ID, Data.MIMETYPE), new String[] { String.valueOf(raw_contact_id), Photo.CONTENT_ITEM_TYPE });	
					operations.add(builder.build());    	
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
					builder.withValue(Photo.RAW_CONTACT_ID, raw_contact_id);
					builder.withValue(Photo.IS_SUPER_PRIMARY, 1);
					builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
					builder.withValue(Photo.PHOTO, output_stream.toByteArray());
					operations.add(builder.build());
		            try { iContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations); result = true; }
		            catch (Exception e) { Main.log(this, e); }
					output_stream.flush();
					output_stream.close();
		        } catch (Exception e) { Main.log(this, e); }
				Main.log(this, "Update contact photo returns " + result);
				if (result == true) break;
			}
			return result;
		}
		
		/**
		 * Same assert-then-insert scheme as the Honeycomb-and-later path, but it works on
		 * Data.CONTENT_URI filtered by raw contact id and stores JPEG. Its fallback reuses the
		 * already decoded bitmap, which is why the bitmap is released only after the catch blocks.
		 */
		private boolean insertContactPhotoGingerbread(long raw_contact_id, String pathname)
		{
	        Main.log(this, "Inserting contact photo in contact identified by " + raw_contact_id);
	        boolean result = false, hide_operation_result = false;
	        try
	        {
	        	Bitmap bitmap = BitmapUtilities.getBitmap(iContext, pathname, iMaxPhotoContactsImageSize, iMaxPhotoContactsImageSize);
	        	if (bitmap != null)
	        	{
	                try
	                {
						ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output_stream);
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						ContentProviderOperation.Builder builder = ContentProviderOperation.newAssertQuery(Data.CONTENT_URI);
						builder.withSelection(String.format("%s=? AND %s=? AND (%s IN (?, ?) OR %s IS NULL)", Data.RAW_CONTACT_ID, Data.MIMETYPE, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_TYPE), new String[] { String.valueOf(raw_contact_id), Photo.CONTENT_ITEM_TYPE, GOOGLE_ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE });
						builder.withExpectedCount(0);
						operations.add(builder.build());
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
						builder.withValue(Photo.RAW_CONTACT_ID, raw_contact_id);
						builder.withValue(Photo.IS_SUPER_PRIMARY, 1);
						builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
						builder.withValue(Photo.PHOTO, output_stream.toByteArray());
						operations.add(builder.build());
						try
						{
							iContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
							result = true;
						}
						catch (OperationApplicationException e)
						{
							Main.log(this, String.format("Insert photo contact identified by %d returns error", raw_contact_id), e);
				    		result = updateContactPhotoGingerbread(raw_contact_id, bitmap);
				    		hide_operation_result = true;
						} catch (Exception e) { Main.log(this, e); }
						output_stream.flush();
						output_stream.close();
	                } catch (Exception e) { Main.log(this, e); }
					BitmapUtilities.finalizeBitmap(bitmap);
	        	}
	        } catch (Exception e) { Main.log(this, e); }
			if (hide_operation_result == false) Main.log(this, String.format("Insert photo in contact identified by %d returns ", raw_contact_id) + result);
			return result;
		}
		
		/**
		 * Picks the batch variant by SDK level: Honeycomb and later use the raw-contact data URI
		 * with PNG, and earlier levels use Data.CONTENT_URI with JPEG.
		 */
		private boolean insertContactPhotoStandard(long raw_contact_id, String pathname)
		{
	        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? insertContactPhotoIceCreamSandwitch(raw_contact_id, pathname) : insertContactPhotoGingerbread(raw_contact_id, pathname);
		}

    	/**
    	 * Synchronized on this inner instance, so calls through one instance run one at a time.
    	 */
    	public synchronized long assignContactPhoto(long contact_id, String pathname)
    	{
    		long result = contact_id;
	    	if (contact_id >= MIN_TABLE_ID)
			{
		    	List<Long> raw_contact_ids = getContactRawIdentifiersByContact(contact_id);
				if (raw_contact_ids.isEmpty() == false)
				{
					int errors = 0;
					for (long raw_contact_id : raw_contact_ids)
					{
					    // Because || short-circuits, the root HD step runs only after a successful
					    // insert. Example: raw ids 7 and 9, where the insert for 9 fails: errors
					    // becomes 1 and the result is INDETERMINATED_ERROR.
					    if ((insertContactPhotoStandard(raw_contact_id, pathname) == false) || (updateContactPhotoRoot(raw_contact_id, pathname) == false)) errors++;
					}
					result = (errors == 0) ? NO_ERROR : INDETERMINATED_ERROR;
				}
		    	else result = RAW_CONTACT_NOT_FOUND;
			}
	    	return result;
	    	
    	}
	}
	
	/**
	 * Only stores its arguments; nothing runs until start() invokes run() on the new thread.
	 */
	PhotoContactsUpdater(Context context, Handler handler, List<PhotoContactInterface> contacts)
	{
		iContext = context;
		iHandler = handler;
		iContacts = contacts;
		iRootCommandsExecutor = null;
	}
	
	/**
	 * The message is dropped silently when no Handler was given, so the thread also works without
	 * a listener.
	 */
	private void sendProgressMessage(int current, int max)
	{
		Message message = new Message();
		message.what = PHOTO_CONTACTS_UPDATER_PROGRESS;
		message.arg1 = current;
		message.arg2 = max;
		if (iHandler != null) iHandler.sendMessage(message);
	}
	
	private void sendPhotosApplied(int fails, int max)
	{
		Message message = new Message();
		message.what = PHOTO_CONTACTS_APPLIED;
		message.arg1 = fails;
		message.arg2 = max;
		if (iHandler != null) iHandler.sendMessage(message);
	}
	
	/**
	 * Counts the node itself if valid, plus recursively each selected child. An unselected child
	 * hides its whole subtree, and the node passed in is counted whether or not it is selected.
	 * Example: a valid root with one selected valid child and one unselected valid child gives 2.
	 */
	private int countUpdateablePhotos(PhotoContactInterface contact_data)
	{
		int contacts = 0;
		if (contact_data.isValid() == true) contacts++;
		for (PhotoContactInterface child_contact_data : contact_data.getChilds())
		{
			if (child_contact_data.isSelected() == true)
			{
				contacts += countUpdateablePhotos(child_contact_data);
			}
		}
		return contacts;
	}

    /**
     * Must follow exactly the same selection rule as countUpdateablePhotos so that the indexes
     * sent in progress messages run from 1 up to the counted total.
     */
    @SuppressLint("SdCardPath") private int applyPhotos(PhotoContactUpdaterInterface photo_contacts_updater_interface, PhotoContactInterface contact_data)
    {
    	int errors = 0;
    	if ((contact_data.isValid() == true))
		{
			// Progress is sent before the photo is applied, so the first message reads 1 of N.
			sendProgressMessage(iUpdatedPhotos, iUpdateablePhotosCount);
    		Main.log(this, String.format("Trying to apply photo %d of %d", iUpdatedPhotos, iUpdateablePhotosCount));
    		long result = photo_contacts_updater_interface.assignContactPhoto(contact_data.getId(), contact_data.getPhotoPathname());
    		// One failed contact counts once, however many of its raw contacts failed.
    		if (result != PhotoContactUpdaterInterface.NO_ERROR) errors++;
        	Main.writeLog(iLogFileDescriptor, String.format("Apply of photo in '%s' to '%s' returns %d", contact_data.getPhotoPathname(), contact_data.getDisplayName(), result));
    		Main.log(this, String.format("Apply of photo %d of %d returns %d", iUpdatedPhotos, iUpdateablePhotosCount, result));
    		iUpdatedPhotos++;
		}
    	for (PhotoContactInterface child_contact_data : contact_data.getChilds())
    	{
			if (child_contact_data.isSelected() == true)
			{
		    	errors += applyPhotos(photo_contacts_updater_interface, child_contact_data);
			}
    	}
    	return errors;
    }
	
    /**
     * The counting pass must finish before the applying pass because every progress message
     * carries the total. The log file is written into the folder named by the source_folder
     * preference.
     */
    @SuppressLint("SdCardPath") private int applyPhotos()
	{
    	int errors = 0;
    	iLogFileDescriptor = Main.openLogFile(iContext, String.format("%s/%s", PreferenceKeys.getPreferences(iContext).getString("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT), iContext.getResources().getString(R.string.log_file)), false);
        iUpdateablePhotosCount = 0;
        // Starts at 1 because each progress message is sent before the increment.
        iUpdatedPhotos = 1;
        for (PhotoContactInterface contact_data : iContacts) iUpdateablePhotosCount += countUpdateablePhotos(contact_data);
		Main.log(this, String.format("Starting update of %d photos", iUpdateablePhotosCount));
		PhotoContactUpdaterInterface photo_contacts_updater_interface = new PhotoContactUpdaterInterface();
		for (PhotoContactInterface contact_data : iContacts) errors += applyPhotos(photo_contacts_updater_interface, contact_data);
    	Main.closeLogFile(iLogFileDescriptor);
		Main.log(this, String.format("Apply of %d photos ended", iUpdateablePhotosCount));
    	// Non-null only if some oversize source reached the HD step. The restart is optional, but
    	// the shell session is closed either way.
    	if (iRootCommandsExecutor != null)
    	{
    		if (PreferenceKeys.getPreferences(iContext).getBoolean("auto_restart_contacts_provider", PreferenceKeys.AUTO_RESTART_CONTACTS_PROVIDER_DEFAULT) == true)
    		{
    			iRootCommandsExecutor.restartPackage(CONTACT_PHOTOS_PROVIDER);
    		}
    		iRootCommandsExecutor.closeSession();
    	}
    	return errors;
	}
	
	@Override
	public void run()
	{
		// arg1 counts failed photos across the whole tree, and arg2 the photos attempted.
		sendPhotosApplied(applyPhotos(), iUpdateablePhotosCount);
	}
	
    /**
     * On Ice Cream Sandwich and later it reads DISPLAY_MAX_DIM from the provider. Earlier levels
     * get MAX_GOOGLE_CONTACTS_PHOTO_SIZE only when the query projecting PHOTO_FILE_ID succeeds. An
     * exception, an empty cursor or a null cursor leaves 0.
     */
    public static int getMaxPhotosResolution(Context context)
    {
    	if (iMaxPhotosResolution == -1)
		{
    		int value = 0;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		{
				try
				{
					@SuppressLint("InlinedApi") Cursor cursor = context.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[]{ ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
					if (cursor != null)
					{
						try { if (cursor.moveToFirst() == true) value = cursor.getInt(0); }
						catch (Exception e) { Main.log(PhotoContactsUpdater.class, e); }
						cursor.close();
					}
				} catch (Exception e) { Main.log(PhotoContactsUpdater.class, e); }
    		}
    		else
			{
				// Older providers: a photo file id column means photos are stored at the Google size
				try
				{
					Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{ ContactsContract.Contacts.Photo.PHOTO_FILE_ID }, null, null, null);
					if (cursor != null)
					{
						try { if (cursor.getColumnName(0) != null) value = MAX_GOOGLE_CONTACTS_PHOTO_SIZE; }
						catch (Exception e) { Main.log(PhotoContactsUpdater.class, e); }
						cursor.close();
					}
				} catch (Exception e) { Main.log(PhotoContactsUpdater.class, e); }
			}
			// Cached even when 0, so a failed read is not retried while this static field keeps
			// its value.
			iMaxPhotosResolution = value;
		}
    	Main.log(PhotoContactsUpdater.class, "Max Android contact photos resolution is set to: " + iMaxPhotosResolution);
    	return iMaxPhotosResolution;
    }

    /**
     * Returns at once; results arrive later as Handler messages, delivered on the thread that
     * Handler is bound to.
     */
    public static void applyPhotos(Context context, Handler handler, List<PhotoContactInterface> contacts)
    {
    	new PhotoContactsUpdater(context, handler, contacts).start();
    }
    
    /**
     * Wraps one contact in a list so it takes the same threaded path, with the same counting and
     * selection rules.
     */
    public static void applyPhoto(Context context, Handler handler, PhotoContactInterface contact_data)
    {
    	List<PhotoContactInterface> contacts = new ArrayList<PhotoContactInterface>();
    	contacts.add(contact_data);
    	applyPhotos(context, handler, contacts);
    }
    
    /**
     * On Jelly Bean and later this returns true, and updateContactPhotoRoot then skips the root
     * copy entirely.
     */
    public static boolean isRealHighResolutionEmbeeded()
    {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }
}
