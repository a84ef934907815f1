/*
 * Helpers for file paths and files: splitting a path string at its last "/" or ".", creating files
 * and folders, choosing a free file name, listing folders recursively, renaming, deleting, and
 * making temporary files in the app's storage. The path helpers work on plain strings and never
 * touch the disk. Most methods catch exceptions and fall back to 0, null, false or an empty list,
 * though the one-argument getFile throws.
 */
package com.briravex.utilities;

import android.content.Context;

import com.briravex.contactphotosupdater.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtilities {
	private static final String TEMP_FILENAME_PREFIX = "file-";
	private static final String TEMP_FILENAME_SUFFIX = null;
	/**
	 * Buffer size in bytes, 64 KiB, used when copying a file in createTempFileFromSource.
	 */
	private static final int COPY_FILES_CACHE_SIZE = 64 * 1024;
	
	public static long getFileSize(final String pathname) {
		long size = 0;
		try {
			size = new File(pathname).length();
		} catch (Exception e) {}
		return size;
	}
	
	/**
	 * Everything before the last "/": "/a/b.txt" gives "/a", while "b.txt" and "/b.txt" give ""
	 * because a slash at index 0 is not treated as a separator.
	 */
	public static String getPathname(final String filename) {
		String pathname = "";
		int p = filename.lastIndexOf("/");
		if (p > 0) pathname = filename.substring(0, p);
		return pathname;
	}
	
	/**
	 * Cuts after the last "/" found past index 0, then optionally before the last ".":
	 * "/a/b.tar.gz" gives "b.tar" without extension, and a name like ".hidden" becomes "" because
	 * its dot is at index 0.
	 */
	public static String getFileName(final String pathname, boolean withoutExtension) {
		String filename = pathname;
		int p = filename.lastIndexOf("/");
		if (p > 0) filename = filename.substring(p + 1);
		if ((withoutExtension) && (filename.length() > 0)) {
			p = filename.lastIndexOf(".");
			     if (p == 0) filename = "";
			else if (p > 0)  filename = filename.substring(0, p);
		}
		return filename;
	}
	
	/**
	 * The extension keeps its dot, so "photo.jpg" gives ".jpg"; a name without a dot gives "".
	 */
	public static String getFileExtension(final String filename) {
		int p = filename.lastIndexOf(".");
		return (p >= 0) ? filename.substring(p) : "";
	}
	
    /**
     * Creates the parent folders and an empty file when the path does not exist yet; creation
     * errors are thrown to the caller.
     */
    public static File getFile(final String pathname) throws Exception {
        File file = new File(pathname);
        if (file.exists() == false) {
    	    file.getParentFile().mkdirs();
            file.createNewFile();
        }
        return file;
    }

    /**
     * Only picks a name that does not exist yet, without creating the file: with prefix "img" and
     * suffix ".jpg" it tries img.jpg, then img-1.jpg, img-2.jpg and so on.
     */
    public static File getFile(final String pathname, final String filenamePrefix, final String filenameSuffix) {
        File file = null;
        new File(pathname).mkdirs();
        file = new File(String.format("%s/%s%s", pathname, filenamePrefix, filenameSuffix));
        if (file.exists()) {
        	int count = 1;
        	do {
        		file = new File(String.format("%s/%s-%d%s", pathname, filenamePrefix, count, filenameSuffix));
        		count++;
        	} while (file.exists());
        }
        return file;
    }

    /**
     * Depth-first, so each folder's absolute path is added before its own subfolders;
     * foldersScanned stops any absolute path from being visited twice.
     */
    private static void getSubfolders(final File folder, final List<String> folders, final List<String> foldersScanned) {
		File[] sons = folder.listFiles();
		if (sons != null) {
	        for (File son : sons) {
		        if ((son.isDirectory()) && (foldersScanned.contains(son.getAbsolutePath()) == false)) {
		        	foldersScanned.add(son.getAbsolutePath());
		            folders.add(son.getAbsolutePath());
			        getSubfolders(son, folders, foldersScanned);
	            }
	        }
		}
    }
    
    /**
     * Returns an empty list when pathname is not a directory or listing fails.
     */
    public static List<String> getSubfolders(String pathname) {
        List<String> subfolders = new ArrayList<String>();
        try {
			File file = new File(pathname);
			if (file.isDirectory()) getSubfolders(file, subfolders, new ArrayList<String>());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return subfolders;
    }
    
    public static boolean isDirectory(String pathname) {
    	File file = new File(pathname);
    	return file.isDirectory();
    }
    
    /**
     * Names only, without the folder path; null when pathname is not a readable directory.
     */
    public static String[] getFiles(String pathname) {
    	String[] list = null;
		try {
			File file = new File(pathname);
	    	list = file.list();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return list;
    }

    /**
     * The new name is placed in the file's current folder, so this renames without moving.
     */
    public static boolean renameTo(final File file, final String newFilename) {
    	boolean done = false;
		try {
	        File newFile = new File(String.format("%s/%s", FileUtilities.getPathname(file.getAbsolutePath()), newFilename));
	        done = file.renameTo(newFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return done;
    }
    
	public static boolean removeFile(final String pathname) {
		// Starts true so that a path that does not exist counts as removed.
		boolean done = true;
		try {
	        File file = new File(pathname);
	        if (file.exists()) done = file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return done;
	}
	
	public static File createTempFile(final Context context, final boolean on_external_storage) {
		File tempFile = null;
		try {
			// The file goes to the app's external or internal files directory and is marked to be
			// deleted when the JVM exits.
			tempFile = File.createTempFile(TEMP_FILENAME_PREFIX, TEMP_FILENAME_SUFFIX, on_external_storage?context.getExternalFilesDir(null):context.getFilesDir());
			tempFile.deleteOnExit();
		} catch (Exception e) { Main.log(FileUtilities.class, e); }
		return tempFile;
	}

	public static String createTempFileFromSource(final Context context, String sourcePathname) {
		String destinationPathname = null;
		try {
			File tempFile = FileUtilities.createTempFile(context, false);
			InputStream in = new FileInputStream(new File(sourcePathname));
			try {
				OutputStream out = new FileOutputStream(tempFile);
				try {
				    byte[] buffer = new byte[COPY_FILES_CACHE_SIZE];
				    int size;
				    // Copies in 64 KiB chunks until read returns -1 at end of file; both streams
				    // are closed in finally blocks, and null is returned if anything fails.
				    while ((size = in.read(buffer)) > 0) {
				        out.write(buffer, 0, size);
				    }
				    out.flush();
				} finally { out.close(); }
			} finally { in.close(); }
			destinationPathname = tempFile.getAbsolutePath();
		} catch (Exception e) { Main.log(FileUtilities.class, e); }
		return destinationPathname;
	}

	public static void deleteTempFile(String temporaryFilePathname) {
		try {
			new File(temporaryFilePathname).delete();
		} catch (Exception e) { Main.log(FileUtilities.class, e); }
	}
}
