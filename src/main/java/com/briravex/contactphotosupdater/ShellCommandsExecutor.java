/*
 * Runs file and package commands through a ShellExecutor session, optionally as root, and reads
 * their text output. The session is opened in the constructor and closed by closeSession or
 * finalize. Every public operation first calls initializeShellParameters, which, once for all
 * instances through static fields, lists "/" to learn how ls formats a line; until that succeeds,
 * operations return null, false or FILE_DONT_EXISTS. Listings are split into that many columns so
 * the last column keeps names that contain spaces, and a leading path is stripped when ls prints
 * one.
 */
package com.briravex.contactphotosupdater;

import android.content.Context;

import com.briravex.utilities.ShellExecutor;

import java.util.ArrayList;
import java.util.List;

public class ShellCommandsExecutor {

	/**
	 * Results of getFileType, picked from the first character of an ls -l -d line.
	 */
	public static final int FILE_DONT_EXISTS = -1;
	public static final int FILE_IS_A_PLAIN_FILE = 1;
	public static final int FILE_IS_A_FOLDER = 2;
	public static final int FILE_IS_A_LINK = 3;
	
	private static final String LS_DATA_SEPARATORS_REGEXP = "[ \t]+";
	
	/**
	 * Paths are placed inside double quotes after escapeShellArgument; owner, group, permissions
	 * and package names are inserted as given.
	 */
	private static final String GET_FOLDER_CHILDS_DATA_COMMAND = "ls -l -a \"%s\"";
	private static final String GET_FOLDER_DATA_COMMAND = "ls -l -d \"%s\"";
	private static final String COPY_FILE_COMMAND = "cp \"%s\" \"%s\"";
	private static final String COMPARE_FILES_COMMAND = "diff \"%s\" \"%s\"";
	private static final String SET_FILE_OWNER_AND_GROUP_COMMAND = "chown %s.%s \"%s\"";
	private static final String SET_FILE_OWNER_COMMAND = "chown %s \"%s\"";
	private static final String SET_FILE_PERMISSIONS_COMMAND = "chmod %s \"%s\"";
	private static final String DISABLE_PACKAGE_COMMAND = "pm disable %s";
	private static final String ENABLE_PACKAGE_COMMAND = "pm enable %s";
	
	/**
	 * restartPackage compares this, formatted with the package name, against the second line of
	 * error output.
	 */
	private static final String PACKAGE_ENABLED_ANSWER = "Package %s new state: enabled";
	
	private ShellExecutor iShell;
	/**
	 * Static, so the learned ls format is shared by every instance; written only by
	 * initializeShellParameters.
	 */
	private static int iLsFields = 0;
	private static boolean iLsPrefixed = false;
	private static boolean iLsFieldsInitializated = false;
	
    /**
     * The session starts at once, so isConnected tells the caller whether it could be opened, with
     * root when required.
     */
    ShellCommandsExecutor(Context context, boolean root_required) {
    	iShell = new ShellExecutor(context);
    	iShell.setRootRequired(root_required);
    	iShell.beginSession();
    	Main.log(this, "Class created");
    }
    
    /**
     * Closes the session again when the object is collected, in addition to any explicit
     * closeSession call.
     */
    @Override
    protected void finalize() throws Throwable {
    	closeSession();
    	Main.log(this, "Class destroyed");
    }

    public boolean isConnected() {
    	return iShell.isConnected();
    }
    
    public void closeSession() {
    	iShell.closeSession();
    }

    // Escapes the characters the shell still interprets inside a double quoted argument
    private static String escapeShellArgument(String argument) {
    	// Null passes through unchanged; String.format would then insert the text null.
    	if (argument == null) return null;
    	StringBuilder escaped = new StringBuilder();
    	for (int i = 0; i < argument.length(); i++) {
    		char character = argument.charAt(i);
    		// Example: the name a"b$c becomes a\"b\$c inside the quotes.
    		if ((character == '\\') || (character == '"') || (character == '$') || (character == '`')) escaped.append('\\');
    		escaped.append(character);
    	}
    	return escaped.toString();
    }

