/*
 * addContact and getPhoto work on the tables directly for tests and Phone, while the app reaches
 * the same rows by URI through query, insert, update and openAssetFile.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), backed by an
 * in-memory SQLite database. It serves only the URIs the app uses; the selections the app gives
 * reach SQL as they are. A super-primary photo row becomes its contact's photo_id, as on a phone.
 */
public class ContactsProvider extends ContentProvider {
	private static final String PHOTO_MIMETYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	private static final int CONTACTS = 1, CONTACT_PHOTO = 2, CONTACT_DISPLAY_PHOTO = 3, RAW_CONTACTS = 4, RAW_CONTACT_DATA = 5, PHOTO_DIMENSIONS = 6;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		URIS.addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/data", RAW_CONTACT_DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "photo_dimensions", PHOTO_DIMENSIONS);
	}

	/**
	 * The phone's largest contact photo side, reported as display_max_dim.
	 */
	public static int iDisplayMaxDim = 720;

	private SQLiteDatabase iDatabase;

	@Override
	public boolean onCreate() {
		// The database lives in memory only, and no write ever calls notifyChange, which the
		// phone's provider does so that observers see edits.
		iDatabase = SQLiteDatabase.create(null);
		iDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_id INTEGER)");
		iDatabase.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT)");
		iDatabase.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_super_primary INTEGER, data15 BLOB)");
		iDatabase.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id, account_type FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
		return true;
	}

	/**
	 * A contact with one raw contact and, given a photo, its super-primary photo row.
	 */
	public long addContact(String name, boolean has_phone_number, byte[] photo) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", has_phone_number ? 1 : 0);
		long contact_id = iDatabase.insert("contacts", null, contact);
		ContentValues raw_contact = new ContentValues();
		raw_contact.put("contact_id", contact_id);
		long raw_contact_id = iDatabase.insert("raw_contacts", null, raw_contact);
		if (photo != null) {
			ContentValues data = new ContentValues();
			data.put("mimetype", PHOTO_MIMETYPE);
			data.put("is_super_primary", 1);
			data.put("data15", photo);
			insert(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw_contact_id), "data"), data);
		}
		return contact_id;
	}

	/**
	 * The bytes of the contact's photo, or null when it has none.
	 */
	public byte[] getPhoto(long contact_id) {
		byte[] photo = null;
		Cursor cursor = iDatabase.rawQuery("SELECT data15 FROM data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?)", new String[] { String.valueOf(contact_id) });
		if (cursor.moveToFirst()) photo = cursor.getBlob(0);
		cursor.close();
		return photo;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String sort_order) {
		switch (URIS.match(uri)) {
			case CONTACTS: return iDatabase.query("contacts", projection, selection, selection_args, null, null, sort_order);
			case CONTACT_PHOTO: return iDatabase.query("data", projection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)", new String[] { uri.getPathSegments().get(1) }, null, null, null);
			case RAW_CONTACTS: return iDatabase.query("raw_contacts", projection, selection, selection_args, null, null, sort_order);
			case RAW_CONTACT_DATA: return iDatabase.query("data_view", projection, within(selection), within(uri, selection_args), null, null, sort_order);
			case PHOTO_DIMENSIONS:
				MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM });
				cursor.addRow(new Object[] { iDisplayMaxDim });
				return cursor;
		}
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URIS.match(uri) != RAW_CONTACT_DATA) throw new IllegalArgumentException("Not served by the stand-in: " + uri);
		values.put("raw_contact_id", uri.getPathSegments().get(1));
		// data15 is stored exactly as given, where the phone's provider rescales a new photo into
		// its own thumbnail and display photo.
		long data_id = iDatabase.insert("data", null, values);
		setSuperPrimary(uri, values);
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, data_id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selection_args) {
		if (URIS.match(uri) != RAW_CONTACT_DATA) throw new IllegalArgumentException("Not served by the stand-in: " + uri);
		int count = iDatabase.update("data", values, within(selection), within(uri, selection_args));
		setSuperPrimary(uri, values);
		return count;
	}

	/**
	 * A super-primary photo row of the raw contact becomes the photo of its contact.
	 */
	private void setSuperPrimary(Uri uri, ContentValues values) {
		Integer super_primary = values.getAsInteger("is_super_primary");
		if ((super_primary != null) && (super_primary == 1) && PHOTO_MIMETYPE.equals(values.getAsString("mimetype")))
			iDatabase.execSQL("UPDATE contacts SET photo_id = (SELECT MAX(_id) FROM data WHERE raw_contact_id = ? AND mimetype = ?) WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] { uri.getPathSegments().get(1), PHOTO_MIMETYPE, uri.getPathSegments().get(1) });
	}

	private static String within(String selection) {
		return "raw_contact_id = ?" + ((selection != null) ? " AND (" + selection + ")" : "");
	}

	private static String[] within(Uri uri, String[] selection_args) {
		int count = (selection_args != null) ? selection_args.length : 0;
		String[] args = new String[count + 1];
		args[0] = uri.getPathSegments().get(1);
		if (count > 0) System.arraycopy(selection_args, 0, args, 1, count);
		return args;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		byte[] photo = (URIS.match(uri) == CONTACT_DISPLAY_PHOTO) ? getPhoto(Long.parseLong(uri.getPathSegments().get(1))) : null;
		if (photo == null) throw new FileNotFoundException("No photo at " + uri);
		try {
			File file = File.createTempFile("display_photo", null);
			file.deleteOnExit();
			FileOutputStream output = new FileOutputStream(file);
			output.write(photo);
			output.close();
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, photo.length);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selection_args) {
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}
}
