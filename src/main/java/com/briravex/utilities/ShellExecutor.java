/*
 * Runs shell commands through one long-lived sh process, started as plain sh or through su when
 * root is required. beginSession starts the process and, for root, checks the user id with the id
 * command. execute writes commands to the process stdin and then echoes a marker on both stdout
 * and stderr, and getStandardOutput and getErrorOutput each read their stream up to that marker.
 * Availability flags let each stream be read once per execute, and the next execute drains any
 * unread output first. closeSession sends exit, waits for the process and closes the streams;
 * finalize calls it too.
 */
package com.briravex.utilities;

import android.content.Context;

import com.briravex.contactphotosupdater.Main;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ShellExecutor {
	
	/**
	 * Templates for running a batch that was written to a temporary script: make it executable,
	 * run it with sh, then delete it, each given the quoted absolute path.
	 */
	private static final String MAKE_IT_EXECUTABLE_COMMAND = "chmod 0755 \"%s\"";
	private static final String EXECUTE_PROGRAM_COMMAND = "sh \"%s\"";
	private static final String REMOVE_FILE_COMMAND = "rm \"%s\"";
	
	private static final String SHELL_COMMAND = "sh";
	/**
	 * su runs sh, so every command later written to stdin runs with su's identity; beginSession
	 * picks this or plain sh from iRootRequired.
	 */
	private static final String SU_SHELL_COMMAND = "su -c sh";
    private static final String EXIT_COMMAND = "exit";
    private static final String COMMANDS_SEPARATOR = "\n";
    private static final String GET_UID_COMMAND = "id";
    
    private static final String SNEAK_STRING = "<@@SNEAK-STRING@@>"; // This string help me know which is last line returned
    /**
     * Appended after every batch: one echo puts the marker on stdout and the other on stderr, so
     * each reader in getOutputStream knows where this batch's output ends instead of blocking on a
     * stream that stays open.
     */
    private static final String[] AUTO_ADDED_EXECUTE_COMMANDS = {
    	String.format("echo \"%s\" >&1", SNEAK_STRING),
    	String.format("echo \"%s\" 1>&2", SNEAK_STRING)};
    
	private Context iContext;
	private Process iProcess;
	private DataInputStream iDataInputStream;
	private DataOutputStream iDataOutputStream;
	private DataInputStream iDataErrorStream;
	/**
	 * Set by execute and cleared on the first read of each stream, so a batch's output is read at
	 * most once and flushOutputStreams reads only when a marker is still pending.
	 */
	private boolean iDataErrorStreamAvailable;
	private boolean iDataInputStreamAvailable;
	/**
	 * Read only by beginSession, so changing it on a live session takes effect with the next
	 * session.
	 */
	private boolean iRootRequired;

    public ShellExecutor(Context context) {
    	iContext = context;
        iProcess = null;
        iDataInputStream = null;
        iDataOutputStream = null;
        iDataErrorStream = null;
        iDataErrorStreamAvailable = false;
        iDataInputStreamAvailable = false;
        iRootRequired = false;
    }
    
    /**
     * Ends the shell session if the object is collected while still connected; closeSession copes
     * with fields that are already null.
     */
    protected void finalize() throws Exception {
    	closeSession();
    }
    
    //
    // Public API
    //
    
    public boolean requiresRoot() {
		return iRootRequired;
	}
	
	public void setRootRequired(boolean required) {
		this.iRootRequired = required;
	}
	
    public boolean isConnected() {
    	return (iProcess != null);
    }

    public boolean beginSession() {
		boolean result = false;

		// When a process already runs, the method returns true without starting another.
		if (!isConnected()) {
			iProcess = null;
			try {
				iProcess = Runtime.getRuntime().exec(iRootRequired ? SU_SHELL_COMMAND : SHELL_COMMAND);
		    	iDataOutputStream = new DataOutputStream(iProcess.getOutputStream());
		        iDataInputStream = new DataInputStream(iProcess.getInputStream());
		        iDataErrorStream = new DataInputStream(iProcess.getErrorStream());

		        // The id check runs through execute; if it fails, closeSession nulls iProcess and
		        // the result below is false.
		        if ((iRootRequired) && (!isRoot())) closeSession();
		        result = (iProcess != null);
			} catch (Exception e) {
				e.printStackTrace();
				closeSession();
				iProcess = null;
			}
		} else {
			result = true;
		}
		return result;
	}
    
    /**
     * Returns false only when the shell exits with status 255; any other status, or an error while
     * sending exit, counts as correct. Each stream is closed in its own try so one failure leaves
     * the others to close, and all fields are reset so isConnected turns false and beginSession
     * can start anew.
     */
    public boolean closeSession() {
    	boolean correct = true;

    	if (iDataOutputStream != null) {
			try {
				if (isConnected()) {
					try {
						// The leading newline ends any partial command on stdin before exit is
						// sent; waitFor then blocks until the shell ends.
						iDataOutputStream.writeBytes(COMMANDS_SEPARATOR + EXIT_COMMAND + COMMANDS_SEPARATOR);
				    	iDataOutputStream.flush();
						correct = (iProcess.waitFor() != 255);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				iDataOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		
		if (iDataInputStream != null) {
			try {
				iDataInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (iDataErrorStream != null) {
			try {
				iDataErrorStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		iProcess = null;
		iDataInputStream = null;
		iDataOutputStream = null;
		iDataErrorStream = null;
		
		return correct;
    }
   
    /**
     * The list is changed in place: it may be replaced by the script commands and then gets the
     * two marker echoes appended, so it must be mutable; an exception there leaves the result
     * false. Returns false when no session is connected.
     */
    public boolean execute(List<String> commands) {
    	boolean executed = false;
    	
    	if (isConnected()) {
    		// Nothing to run counts as a successful execution
    		executed = true;
        	if ((commands != null) && (commands.size() > 0)) {
        		executed = false;
                try {
                	// Maybe there are some system messages remain in streams
                	flushOutputStreams();
                	// Commands holding any character other than letters, digits, space, dot or
                	// slash are written to a script and run through sh: 'ls /data' goes straight
                	// to the shell, while 'echo $HOME' goes through a script. If the script can't
                	// be created, the original commands are sent as they are.
                	if (!areIsoCompatibleCommands(commands)) {
                		String script_filename = createExecuteableCommandsScript(commands);
                		if (script_filename != null) {
                			commands.clear();
                			commands.add(String.format(MAKE_IT_EXECUTABLE_COMMAND, script_filename));
                			commands.add(String.format(EXECUTE_PROGRAM_COMMAND, script_filename));
                			commands.add(String.format(REMOVE_FILE_COMMAND, script_filename));
                		}
                	}

                	for (String command : AUTO_ADDED_EXECUTE_COMMANDS) commands.add(command);
                	for (String command : commands) { 
                		iDataOutputStream.writeBytes(command + COMMANDS_SEPARATOR);
                		iDataOutputStream.flush();
                    }
                	// Both streams now owe one marker, so each getter may read once.
                	iDataErrorStreamAvailable = true;
                    iDataInputStreamAvailable = true;
                	executed = true;
                } catch (Exception e) {
                	e.printStackTrace();
                }
        	}
    	} 

        return executed;
    }
    
    /**
     * Wraps the command in a new mutable list, which execute may rewrite and extend.
     */
    public boolean execute(String command) {
    	ArrayList<String> commands = new ArrayList<String>();
    	commands.add(command);
    	return execute(commands);
    }

    /**
     * Returns null when no batch is pending on stdout or it was already read; otherwise blocks
     * until the marker and keeps empty lines.
     */
    public List<String> getStandardOutput() {
    	List<String> standard_output = null;
    	if (iDataInputStreamAvailable) {
    		iDataInputStreamAvailable = false;
    		standard_output = getOutputStream(iDataInputStream, true);
    	}
    	return standard_output;
    }
    
    /**
     * Works like getStandardOutput on stderr, but empty lines are dropped.
     */
    public List<String> getErrorOutput() {
    	List<String> error_output = null;
    	if (iDataErrorStreamAvailable) {
    		iDataErrorStreamAvailable = false;
    		error_output = getOutputStream(iDataErrorStream, false); 
    	}
    	return error_output;
    }
    
    //
    // Own private API
    //
    
    private boolean isRoot() {
    	// Treats the session as root when the output of id contains uid=0; other or empty output
    	// is logged and gives false. Only stdout is read here, so the stderr marker stays pending
    	// until the next execute drains it.
    	boolean is_root = false;

    	if (isConnected()) {
            try {
    			if (execute(GET_UID_COMMAND)) {
    		        List<String> output = getStandardOutput();
    		        if ((output != null) && (!output.isEmpty())) {
    		        	if (output.toString().contains("uid=0")) {
    		        		is_root = true;
    		        	}
    		        	else throw new Exception("Root access rejected by user or device isn't rooted");
    		        }
    		        else throw new Exception ("Can't get root access or denied by user");
    			}
            } catch (Exception e) {
            	e.printStackTrace();
            }
    	} 
    	return is_root;
	}
    
	private String createExecuteableCommandsScript(List<String> commands) {
		String filename = null;
		
		try {
	    	// The script goes in the app's files directory under a unique shell-*.sh name; on
	    	// failure null is returned and execute sends the commands directly.
	    	File file = File.createTempFile("shell-", ".sh", iContext.getFilesDir());
	    	BufferedWriter buffer = new BufferedWriter(new FileWriter(file, false));
	    	for (String command : commands) buffer.append(command + COMMANDS_SEPARATOR);
	    	buffer.flush();
	    	buffer.close();
	    	filename = file.getAbsolutePath();
		} catch (Exception e) {
			Main.log(this, e);
		}
		
		return filename;
	}

	private static boolean areIsoCompatibleCommands(List<String> commands) {
		boolean iso_compatible = true;
		for (String command : commands) {
			// replaceFirst removes the first character outside the allowed set, so the string
			// changes only when such a character exists.
			if (!command.equals(command.replaceFirst("[^a-zA-Z0-9 ./]", ""))) {
				iso_compatible = false;
				break;
			}
		}
		return iso_compatible;
	}

	private void flushOutputStreams() {
		// Reads and discards output still owed from an earlier execute, so the next reads start at
		// this batch's output; with nothing pending both calls return null at once.
		getStandardOutput();
		getErrorOutput();
	}
	
	private static String readLine(DataInputStream in) throws Exception {
		// Reads bytes up to a newline (10) and decodes them as UTF-8 without it; a carriage return
		// stays in the line. End of stream throws, which ends the read loop in getOutputStream.
		int letter;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(); 

	    while(true) {
			letter = in.read();
			if (letter < 0) throw new Exception ("Data truncated");
			else if (letter == 10) return new String(buffer.toByteArray(), "UTF-8");
	        buffer.write(letter);
	    }
	}
	
	/**
	 * Collects lines until the marker, which may end the last line. An error such as end of stream
	 * ends the loop, and the lines read so far are returned.
	 */
	private static List<String> getOutputStream (DataInputStream stream, boolean include_empty_lines) {
		List<String> data =  new ArrayList<String>();
		String line;

		if (stream != null) {
			try { 
				while (true) {
		    		line = ShellExecutor.readLine(stream);
		    		if ((line != null) && (!line.endsWith(SNEAK_STRING))) {
		    			// Empty lines are kept only when reading stdout.
		    			if ((include_empty_lines) || (line.length() > 0)) data.add(line);
		    		} else {
		    			// Output that doesn't end in a newline has the marker glued to its last line.
		    			if ((line != null) && (line.length() > SNEAK_STRING.length())) data.add(line.substring(0, line.length() - SNEAK_STRING.length()));
		    			break;
		    		}
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