    // Learns from a listing of "/" how many fields ls prints per line and whether it prints the full path as the name
    private boolean initializeShellParameters() {
		// Only runs until it first succeeds; without a connection or with output other than one
		// line it returns false and the next call tries again.
		if ((! iLsFieldsInitializated) && iShell.isConnected()) {
			iShell.execute(String.format(GET_FOLDER_DATA_COMMAND, "/"));
			List<String> data = iShell.getStandardOutput();
			if (data != null) {
				if (data.size() == 1) {
					// Example: a line of 9 fields ending in "/" gives iLsFields 9 with prefix
					// stripping on; a line of 8 fields not ending in "/" gives 9 with stripping
					// off.
					String[] fields = data.get(0).split(LS_DATA_SEPARATORS_REGEXP);
					iLsFields = fields.length;
					iLsPrefixed = true;
					if (! fields[fields.length-1].equals("/")) {
						iLsFields++;
						iLsPrefixed = false;
					}
					iLsFieldsInitializated = true;
					Main.log(this, String.format("LS command modifiers: fields=%d, prefixed=%s, data=%s", iLsFields, String.valueOf(iLsPrefixed), data.get(0)));
				} else Main.log(this, "Error parsing data output: " + data.toString());
			} else Main.log(this, "Error getting data output");
		}
		return iLsFieldsInitializated;
    }
    
	public List<String> getChildFolders(String pathname) {
		Main.log(this, String.format("Trying to get contents of folder '%s'", pathname + "/"));
		if (initializeShellParameters()) {
			iShell.execute(String.format(GET_FOLDER_CHILDS_DATA_COMMAND, escapeShellArgument(pathname + "/")));
			List<String> standard_output = iShell.getStandardOutput();
			if (standard_output != null) {
				// Walks backwards so removing a line does not shift the lines still to visit; only
				// lines starting with "d" (folders) survive, each replaced by its name.
				for (int i = standard_output.size() - 1; i >= 0; i--) {
					String line = standard_output.get(i);
					if (! line.startsWith("d")) standard_output.remove(i);
					else {
						// Limiting the split to iLsFields keeps the last column whole, so a folder
						// named "My Photos" stays one name.
						String[] data = line.split(LS_DATA_SEPARATORS_REGEXP, iLsFields);
						String filename = data[iLsFields - 1];
						// With full paths printed, "/sdcard/DCIM" under pathname "/sdcard" becomes
						// "DCIM".
						if (iLsPrefixed && filename.startsWith(pathname + "/")) filename = filename.substring(pathname.length() + 1);
						if (filename.equals(".") || filename.equals("..")) standard_output.remove(i);
						else standard_output.set(i, filename);
					}
				}
				Main.log(this, String.format("Folder contents has %d entries", (standard_output != null) ? standard_output.size() : 0));
				// Returns the list from getStandardOutput, edited in place.
				return standard_output;
			} else Main.log(this, "Error getting data output");
		} else Main.log(this, iLsFieldsInitializated ? "Can't get root privileges" : "LS fields not initializated");
		return null;
	}

	public boolean isEmptyFolder(String pathname) {
		boolean result = false;
		Main.log(this, String.format("Trying to known is folder '%s' is empty", pathname + "/"));
		if (initializeShellParameters()) {
			// A folder counts as empty only when every listing line is a folder entry named "." or
			// ".."; any other line ends the scan with false, and an empty output leaves true.
			if (getFileType(pathname) == FILE_IS_A_FOLDER) {
				iShell.execute(String.format(GET_FOLDER_CHILDS_DATA_COMMAND, escapeShellArgument(pathname + "/")));
				List<String> standard_output = iShell.getStandardOutput();
				if (standard_output != null) {
					result = true;
					for (int i = 0; i < standard_output.size(); i++) {
						String line = standard_output.get(i);
						if (! line.startsWith("d")) {
							result = false;
							break;
						} else {
							String[] data = line.split(LS_DATA_SEPARATORS_REGEXP, iLsFields);
							String filename = data[iLsFields - 1];
							if (iLsPrefixed && filename.startsWith(pathname + "/")) filename = filename.substring(pathname.length() + 1);
							if (! (filename.equals(".") || filename.equals(".."))) {
								result = false;
								break;
							} else standard_output.set(i, filename);
						}
					}
				} else Main.log(this, "Error getting data output");
			} else Main.log(this, "Isn't a folder");
		} else Main.log(this, iLsFieldsInitializated ? "Can't get root privileges" : "LS fields not initializated");
		Main.log(this, "Is empty folder returns: " + result);
		return result;
	}
	
