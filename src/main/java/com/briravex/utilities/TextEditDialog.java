/*
 * Shows a dialog with a title, description, an editable text field and up to two buttons, and
 * hands the entered text to per-button listeners in an Intent under USER_TEXT. Setters called
 * before onCreate store values that onCreate applies; later calls change the views. Each text
 * change rechecks whether the positive button is enabled, which depends on setAcceptEmpty, and
 * passes the new text to an optional OnTextChange callback. A stop without a button click reports
 * RESULT_CANCELED.
 */
package com.briravex.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.contactphotosupdater.Main;
import com.briravex.contactphotosupdater.R;

public class TextEditDialog extends Dialog implements View.OnClickListener, TextWatcher {
	public static interface OnClickListener {
		public void onClick(int clicked_button, Intent result);
	}
	
	public static interface OnTextChange {
		public void onTextChange(String new_text);
	}
	
	public static final String USER_TEXT = "user_text";
	public static final int RESULT_POSITIVE = 0;
	public static final int RESULT_NEGATIVE = 1;
	public static final int RESULT_CANCELED = 2;
	
	private Context iContext;
	private String iDescription;
	private String iDefaultText;
	private String iTitle;
	private String[] iButtons;
	private OnClickListener[] iListeners;
	private OnTextChange iOnTextChange;
	/**
	 * iAcceptEmpty starts true, so the positive button stays enabled on empty text until
	 * setAcceptEmpty(false) is called.
	 */
	private boolean iAcceptEmpty, iInitialized, iClicked;

	public TextEditDialog(Context context) {
		super(context);
		iContext = context;
		iDescription = "";
		iTitle = "";
		iButtons = new String[] {"", "", ""};
		iListeners = new OnClickListener[3];
		iOnTextChange = null;
		iAcceptEmpty = true;
		iInitialized = false;
		iClicked = false;
	}
	
    public void onCreate(Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	setContentView(R.layout.text_edit_dialog);
		iInitialized = true;
		((EditText) findViewById(R.id.text)).addTextChangedListener(this);
		setTitle(iTitle);
		setDescription(iDescription);
		// iDefaultText stays null if never set; the field then starts empty and the positive
		// button is enabled only when empty text is accepted.
		setDefaultText(iDefaultText);
		initializeButton(RESULT_POSITIVE, R.id.positive);
		initializeButton(RESULT_NEGATIVE, R.id.negative);
    	Main.log(this, "Class created");
    }
    
 	public void onStop() {
 		super.onStop();
 		// Reports RESULT_CANCELED, with the current text, when the dialog stops without a button
 		// click.
 		if (!iClicked) callListener(RESULT_CANCELED);
 		Main.log(this, "Class destroyed");
 	}
 	
 	private void callListener(int button) {
		Intent result = new Intent();
		result.putExtra(USER_TEXT, ((EditText) findViewById(R.id.text)).getText().toString());
		if (iListeners[button] != null) iListeners[button].onClick(button, result);
    }

    public void setTitle(int resource_id) { setTitle(iContext.getResources().getString(resource_id)); }
    public void setTitle(String text) { if (!iInitialized) iTitle = text; else super.setTitle(text); }
    
	public void setDescription(int desc_resource_id) { setDescription(iContext.getResources().getString(desc_resource_id)); }
	public void setDescription(String description) {
		if (!iInitialized) iDescription = description;
		else ((TextView) findViewById(R.id.description)).setText(description);
	}
	
	public void setDefaultText(int main_text_resource_id) { setDefaultText(iContext.getResources().getString(main_text_resource_id)); }
	public void setDefaultText(String text) {
		if (!iInitialized) iDefaultText = text;
		else {
			((EditText) findViewById(R.id.text)).setText(text);
			// Rechecks the positive button for the new text.
			setPositiveButtonState(text);
		}
	}

	public void setButton(int which, int text_resource_id, OnClickListener listener) {
		setButton(which, iContext.getResources().getString(text_resource_id), listener);
	}

	public void setButton(int which, String text, OnClickListener listener) {
		iButtons[which] = text;
		iListeners[which] = listener;
		if (iInitialized) {
			// Index 2 (RESULT_CANCELED) has no button view and only stores the listener used from
			// onStop.
			if (which == RESULT_POSITIVE) initializeButton(which, R.id.positive);
			else if (which == RESULT_NEGATIVE) initializeButton(which, R.id.negative);
		}
	}

	private void initializeButton (int which, int button_id) {
		Button button = (Button) findViewById(button_id);
		button.setOnClickListener(this);
		button.setText(iButtons[which]);
		button.setVisibility((button.getText().length() > 0) ? View.VISIBLE : View.GONE);
	}
	
	public void setAcceptEmpty (boolean accept_empty) {
		iAcceptEmpty = accept_empty;
		// After creation the rule is applied to the current text at once; before that, onCreate
		// applies it through setDefaultText.
		if (iInitialized) setPositiveButtonState(((EditText) findViewById(R.id.text)).getText().toString());
	}

	public void setOnTextChangedListener(OnTextChange callback) {
		iOnTextChange = callback;
	}

	public void onClick(View view) {
		Main.log(this, String.format("%s button clicked", view.getId() == R.id.positive ? "Positive" : "Negative"));
		// Set before dismiss because dismissing stops the dialog, and onStop would otherwise also
		// report a cancel.
		iClicked = true;
		dismiss();
		callListener(view.getId() == R.id.positive ? RESULT_POSITIVE : RESULT_NEGATIVE);
	}

	private void setPositiveButtonState(String text) {
		Button button = (Button) findViewById(R.id.positive);
		// Enabled when empty text is accepted or the text has at least one character; null counts
		// as empty.
		button.setEnabled((iAcceptEmpty) || ((text != null) && (text.length() > 0)));
	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the text from the view rather than the CharSequence argument; this runs for user
		// edits and setText calls alike.
		String text = ((EditText) findViewById(R.id.text)).getText().toString();
		setPositiveButtonState(text);
		if (iOnTextChange != null) iOnTextChange.onTextChange(text);
	}
}
