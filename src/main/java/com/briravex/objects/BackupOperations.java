/*
 * Copies one file between the app's private data root and the parent of its external files
 * directory, in either direction, and reports success as a boolean. Both copy methods get the two
 * directories from the getters, build the paths from the given names, and stream the whole source
 * file into the destination through NIO channels. Any exception is logged and becomes a false
 * result rather than being thrown.
 */
package com.briravex.objects;

import android.content.Context;

import com.briravex.contactphotosupdater.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class BackupOperations {
	/**
	 * Returns the parent of getFilesDir, the root of the app's private storage, which both copy
	 * methods use as the base for the original file name.
	 */
	public static File getApplicationDataDirectory(Context context) {
		return context.getFilesDir().getParentFile();
	}
	
	/**
	 * Returns the parent of the app's external files directory, which serves as the base directory
	 * for backup file names.
	 */
	public static File getBackupsHomeDirectory(Context context) {
		return context.getExternalFilesDir(null).getParentFile();
	}
	
	/**
	 * Copies originalFileName under the data root to backupFileName under the external root. It
	 * returns true only when the transfer runs and both channels close without an exception.
	 */
	public static boolean createBackup(Context context, String originalFileName, String backupFileName) {
		boolean correct = false;
		
		try {
        	File originalDir = getApplicationDataDirectory(context), backupDir = getBackupsHomeDirectory(context);
        	// An unwritable backup directory is raised as an exception, so it takes the same
        	// log-and-return-false path as an I/O failure.
        	if (backupDir.canWrite()) {
		        File originalFile = new File(originalDir, originalFileName), backupFile = new File(backupDir, backupFileName);
	        	Main.log(BackupOperations.class, String.format("Creating backup file from '%s' to '%s'", originalFile.getAbsoluteFile(), backupFile.getAbsolutePath()));
		        FileChannel src = new FileInputStream(originalFile).getChannel();
		        try {
		        	FileChannel dst = new FileOutputStream(backupFile).getChannel();
		        	// Transfers from position 0 up to the source size in one call. The nested
		        	// finally blocks close the destination first and then the source, even when
		        	// the transfer throws.
		        	try { dst.transferFrom(src, 0, src.size()); }
		        	finally { dst.close(); }
		        } finally { src.close(); }
        		correct = true;
        	} else throw new Exception("sdcard is not writeable");
        } catch (Exception e) { Main.log(BackupOperations.class, e); }
		
		return correct;
	}
	
	/**
	 * Works like createBackup in the other direction: the backup file is the source, the original
	 * file is overwritten, and the backup directory must be readable.
	 */
	public static boolean restoreBackup(Context context, String originalFileName, String backupFileName) {
		boolean correct = false;
		
		try {
        	File originalDir = getApplicationDataDirectory(context), backupDir = getBackupsHomeDirectory(context);
        	if (backupDir.canRead()) {
        		File originalFile = new File(originalDir, originalFileName), backupFile = new File(backupDir, backupFileName);
	        	Main.log(BackupOperations.class, String.format("Restoring backup file from '%s' to '%s'", backupFile.getAbsoluteFile(), originalFile.getAbsolutePath()));
		        FileChannel src = new FileInputStream(backupFile).getChannel();
		        try {
		        	FileChannel dst = new FileOutputStream(originalFile).getChannel();
		        	try { dst.transferFrom(src, 0, src.size()); }
		        	finally { dst.close(); }
		        } finally { src.close(); }
        		correct = true;
        	} else throw new Exception("sdcard is not readable");
		} catch (Exception e) { Main.log(BackupOperations.class, e); }
		
		return correct;
	}
}
