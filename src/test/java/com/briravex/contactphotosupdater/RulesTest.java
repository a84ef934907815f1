/*
 * Checks the app's rules below the screens: how contact and photo names are compared under each
 * matching setting, and how a numeric tail is cut from a file name. It also covers the accent and
 * number helpers, the file name helpers and how open log files are numbered. The shell executor is
 * run against this machine's own shell.
 */
package com.briravex.contactphotosupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.ShellExecutor;
import com.briravex.utilities.StringUtilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class RulesTest extends PhoneTest {
	private final Context iContext = RuntimeEnvironment.getApplication();

	/**
	 * Both names go through prepare with the current preferences before match compares them. The
	 * contact comes first and the photo second, which matters for starting_with.
	 */
	private boolean match(String contact, String photo) {
		return PreferenceKeys.CompareableStrings.match(iContext, PreferenceKeys.CompareableStrings.prepare(iContext, contact), PreferenceKeys.CompareableStrings.prepare(iContext, photo));
	}

	@Test
	public void namesMatchWholeByDefaultIgnoringCaseAccentsAndOuterSpaces() {
		// The default rules drop case, accents and outer spaces, but they still require the whole
		// name.
		assertTrue(match("Ann Smith", " ANN SMÍTH "));
		assertFalse(match("Ann Smith", "Smith"));
		// A null contact name matches nothing.
		assertFalse(match(null, "Ann"));
		preferences().edit().putBoolean("compare_ignore_case", false).commit();
		assertFalse(match("Ann Smith", "ann smith"));
	}

	@Test
	public void partOfMatchesTheWordsOfEitherNameInTheOther() {
		preferences().edit().putString("compare_match_partial_names", "part_of").commit();
		assertTrue(match("Ann Smith", "Smith"));
		assertTrue(match("Ann", "Smith Ann"));
		assertFalse(match("Ann Smith", "Ann Jones"));
		// Partial matching works on whole words, so Ann does not match Anna.
		assertFalse(match("Ann", "Anna"));
	}

	@Test
	public void startingWithMatchesContactsThatBeginWithThePhotoName() {
		preferences().edit().putString("compare_match_partial_names", "starting_with").commit();
		assertTrue(match("Ann Smith", "Ann"));
		assertFalse(match("Ann Smith", "Smith"));
		// starting_with is one-sided: the contact must begin with the photo name, not the reverse.
		assertFalse(match("Ann", "Ann Smith"));
	}

	@Test
	public void conversionsApplyBeforeAccentsAreRemoved() {
		HashMap<String, String> replacements = new HashMap<String, String>();
		replacements.put("ß", "ss");
		replacements.put("æ", "ae");
		StringUtilities.setLocalReplacements(replacements);
		assertEquals("Strasse Aegaeus Angstrom", StringUtilities.removeAccents("Straße Aegæus Ångström"));
		// The table is reset so the shared static does not carry into later tests. Without a pair,
		// ß has no decomposition and stays as it is.
		StringUtilities.setLocalReplacements(new HashMap<String, String>());
		assertEquals("Straße", StringUtilities.removeAccents("Straße"));
	}

	@Test
	public void numbersAreDigitsWithASignAndDecimals() {
		for (String number : new String[] { "-3", "12", "+1", "2.5" }) assertTrue(number, StringUtilities.isNumber(number));
		// '1.' fails because the dot must be followed by digits.
		for (String text : new String[] { "", "-", "3a", "-x", "1." }) assertFalse(text, StringUtilities.isNumber(text));
	}

	@Test
	public void aNumericTailAfterTheLastDashIsLeftOutOfThePhotoName() throws Exception {
		for (String name : new String[] { "Ann-2.png", "Ann-10.jpg", "Ann-x.png", "-3.png", "Ann-2-b.png" }) photo(name, 20, 20, 0xffff8000);
		startWithList();
		// The '-2' and '-10' tails are dropped, which leaves two Ann rows. '-x' and '-2-b' keep
		// their text because what follows the last dash is not a number, and '-3' keeps its text
		// because nothing precedes the dash.
		assertTrue(iPhone.screen().endsWith("  - -3 (grey)\n  - Ann (grey)\n  - Ann (grey)\n  - Ann-2-b (grey)\n  - Ann-x (grey)\n"));
	}

	@Test
	public void theShellReadsFoldersFromThisMachinesLs() throws Exception {
		File root = iFolder.newFolder("shell");
		new File(root, "my photos").mkdirs();
		new File(root, "empty").mkdirs();
		new File(root, "my photos/Ann.png").createNewFile();
		Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "empty").toPath());
		ShellCommandsExecutor shell = new ShellCommandsExecutor(iContext, false);
		// The link and the plain file are left out. A TreeSet sorts the result for a stable
		// comparison.
		assertEquals("[empty, my photos]", new TreeSet<String>(shell.getChildFolders(root.getPath())).toString());
		assertEquals(ShellCommandsExecutor.FILE_IS_A_FOLDER, shell.getFileType(root + "/my photos"));
		assertEquals(ShellCommandsExecutor.FILE_IS_A_PLAIN_FILE, shell.getFileType(root + "/my photos/Ann.png"));
		assertEquals(ShellCommandsExecutor.FILE_IS_A_LINK, shell.getFileType(root + "/link"));
		assertEquals(ShellCommandsExecutor.FILE_DONT_EXISTS, shell.getFileType(root + "/missing"));
		shell.closeSession();
		// Output whose last line has no newline ends at the marker too.
		ShellExecutor printer = new ShellExecutor(iContext);
		printer.beginSession();
		printer.execute("printf \"no newline\"");
		// Reading runs on its own thread under a 10-second limit, so output that never reaches the
		// marker fails the test instead of hanging it.
		FutureTask<List<String>> output = new FutureTask<List<String>>(printer::getStandardOutput);
		new Thread(output).start();
		assertEquals("[no newline]", output.get(10, TimeUnit.SECONDS).toString());
		printer.closeSession();
	}

	@Test
	public void fileNamesSplitIntoFolderNameAndExtension() throws Exception {
		assertEquals("/a", FileUtilities.getPathname("/a/b.tar.gz"));
		assertEquals("b.tar", FileUtilities.getFileName("/a/b.tar.gz", true));
		assertEquals("b.tar.gz", FileUtilities.getFileName("/a/b.tar.gz", false));
		// A name that is only an extension leaves an empty base name.
		assertEquals("", FileUtilities.getFileName("/a/.nomedia", true));
		assertEquals(".gz", FileUtilities.getFileExtension("b.tar.gz"));
		File folder = iFolder.newFolder("files");
		new File(folder, "Ann.png").createNewFile();
		new File(folder, "Ann-1.png").createNewFile();
		// Ann.png and Ann-1.png exist, so getFile gives the first free numbered name, Ann-2.png.
		assertEquals(new File(folder, "Ann-2.png"), FileUtilities.getFile(folder.getPath(), "Ann", ".png"));
	}

	@Test
	public void logFilesTakeTheSmallestFreeNumber() throws Exception {
		File folder = iFolder.newFolder("logs");
		long first = Main.openLogFile(iContext, folder + "/first.log", false);
		long second = Main.openLogFile(iContext, folder + "/second.log", false);
		Main.writeLog(first, "line");
		Main.closeLogFile(first);
		// Closing the first log frees its number, and the next open reuses it while the second
		// stays higher.
		assertEquals(first, Main.openLogFile(iContext, folder + "/third.log", false));
		assertTrue(second > first);
		// Closing writes an ending line after the logged text.
		assertTrue(new String(Files.readAllBytes(new File(folder, "first.log").toPath()), "UTF-8").contains("\nline\nLog ended at "));
		Main.closeLogFile(first);
		Main.closeLogFile(second);
	}
}