	/**
	 * Sends cp, diff and the optional chown and chmod as one batch. Success needs execute to
	 * succeed and both stdout and stderr to be empty; diff prints any difference to stdout, so a
	 * mismatching copy fails.
	 */
	public boolean copyFile(String source_pathname, String destination_pathname, String owner, String group, String permissions) {
		boolean result = false;
		Main.log(this, String.format("Trying to copy file '%s' to '%s'", source_pathname, destination_pathname));
		if (initializeShellParameters()) {
			String escaped_source = escapeShellArgument(source_pathname);
			String escaped_destination = escapeShellArgument(destination_pathname);
			List<String> commands = new ArrayList<String>();
			commands.add(String.format(COPY_FILE_COMMAND, escaped_source, escaped_destination));
			commands.add(String.format(COMPARE_FILES_COMMAND, escaped_source, escaped_destination));
			// Owner and group together use the owner.group form; a group given without an owner
			// adds no chown.
			if ((owner != null) && (group != null)) commands.add(String.format(SET_FILE_OWNER_AND_GROUP_COMMAND, owner, group, escaped_destination));
			if ((owner != null) && (group == null)) commands.add(String.format(SET_FILE_OWNER_COMMAND, owner, escaped_destination));
			if (permissions != null) commands.add(String.format(SET_FILE_PERMISSIONS_COMMAND, permissions, escaped_destination));
			result = iShell.execute(commands);
			List<String> data = iShell.getStandardOutput();
			if ((data != null) && ! data.isEmpty()) {
				Main.log(this, "System shell copy (and compare) files stdout is: " + data.toString());
				result = false;
			}
			data = iShell.getErrorOutput();
			if ((data != null) && !data.isEmpty()) {
				Main.log(this, "System shell copy (and compare) files stderror is: " + data.toString());
				result = false;
			}
		} else Main.log(this, iLsFieldsInitializated ? "Can't get root privileges" : "LS fields not initializated");
		Main.log(this, String.format("Copy file '%s' to '%s' returns " + result, source_pathname, destination_pathname));
		return result;
	}
	
	public int getFileType(String pathname) {
		int result = FILE_DONT_EXISTS;
		Main.log(this, String.format("Trying to test if '%s' exists", pathname));
		if (initializeShellParameters()) {
			iShell.execute(String.format(GET_FOLDER_DATA_COMMAND, escapeShellArgument(pathname)));
			List<String> data = iShell.getStandardOutput();
			if (data != null) {
				// Anything but exactly one line, or a first character other than -, d or l, leaves
				// FILE_DONT_EXISTS.
				if (data.size() == 1) {
					if (data.get(0).startsWith("-")) result = FILE_IS_A_PLAIN_FILE;
					else if (data.get(0).startsWith("d")) result = FILE_IS_A_FOLDER;
					else if (data.get(0).startsWith("l")) result = FILE_IS_A_LINK;
				} else Main.log(this, "Unparseable data output: " + data.toString());
			} else Main.log(this, "Error getting data output");
		} else Main.log(this, iLsFieldsInitializated ? "Can't get root privileges" : "LS fields not initializated");
		Main.log(this, "File type is: " + result);
		return result;
	}
	
	public boolean restartPackage(String name) {
		boolean result = false;
		Main.log(this, String.format("Trying to restart package '%s'", name));
		if (initializeShellParameters()) {
			List<String> commands = new ArrayList<String>();
			// Disable then enable, in that order, to restart the package.
			commands.add(String.format(DISABLE_PACKAGE_COMMAND, name));
			commands.add(String.format(ENABLE_PACKAGE_COMMAND, name));
			iShell.execute(commands);
			List<String> data = iShell.getErrorOutput();
			// Success needs exactly two error output lines, the second being the enabled message
			// for this name; execute's own result is not used.
			if ((data != null) && (data.size() == 2) && data.get(1).equals(String.format(PACKAGE_ENABLED_ANSWER, name)))
				result = true;
		} 
		Main.log(this, String.format("Restart of package '%s' returns " + result, name));
		return result;
	}
}
