/*
 * Lets the user create a new photo file: tapping the image opens an ImageSelectionDialog that
 * delivers a cropped bitmap, and a name is typed in the text field. Accept, shown only when both
 * are present, writes the bitmap as PNG into the internal photos folder under the source folder
 * preference and returns its path in the NEW_PHOTO_PATHNAME extra. The result stays canceled
 * unless that save succeeds.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.briravex.objects.ImageSelectionDialog;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.FileUtilities;

public class PhotoSelectionActivity extends Activity implements TextWatcher, View.OnClickListener, ImageSelectionDialog.ImageSelectionDialogEnded {
	public static final String NEW_PHOTO_PATHNAME = "pathname";
	
	private static final String PNG_EXTENSION = ".png";
	/**
	 * Passed as both width and height to the dialog's show.
	 */
	private static final int PHOTO_CROP_SIZE = 768;
	
	private EditText iName;
	private View iAccept, iCancel;
	private ImageView iImage;
	private Bitmap iBitmap;
	private ImageSelectionDialog iImageSelectionDialog;
	
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate (saved_instance_state);
		setContentView(R.layout.photo_selection);
		setTitle(R.string.add_new_photo);
		iName = (EditText) findViewById (R.id.name);
		iName.addTextChangedListener(this);
		iAccept = findViewById(R.id.accept_button);
		iAccept.setOnClickListener(this);
		iCancel = findViewById(R.id.cancel_button);
		iCancel.setOnClickListener(this);
		iImage = (ImageView) findViewById(R.id.image);
		iImage.setOnClickListener(this);
		iBitmap = null;
		iImageSelectionDialog = null;
		setButtonsState();
		// Canceled by default so back, cancel or a failed save all return RESULT_CANCELED; only a
		// successful accept replaces it.
		setResult (Activity.RESULT_CANCELED);
        Main.log(this, "Class created");
	}
	
	public void onDestroy() {
		super.onDestroy ();
		if (iBitmap != null) BitmapUtilities.finalizeBitmap(iBitmap);
        Main.log(this, "Class destroyed");
	}
	
	private void setButtonsState() {
		// Rechecked on every text change and each new bitmap, so accept appears only with a
		// non-empty name and a chosen picture.
		iAccept.setVisibility((iName.getText().length() > 0) && (iBitmap != null) ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { setButtonsState(); }
	
	public void onActivityResult (int request_code, int result_code, Intent intent) {
		// Forwards only while a dialog is open and only results with its own request code; all
		// others are dropped.
		if ((iImageSelectionDialog != null) && (iImageSelectionDialog.isOwnActivityResult (request_code))) iImageSelectionDialog.onActivityResult (request_code, result_code, intent);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.accept_button:
				// FileUtilities.getFile builds the target from the source folder's internal photos
				// subfolder, the typed name and the .png extension.
				String pathname = FileUtilities.getFile (String.format ("%s/%s", PreferenceKeys.getPreferences (this).getString ("source_folder", PreferenceKeys.SOURCE_FOLDER_DEFAULT), getResources().getString(R.string.internal_photos_folder)), iName.getText().toString(), PNG_EXTENSION).getAbsolutePath();
				boolean correct = BitmapUtilities.setBitmap(this, iBitmap, pathname, Bitmap.CompressFormat.PNG);
		        Main.log(this, String.format("%s %s", (correct ? "Bitmap stored at file" : "Can't store bitmap in file"), pathname));
				Toast.makeText(this, correct ? R.string.photo_saved : R.string.photo_cant_be_saved, Toast.LENGTH_LONG).show();
				if (correct) {
					Intent intent = new Intent();
					intent.putExtra(NEW_PHOTO_PATHNAME, pathname);
					setResult (Activity.RESULT_OK, intent);
				}
				// The activity ends whether or not the save worked; the toast tells the user
				// which.
				finish ();
				break;
				
			case R.id.cancel_button: finish (); break;
			case R.id.image:
				iImageSelectionDialog = new ImageSelectionDialog(this, this);
				iImageSelectionDialog.show(PHOTO_CROP_SIZE, PHOTO_CROP_SIZE);
				break;
		}
	}

	@Override
	public void OnImageSelectionDialogConfirmed(Bitmap bitmap) {
		// Releases the previous pick before keeping the new one; clearing iImageSelectionDialog
		// stops later results from being forwarded.
		if (iBitmap != null) BitmapUtilities.finalizeBitmap(iBitmap);
		iBitmap = bitmap;
		iImage.setImageBitmap(iBitmap);
		iImageSelectionDialog = null;
		setButtonsState();
	}

	@Override
	public void OnImageSelectionDialogCancelled() { iImageSelectionDialog = null; }
}
