/*
 * Lets the user edit the character replacement table that StringUtilities uses, stored as one
 * preference string. The stored form is a flat whitespace-separated token list read two at a time,
 * while the screen shows one pair per line. getCharactersConversionString turns stored tokens into
 * lines, and setCharactersConversion checks and flattens the lines back, saves them and reloads
 * the replacements. The static methods let other code load the same table without opening the
 * screen.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.utilities.StringUtilities;

import java.util.HashMap;

public class CharactersConversionActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.characters_conversion_table);
		((TextView) findViewById(R.id.characters_conversion)).setText(getCharactersConversionString(this));
		findViewById(R.id.accept_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
	}
	
	/**
	 * Builds the editor text by pairing stored tokens, e.g. "á a é e" becomes "á a" and "é e" on
	 * two lines; an odd token count yields an empty string rather than a partial table.
	 */
	private String getCharactersConversionString(Context context) {
		String characters_conversion_string = "";
		String[] values = PreferenceKeys.getPreferences(context).getString("character_conversions", PreferenceKeys.CHARACTER_CONVERSIONS_DEFAULT).split("\\s+");
		if (values.length % 2 == 0) {
			for(int i=0;i<values.length;i+=2) {
				if (characters_conversion_string.length() > 0) characters_conversion_string += "\n";
				characters_conversion_string += String.format("%s %s", values[i], values[i+1]);
			}
		}
		return characters_conversion_string;
	}
	
	private boolean setCharactersConversion(String characters_conversion_string) {
		boolean success = true;
		String[] values = characters_conversion_string.split("\n");
		String characters_conversion_definition = "";
		for(int i=0;i<values.length;i++) {
			while (values[i].startsWith(" ")) values[i] = values[i].substring(1);
			while (values[i].endsWith(" ")) values[i] = values[i].substring(0, values[i].length() - 1);
			String[] pair = values[i].split("\\s+");
			// A line with three or more tokens, or with one non-empty token, rejects the whole
			// table and nothing is saved; blank lines split to one empty token and are skipped.
			if ((pair.length > 2) || ((pair.length == 1) && (! pair[0].equals("")))) {
				Toast.makeText(this, R.string.incorrect_number_of_replacement_pairs, Toast.LENGTH_LONG).show();
				return false;
			}
			if (pair.length == 2) {
				if (characters_conversion_definition.length() > 0) characters_conversion_definition += " ";
				characters_conversion_definition += String.format("%s %s", pair[0], pair[1]);
			}
		}
		SharedPreferences.Editor preferences_editor = PreferenceKeys.getPreferences(this).edit();
		preferences_editor.putString("character_conversions", characters_conversion_definition);
		preferences_editor.commit();
		// Reloads the table so the new replacements take effect at once.
		initializeLocalReplacements(this);
		return success;
	}
	
	@Override
	public void onClick(View view) {
		boolean success = true;
		// Only the accept button saves; a rejected table keeps the screen open for correction,
		// while cancel always closes it.
		if ((view.getId() == R.id.accept_button) && (!setCharactersConversion(((TextView) findViewById(R.id.characters_conversion)).getText().toString()))) success = false;
		if (success) finish();
	}
	public static HashMap<String, String> getCharactersConversion(Context context) {
		HashMap<String, String> characters_conversion_map = new HashMap<String, String>();
		String[] values = PreferenceKeys.getPreferences(context).getString("character_conversions", PreferenceKeys.CHARACTER_CONVERSIONS_DEFAULT).split("\\s+");
		// A key listed twice keeps its last value; an odd token count gives an empty map.
		if (values.length % 2 == 0) for(int i=0;i<values.length;i+=2) characters_conversion_map.put(values[i], values[i+1]);
		return characters_conversion_map;
	}
	
	public static void initializeLocalReplacements(Context context) {
		StringUtilities.setLocalReplacements(getCharactersConversion(context));
	}
}
