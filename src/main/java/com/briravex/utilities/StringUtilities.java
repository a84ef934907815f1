/*
 * Normalises strings for comparison. removeAccents first applies a shared table of literal
 * replacements, then decomposes the text to NFD and strips the combining marks that decomposition
 * splits off. isNumber accepts an optional sign, then digits, then an optional dot followed by
 * digits.
 */
package com.briravex.utilities;

import java.text.Normalizer;
import java.util.HashMap;

public class StringUtilities {
	/**
	 * Shared by every caller. setLocalReplacements stores the caller's map itself, so later
	 * changes to that map show up in removeAccents.
	 */
	private static HashMap<String, String> iLocalReplacements = new HashMap<String, String>();

	/**
	 * The pairs saved in the character conversions table. Each key is replaced by its value before
	 * accents are removed.
	 */
	public static void setLocalReplacements(HashMap<String, String> replacements) {
		iLocalReplacements = replacements;
	}

	/**
	 * "Ångström" gives "Angstrom". With the pair "ß ss", "Straße" gives "Strasse".
	 */
	public static String removeAccents(String string) {
		for (String key : iLocalReplacements.keySet()) string = string.replace(key, iLocalReplacements.get(key));
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * "-3", "12" and "2.5" are numbers; "", "-" and "3a" are not.
	 */
	public static boolean isNumber(String string) {
		return string.matches("[-+]?\\d+(\\.\\d+)?");
	}
}
