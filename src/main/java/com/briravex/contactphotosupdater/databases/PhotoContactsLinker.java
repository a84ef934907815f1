/*
 * Keeps links between photo files and contact ids, mirrored in a SQLite table and in an in-memory
 * list held by one shared instance. getInstance builds that instance on the application context
 * and loads every stored row into the list. Each PhotoContactLinked writes its own changes by
 * opening a short-lived database wrapper, inserting or updating one row and closing it again. The
 * outer methods search and prune the list, and they remove rows through the elements. A null
 * pathname and a contact id of -1 act as wildcards when matching.
 */
package com.briravex.contactphotosupdater.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briravex.contactphotosupdater.Main;

import java.util.ArrayList;
import java.util.List;

public class PhotoContactsLinker {

	public static final String DATABASE_NAME            = "linkedContacts";
	/**
	 * A contact id of -1 matches any contact in coincides.
	 */
	public static final long   UNDEFINED_CONTACT_ID     = -1;
	/**
	 * A null pathname matches any pathname; coincides compares it with ==, so only null itself
	 * acts as the wildcard.
	 */
	public static final String UNDEFINED_PHOTO_PATHNAME = null;
	
	private Context                   iContext;
	private List<PhotoContactLinked>  iPhotoContactsLinked;
	/**
	 * Set by the constructor and cleared by finalize; getInstance builds a new instance only while
	 * this is null.
	 */
	private static PhotoContactsLinker iInstance = null;
	
	/**
	 * Wrapper over one table. Each method returns a failure value instead of throwing, and insert,
	 * update, delete and getRows do nothing unless open() has succeeded.
	 */
	private class PhotoContactsLinkerDatabase {
		private static final int    DATABASE_VERSION        = 1;
		private static final String CONTACTS_LIST_TABLE_NAME = "contactsList";
		private static final String ROW_ID                  = "_id";
		private static final String PHOTO_PATHNAME          = "pathname";
		private static final String CONTACT_ID              = "contact";
		
		public  static final int     ROWID_ERROR              = -1;
		/**
		 * Column positions within CONTACTS_LIST_PROJECTION; PhotoContactLinked reads cursor
		 * columns by these indexes, so they must follow the projection's order.
		 */
		private static final int     ROW_ID_ORDER             = 0;
		private static final int     PHOTO_PATHNAME_ORDER     = 1;
		private static final int     CONTACT_ID_ORDER         = 2;
		
		private final String[] CONTACTS_LIST_PROJECTION = new String[] { ROW_ID, PHOTO_PATHNAME, CONTACT_ID };
		
		private DatabaseHelper  iDatabaseHelper;
		private SQLiteDatabase  iSQLiteDatabase;
						
