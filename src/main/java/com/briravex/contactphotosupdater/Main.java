/*
 * Static helpers shared across the app. initialize hands the context to PreferenceKeys and
 * CharactersConversionActivity. The log methods write to logcat, prefixing each message with the
 * short class name of the caller. openLogFile, writeLog and closeLogFile manage numbered log
 * files: open returns an id that the other two take, and the id is freed again on close.
 */
package com.briravex.contactphotosupdater;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.briravex.utilities.FileUtilities;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Main extends Application {
	/**
	 * Log file ids are allocated upward from this value.
	 */
	private static final int FIRST_AVAILABLE_FILE_DESCRIPTOR = 0;
	
	/**
	 * Returned when opening fails. writeLog and closeLogFile skip any file work for it.
	 */
	public static final int UNDEFINED_FILE_DESCRIPTOR = -1;

	private static String TAG = "ContactPhotosUpdater";
	
	/**
	 * Maps each open log file id to its writer.
	 */
	private static HashMap<Long, BufferedWriter> iLogFileDescriptors = new HashMap<Long, BufferedWriter>();
	private static boolean iInitialized = false;
	
	public static synchronized void initialize(Context context) {
		if (! iInitialized) {
			PreferenceKeys.initialize(context);
			CharactersConversionActivity.initializeLocalReplacements(context);
		}
	}
	
	/**
	 * "com.briravex.contactphotosupdater.Main" becomes "Main". A name without dots is returned
	 * unchanged.
	 */
	private static String getMinimizedClassName(String class_name) {
		String result;
		int index = class_name.lastIndexOf(".");
		if (index >= 0) result = class_name.substring(index + 1);
		else result = class_name;
		return result;
	}

	/**
	 * Errors go out at error level: the optional message first, then the exception's message, then
	 * its stack trace.
	 */
	public static void log(Object object, String message, Exception exception) {
		String prefix = getMinimizedClassName(object.getClass().getName());
		if (message != null) Log.e(TAG, String.format("%s: %s", prefix, message));
		Log.e(TAG, String.format("%s: %s", prefix, exception.getMessage()));
		exception.printStackTrace();
	}
	
	public static <T> void log(Class<T> class_reference, String message, Exception exception) {
		String prefix = getMinimizedClassName(class_reference.getName());
		if (message != null) Log.e(TAG, String.format("%s: %s", prefix, message));
		Log.e(TAG, String.format("%s: %s", prefix, exception.getMessage()));
		exception.printStackTrace();
	}
	
	public static void log(Object object, Exception exception) {
		log(object, null, exception);
	}
	
	public static <T> void log(Class<T> class_reference, Exception exception) {
		log(class_reference, null, exception);
	}
	
	/**
	 * Plain messages go out at debug level.
	 */
	public static void log(Object object, String string) {
		String prefix = getMinimizedClassName(object.getClass().getName());
		Log.d(TAG, String.format("%s: %s", prefix, string));
	}
	
	public static <T> void log(Class<T> class_reference, String string) {
		String prefix = getMinimizedClassName(class_reference.getName());
		Log.d(TAG, String.format("%s: %s", prefix, string));
	}

	private static String getNowString() {
	 	GregorianCalendar calendar = new GregorianCalendar();
	 	calendar.setTimeInMillis(System.currentTimeMillis());
		return DateFormat.format("dd/MM/yy kk:mm:ss", calendar.getTime()).toString();
	}
	
	/**
	 * A null path means the log_file string resource under external storage. The id is the
	 * smallest free one, so with ids 0 and 2 open, it is 1. Any exception leaves the result as
	 * UNDEFINED_FILE_DESCRIPTOR.
	 */
	public static long openLogFile(Context context, String path, boolean append) {
		long identifier = UNDEFINED_FILE_DESCRIPTOR;
		try {
			if (path == null) path = String.format("%s/%s", Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.log_file));
			BufferedWriter writer = new BufferedWriter(new FileWriter(FileUtilities.getFile(path), append));
			identifier = FIRST_AVAILABLE_FILE_DESCRIPTOR;
			while (iLogFileDescriptors.containsKey(identifier)) identifier++;
			iLogFileDescriptors.put(identifier, writer);
			writeLog(identifier, String.format("Log started at %s", getNowString()));
		} catch (Exception e) {
			Main.log(Main.class, e);
		}
		return identifier;
	}
    
	/**
	 * An unknown id skips the file silently, but the text is still echoed to logcat in every case.
	 */
	public static void writeLog(long identifier, String string) {
		if (identifier != Main.UNDEFINED_FILE_DESCRIPTOR) {
			try {
				BufferedWriter writer = iLogFileDescriptors.get(identifier);
				if (writer != null) {
					writer.append(string);
					writer.newLine();
				}
			} catch (Exception e) {
				Main.log(Main.class, e);
			}
		}
		Main.log(Main.class, string);
	}
    
	public static void closeLogFile(long identifier) {
		if (identifier != Main.UNDEFINED_FILE_DESCRIPTOR) {
			try {
				// The end line is written before the writer is removed from the map, otherwise
				// writeLog could not find it.
				writeLog(identifier, String.format("Log ended at %s", getNowString()));
				BufferedWriter writer = iLogFileDescriptors.remove(identifier);
				if (writer != null) {
					// close runs in finally, so it still happens when flush fails.
					try { writer.flush(); }
					finally { writer.close(); }
				}
			} catch (Exception e) {
				Main.log(Main.class, e);
			}
		}
	}
}
