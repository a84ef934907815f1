/*
 * Shows a dialog with a title, description, optional image, a don't-show-anymore checkbox and up
 * to two buttons, and reports the outcome to per-button listeners. Setters called before onCreate
 * store their values in fields, which onCreate applies once the layout exists; later calls update
 * the views directly. A button click and a stop without a click both end in callListener, which
 * passes the checkbox state in an Intent to the listener for that result.
 */
package com.briravex.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.contactphotosupdater.Main;
import com.briravex.contactphotosupdater.R;

public class ShowMessageDialog extends Dialog implements View.OnClickListener {
	
	public static interface OnClickListener {
		public void onClick(int choiced_button, Intent result);
	}
	
	public static final String DONT_SHOW_ANYMORE = "dont_show_anymore";
	/**
	 * These values are also the indexes into iButtons and iListeners; only positive and negative
	 * have buttons in the layout, and the canceled slot holds the listener called from onStop.
	 */
	public static final int RESULT_POSITIVE = 0;
	public static final int RESULT_NEGATIVE = 1;
	public static final int RESULT_CANCELED = 2;
	
	private Context iContext;
	private String iDescription;
	private String iTitle;
	private String[] iButtons;
	private OnClickListener[] iListeners;
	/**
	 * iInitialized switches the setters from storing values to updating views; iClicked stops
	 * onStop from also reporting a cancel.
	 */
	private boolean iInitialized, iClicked, iShowDontShowAnymore;
	private int iImage;
	private Bitmap iBitmap;
	private Drawable iDrawable;
	
	public ShowMessageDialog(Context context) {
		super(context);
		iContext = context;
		iDescription = "";
		iTitle = "";
		iButtons = new String[] {"", "", ""};
		iListeners = new OnClickListener[3];
		iShowDontShowAnymore = true;
		iImage = 0;
		iBitmap = null;
		iDrawable = null;
		iInitialized = false;
		iClicked = false;
	}
	
    public void onCreate(Bundle saved_instance_state) {
    	super.onCreate(saved_instance_state);
    	setContentView(R.layout.show_message_dialog);
		// Set before the setters below so they write into the views rather than back into the
		// fields.
		iInitialized = true;
		setTitle(iTitle);
		setDescription(iDescription);
		setDontShowAnymore(iShowDontShowAnymore);
		initializeButton(RESULT_POSITIVE, R.id.positive);
		initializeButton(RESULT_NEGATIVE, R.id.negative);
		// Only one image is shown: a resource id wins over a bitmap, which wins over a drawable;
		// with none set the image view is hidden.
		if (iImage != 0) setImage(iImage);
		else if (iBitmap != null) setImage(iBitmap);
		else if (iDrawable != null) setImage(iDrawable);
	    else findViewById(R.id.image).setVisibility(View.GONE);
    	Main.log(this, "Class created");
    }
    
 	public void onStop() {
 		super.onStop();
 		// Without a prior button click this reports RESULT_CANCELED to the listener stored at
 		// index 2.
 		if (!iClicked) callListener(RESULT_CANCELED);
 		Main.log(this, "Class destroyed");
 	}
 	
 	private void callListener(int button) {
		Intent result = new Intent();
		// The checkbox state is sent with every result, cancel included; a null listener is
		// skipped.
		result.putExtra(DONT_SHOW_ANYMORE, ((CheckBox) findViewById(R.id.checkbox)).isChecked());
		if (iListeners[button] != null) iListeners[button].onClick(button, result);
    }

    public void setTitle(int resource_id) { setTitle(iContext.getResources().getString(resource_id)); }
    /**
     * Before onCreate the text is only stored; after it, super.setTitle is called so this method
     * doesn't call itself.
     */
    public void setTitle(String text) { if (!iInitialized) iTitle = text; else super.setTitle(text); }
    
	public void setDescription(int desc_resource_id) { setDescription(iContext.getResources().getString(desc_resource_id)); }
	public void setDescription(String description) {
		if (!iInitialized) iDescription = description;
		else ((TextView) findViewById(R.id.description)).setText(description);
	}
	
	public void setImage(int resource_id) {
		if (iInitialized) {
			ImageView view = (ImageView) findViewById(R.id.image);
			if (resource_id != 0) {
				view.setImageResource(resource_id);
				view.setVisibility(View.VISIBLE);
			} else view.setVisibility(View.GONE);
		} else iImage = resource_id;
	}
	
	public void setImage(Bitmap bitmap) {
		if (iInitialized) {
			ImageView view = (ImageView) findViewById(R.id.image);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				view.setVisibility(View.VISIBLE);
			} else view.setVisibility(View.GONE);
		} else iBitmap = bitmap;
	}
	
	public void setImage (Drawable drawable) {
		if (iInitialized) {
			ImageView view = (ImageView) findViewById(R.id.image);
			if (drawable != null) {
				view.setImageDrawable(drawable);
				view.setVisibility(View.VISIBLE);
			} else view.setVisibility(View.GONE);
		} else iDrawable = drawable;
	}
	
	public void setDontShowAnymore(boolean show) {
		if (!iInitialized) iShowDontShowAnymore = show;
		else findViewById(R.id.checkbox).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setButton(int which, int text_resource_id, OnClickListener listener) {
		setButton(which, iContext.getResources().getString(text_resource_id), listener);
	}

	public void setButton(int which, String text, OnClickListener listener) {
		// which must be 0, 1 or 2; index 2 stores only a cancel listener and has no button view.
		iButtons[which] = text;
		iListeners[which] = listener;
		if (iInitialized) {
			if (which == RESULT_POSITIVE) initializeButton(which, R.id.positive);
			else if (which == RESULT_NEGATIVE) initializeButton(which, R.id.negative);
		}
	}

	private void initializeButton (int which, int button_id) {
		Button button = (Button) findViewById(button_id);
		button.setOnClickListener(this);
		button.setText(iButtons[which]);
		// Empty text hides the button, and since texts start empty, a button that is never set
		// stays hidden.
		button.setVisibility((button.getText().length() > 0) ? View.VISIBLE : View.GONE);
	}


	public void onClick(View view) {
		Main.log(this, String.format("%s button clicked", view.getId() == R.id.positive ? "Positive" : "Negative"));
		// Set before dismiss because dismissing stops the dialog, and onStop would otherwise
		// report a cancel as well; the listener runs after the dialog is dismissed.
		iClicked = true;
		dismiss();
		callListener(view.getId() == R.id.positive ? RESULT_POSITIVE : RESULT_NEGATIVE);
	}
}