		private class DatabaseHelper extends SQLiteOpenHelper {
	        /**
	         * Uses the outer linker's context, so this wrapper can only be built from inside a
	         * PhotoContactsLinker instance.
	         */
	        DatabaseHelper() { super(iContext, DATABASE_NAME, null, DATABASE_VERSION); }
	        public void onCreate(SQLiteDatabase db) {
	        	Main.log(this, "Creating database");
	            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s INTEGER)", CONTACTS_LIST_TABLE_NAME, ROW_ID, PHOTO_PATHNAME, CONTACT_ID));
	            Main.log(this, "Database created");
	        }
	        /**
	         * Any version change drops the table and recreates it empty, so every stored link is
	         * lost.
	         */
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        	Main.log(this, "Deleting database");
	            db.execSQL(String.format("DROP TABLE IF EXISTS %s", CONTACTS_LIST_TABLE_NAME));
	            Main.log(this, "Database deleted");
	            onCreate(db);
	        }
	    }    
		
	    public PhotoContactsLinkerDatabase() {
	    	iDatabaseHelper = new DatabaseHelper();
	    	iSQLiteDatabase = null;
	    	Main.log(this, "Class created");
	    }
	    
	    public synchronized void open() {
	    	Main.log(this, "Opening database");
	    	// A second open keeps the first connection. A failure leaves iSQLiteDatabase null,
	    	// which the later calls treat as not opened.
	    	if (iSQLiteDatabase == null) {
	    		try {
	    			iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
	    			Main.log(this, "Database opened");
	    		} catch (Exception e) { Main.log(this, e); }
	    	} else Main.log(this, "Database is already opened");
	    }
	    
	    public synchronized void close() {
	    	Main.log(this, "Closing database");
	    	if (iSQLiteDatabase != null) {
	    		try {
	    			// Closing the helper closes the database it handed out, and resetting the
	    			// field lets open() reopen it.
	    			iDatabaseHelper.close();
	    			iSQLiteDatabase = null;
	    			Main.log(this, "Database closed");
	    		} catch (Exception e) { Main.log(this, e); }
	    	} else Main.log(this, "Database is not opened");
	    }
	    
	    public long insert(String photo_pathname, long contact) {
	    	long result = ROWID_ERROR;
	    	Main.log(this, String.format("Trying to make insert at %s table (pathname='%s', contact=%d)", CONTACTS_LIST_TABLE_NAME, photo_pathname, contact));
	    	if (iSQLiteDatabase != null) {
	        	try {
	        		ContentValues initialValues = new ContentValues();
	        		initialValues.put(PHOTO_PATHNAME, photo_pathname);
	        		initialValues.put(CONTACT_ID, contact);
	        		// SQLiteDatabase.insert returns the new row id, or -1 on failure, which equals
	        		// ROWID_ERROR.
	        		result = iSQLiteDatabase.insert(CONTACTS_LIST_TABLE_NAME, null, initialValues);
	        	} catch (Exception e) { Main.log(this, e); }
	    	}
	    	Main.log(this, "Inserted data identifier is: " + result);
	    	return result;
	    }
	    
	    public boolean update(long rowid, String photo_pathname, long contact) {
	    	boolean result = false;
	    	Main.log(this, String.format("Trying to make update at %s table (pathname='%s', contact=%d)", CONTACTS_LIST_TABLE_NAME, photo_pathname, contact));
	    	if (iSQLiteDatabase != null) {
	        	try {
	        		ContentValues args = new ContentValues();
	        		args.put(PHOTO_PATHNAME, photo_pathname);
	        		args.put(CONTACT_ID, contact);
	        		// True only if a row with that id existed and was changed.
	        		result = (iSQLiteDatabase.update(CONTACTS_LIST_TABLE_NAME, args, String.format("%s=?", ROW_ID), new String[] { String.valueOf(rowid) }) > 0);
	        	} catch (Exception e) { Main.log(this, e); }
	    	}
	    	Main.log(this, "Update result is: " + result);
	    	return result;
	    }
	    
	    public boolean update(String oldPathname, String newPathname) {
	    	boolean result = false;
	    	Main.log(this, String.format("Trying to make update at %s table (old pathname='%s', new pathname=%s)", CONTACTS_LIST_TABLE_NAME, oldPathname, newPathname));
	    	if (iSQLiteDatabase != null) {
	        	try {
	        		ContentValues args = new ContentValues();
	        		args.put(PHOTO_PATHNAME, newPathname);
	        		// Renames every row that has the old pathname in one statement; true if at
	        		// least one row matched.
	        		result = (iSQLiteDatabase.update(CONTACTS_LIST_TABLE_NAME, args, String.format("%s=?", PHOTO_PATHNAME), new String[] { oldPathname }) > 0);
	        	} catch (Exception e) { Main.log(this, e); }
	    	}
	    	Main.log(this, "Update result is: " + result);
	    	return result;
	    }
	    
	    public boolean delete(long rowid) {
	    	boolean result = false;
	    	Main.log(this, String.format("Trying to delete row identified by %d in %s table", rowid, CONTACTS_LIST_TABLE_NAME));
	    	if (iSQLiteDatabase != null) {
	    		try {
		    		result = (iSQLiteDatabase.delete(CONTACTS_LIST_TABLE_NAME, String.format("%s=?", ROW_ID), new String[] { String.valueOf(rowid) }) > 0);	        		
	    		} catch (Exception e) { Main.log(this, e); }
	    	}
	    	Main.log(this, "Delete result is: " + result);
	    	return result;
	    }
	    
	    public Cursor getRows(String pathname) {
	    	Cursor cursor = null;
	    	Main.log(this, String.format("Retrieving values in table %s", CONTACTS_LIST_TABLE_NAME));
	    	if (iSQLiteDatabase != null) {
	    		try {
	    			// A null pathname selects all rows; otherwise only rows with exactly that
	    			// pathname come back.
	    			String where = (pathname == null) ? null : String.format("%s=?", PHOTO_PATHNAME);
	    			String[] params = (pathname != null) ? new String[] {pathname} : null;
	    			cursor = iSQLiteDatabase.query(true, CONTACTS_LIST_TABLE_NAME, CONTACTS_LIST_PROJECTION, where, params, null, null, null, null);
	    		} catch (Exception e) { Main.log(this, e); }
	    	}
	    	Main.log(this, (cursor == null || cursor.getCount() == 0) ? "Returning a empty result" : "Returning a non empty result");
	    	return cursor;
	    }
	}
	
	/**
	 * One link row held in memory; iId stays -1 until the row is stored.
	 */
	public class PhotoContactLinked {
		private long    iId;
		private String  iPhotoPathname;
		private long    iContactId;
		
		PhotoContactLinked(Cursor cursor) {
			iId = cursor.getLong(PhotoContactsLinkerDatabase.ROW_ID_ORDER);
			iPhotoPathname = cursor.getString(PhotoContactsLinkerDatabase.PHOTO_PATHNAME_ORDER);
			iContactId = cursor.getLong(PhotoContactsLinkerDatabase.CONTACT_ID_ORDER);
		}
		
		/**
		 * Persists at once: setPersistent inserts a new row and keeps its id, or leaves the id at
		 * -1 if the insert fails.
		 */
		PhotoContactLinked(String photoPathname, long contactId) {
			iId = PhotoContactsLinkerDatabase.ROWID_ERROR; 
			iPhotoPathname = photoPathname;
			iContactId = contactId;
			setPersistent();
		}

		public long getId() {
			return iId;
		}
		
		public String getPhotoPathname() {
			return iPhotoPathname;
		}

		/**
		 * Passing false changes only the in-memory value, for callers that have already updated
		 * the table.
		 */
		private void setPhotoPathname(String photo_pathname, boolean set_persistent) {
			iPhotoPathname = photo_pathname;			
			if (set_persistent) setPersistent();
		}
		
		public void setPhotoPathname(String photo_pathname) {
			setPhotoPathname(photo_pathname, true);
		}

		public long getContactId() {
			return iContactId;
		}
		
		/**
		 * Example: coincides(null, 42) is true for every element of contact 42, and
		 * coincides("a.png", -1) is true for every element whose path is a.png.
		 */
		public boolean coincides(String photo_pathname, long contact_id) {
			return ((contact_id == UNDEFINED_CONTACT_ID) || (iContactId == contact_id)) && ((photo_pathname == UNDEFINED_PHOTO_PATHNAME) || (iPhotoPathname.equals(photo_pathname)));
		}
		
		/**
		 * Inserts when no row id is known yet and otherwise updates the row by id. A failed insert
		 * keeps the id at -1, so the next call tries to insert again.
		 */
		public synchronized boolean setPersistent() {
			boolean result = false;
			try {
				PhotoContactsLinkerDatabase database = new PhotoContactsLinkerDatabase();
				if (database != null) {
					database.open();
					try {
						if (iId == PhotoContactsLinkerDatabase.ROWID_ERROR) {
							iId = database.insert(iPhotoPathname, iContactId);
							result = (iId != PhotoContactsLinkerDatabase.ROWID_ERROR);
						} else result = database.update(iId, iPhotoPathname, iContactId);
					} catch (Exception e) { Main.log(this, e); }
					database.close();
				}
			} catch (Exception e) { Main.log(this, e); }
			return result;
		}
		
		private boolean delete() {
			boolean result = false;
			try {
				PhotoContactsLinkerDatabase database = new PhotoContactsLinkerDatabase();
				if (database != null) {
					database.open();
					try {
						if (iId != PhotoContactsLinkerDatabase.ROWID_ERROR) result = database.delete(iId);
					} catch (Exception e) { Main.log(this, e); }
					database.close();
				}
			} catch (Exception e) { Main.log(this, e); }
			return result;
		}
		
		/**
		 * Deletes the row, which happens only when an id is known, and then drops the element from
		 * the outer list whatever the delete returned.
		 */
		public void remove() {
			delete();
			iPhotoContactsLinked.remove(this);
		}
	}
	
	private PhotoContactsLinker(Context context) {
		iContext = context;
		iPhotoContactsLinked = new ArrayList<PhotoContactLinked>();
		iInstance = this;
		// Loads while the constructor runs, so the list reflects the table as soon as getInstance
		// returns.
		getDatabaseValues();
	}
	
	@Override
	protected void finalize() throws Throwable {
		iInstance = null;
		super.finalize();
	}
	
	public synchronized void getDatabaseValues() {
		// Cleared first so that a reload replaces the list rather than appending duplicates.
		iPhotoContactsLinked.clear();
		PhotoContactsLinkerDatabase database = new PhotoContactsLinkerDatabase();
		try {
			database.open();
			try {
				Cursor cursor = database.getRows(null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst())
							while (!cursor.isAfterLast()) {
								iPhotoContactsLinked.add(new PhotoContactLinked(cursor));
								cursor.moveToNext();
							}
					} catch (Exception e) { Main.log(this, e); }
					cursor.close();
				}
			} catch (Exception e) { Main.log(this, e); }
			database.close();
		} catch (Exception e) { Main.log(this, e); }
	}
	
	public synchronized void updateByPathnames(List<String> pathnames) {
		// Keeps only links whose pathname is in pathnames. The walk runs from the end because
		// element.remove() deletes from this same list, and removing index i leaves the lower
		// indexes still to be visited unchanged.
		for (int i = iPhotoContactsLinked.size() - 1; i >= 0; i--) {
			PhotoContactLinked element = iPhotoContactsLinked.get(i);
			if (!pathnames.contains(element.getPhotoPathname())) element.remove();
		}	
	}
	
	public synchronized void updateByContacts(List<Long> contacts) {
		// Same backward walk as updateByPathnames; every link whose contact id is not in contacts
		// is deleted from both the table and the list.
		for (int i = iPhotoContactsLinked.size() - 1; i >= 0; i--) {
			PhotoContactLinked element = iPhotoContactsLinked.get(i);
			if (!contacts.contains(element.getContactId())) element.remove();
		}	
	}
	
	public synchronized PhotoContactLinked get(String photo_pathname, long contact_id) {
		PhotoContactLinked result = null;        
		// Returns the first match counted from the end of the list, so when wildcards match
		// several elements, the one latest in list order wins.
		for (int i = iPhotoContactsLinked.size() - 1; i >= 0; i--) {
			PhotoContactLinked element = iPhotoContactsLinked.get(i);
			if (element.coincides(photo_pathname, contact_id)) { result = element; break; }
		}
		return result;
	}
	
	public synchronized PhotoContactLinked add(String photo_pathname, long contact_id) {
		// An existing match, wildcards included, is returned instead of creating a duplicate; only
		// a miss creates and stores a new element.
		PhotoContactLinked result = get(photo_pathname, contact_id);
		if (result == null) iPhotoContactsLinked.add(result = new PhotoContactLinked(photo_pathname, contact_id));
		return result;
	}
	
	public synchronized List<PhotoContactLinked> get(String photo_pathname) {
		List<PhotoContactLinked> result = new ArrayList<PhotoContactsLinker.PhotoContactLinked>();        
		for (int i = iPhotoContactsLinked.size() - 1; i >= 0; i--) {
			PhotoContactLinked element = iPhotoContactsLinked.get(i);
			// With a null pathname every element matches, so the result is the whole list in
			// reverse order.
			if (element.coincides(photo_pathname, UNDEFINED_CONTACT_ID)) result.add(element);
		}	
		return result;
	}
	
	public synchronized void remove(String photo_pathname, long contact_id) {
		for (int i = iPhotoContactsLinked.size() - 1; i >= 0; i--) {
			PhotoContactLinked element = iPhotoContactsLinked.get(i);
			// Removes every match, so remove(null, id) drops all links of a contact and
			// remove(path, -1) drops all links of a file.
			if (element.coincides(photo_pathname, contact_id)) element.remove();
		}	
	}

	public synchronized void photoRenamed(String oldPathname, String newPathname) {
		PhotoContactsLinkerDatabase database = new PhotoContactsLinkerDatabase();
		try {
			database.open();
			try {
				// The list is changed only when the table update touched a row, and
				// setPhotoPathname gets false so the row is not written a second time. The loop
				// runs over a fresh list returned by get, not over the stored one.
				if (database.update(oldPathname, newPathname))
					for (PhotoContactLinked element : get(oldPathname))
						element.setPhotoPathname(newPathname, false);
			} catch (Exception e) { Main.log(this, e); }
			database.close();
		} catch (Exception e) { Main.log(this, e); }
	}

	public static synchronized PhotoContactsLinker getInstance(Context context) {
		// Stores the application context, so the shared instance does not hold an activity's
		// context.
		if (iInstance == null) iInstance = new PhotoContactsLinker(context.getApplicationContext());
		return iInstance;
	}
}
