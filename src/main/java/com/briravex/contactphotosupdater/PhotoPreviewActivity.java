/*
 * Shows a large preview of a photo file beside the contact's current photo and lets the user apply
 * the file to that contact. onResume loads both bitmaps once, taps on the image or the switch
 * button toggle between them, and the apply button starts PhotoContactsUpdater.applyPhoto, whose
 * progress and completion messages return through PreviewActivityHandler. During the apply a
 * progress dialog is shown and the controls are disabled until photoApplied re-enables them and
 * reloads the contact's photo.
 */
package com.briravex.contactphotosupdater;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.ContactUtilities;

public class PhotoPreviewActivity extends Activity implements View.OnClickListener {
	public static final String CONTACT_ID = "contact_id";
	public static final String CONTACT_IMAGE_PATHNAME = "photo_pathname";
	public static final String CONTACT_NAME = "contact_name";
	
	/**
	 * Used as both the width and height bound when loading the photo file.
	 */
	private static final int MAX_IMAGE_SIZE = 500;

	private ImageView iImageView;
	private View iSwitchImageButton, iApplyButton;
	private Bitmap iHiResBitmap, iLowResBitmap;
	private PhotoContactInterface iPhotoContactInterface;

	private ProgressDialog iProgressDialog;

	private Handler iHandler;
	/**
	 * iInitialized keeps later resumes from reloading the bitmaps; iApplyingPhoto keeps the apply
	 * button hidden while an apply runs.
	 */
	private boolean iInitialized, iShowingHiResImage, iApplyingPhoto;
	
	/**
	 * Receives messages from PhotoContactsUpdater.applyPhoto. PHOTO_CONTACTS_UPDATER_PROGRESS
	 * carries progress and total in arg1 and arg2. PHOTO_CONTACTS_APPLIED carries error count and
	 * total. It is created in onCreate, so it runs on the main thread.
	 */
	private class PreviewActivityHandler extends Handler {
        public void handleMessage (Message message) {
        	// After onDestroy the dialog is gone, and the apply's last messages have no screen to
        	// update.
        	if (iProgressDialog != null) switch (message.what) {
        		case PhotoContactsUpdater.PHOTO_CONTACTS_UPDATER_PROGRESS: photoApplyProgress (message.arg1, message.arg2); break;
        		case PhotoContactsUpdater.PHOTO_CONTACTS_APPLIED: photoApplied (message.arg1, message.arg2); break;
        	}
        }
    }
	
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.photo_preview);
		iHandler = new PreviewActivityHandler();
		// A missing id extra falls back to CONTACT_NOT_FOUND.
		iPhotoContactInterface = new PhotoContactInterface(this, getIntent().getLongExtra(CONTACT_ID, PhotoContactInterface.CONTACT_NOT_FOUND), getIntent().getStringExtra(CONTACT_NAME), getIntent().getStringExtra(CONTACT_IMAGE_PATHNAME));
		iImageView = (ImageView) findViewById(R.id.image);
		iImageView.setOnClickListener(this);
		((TextView) findViewById(R.id.text)).setText(ContactUtilities.getContactName(this, iPhotoContactInterface.getId()));
		iSwitchImageButton = findViewById(R.id.switch_image_button);
		iSwitchImageButton.setOnClickListener(this);
		iApplyButton = findViewById(R.id.apply_image_button);
		iApplyButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// A null dialog tells the handler that no apply is running, so its messages are ignored.
		iProgressDialog = null;
		iHiResBitmap = iLowResBitmap = null;
		iInitialized = iShowingHiResImage = iApplyingPhoto = false;
        Main.log(this, "Class created");
	}
	
	public void onDestroy() {
		if (iProgressDialog != null) iProgressDialog.dismiss();
		iProgressDialog = null;
		if (iLowResBitmap != null) BitmapUtilities.finalizeBitmap(iLowResBitmap);
		if (iHiResBitmap != null) BitmapUtilities.finalizeBitmap(iHiResBitmap);
		super.onDestroy ();
        Main.log(this, "Class destroyed");
	}
	
	public void onResume() {
		super.onResume ();
		if (! iInitialized) {
			iInitialized = true;
			// Only a missing or unreadable photo file ends the activity; a contact without a photo
			// just shows the default picture.
			if (! initializeBitmaps(true)) {
		        Main.log(this, "Photo file not found");
				Toast.makeText(this, R.string.photo_not_found, Toast.LENGTH_LONG).show();
				finish();
			} else {
				updatePreview(false);
			}
		}
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.image: updatePreview(! iShowingHiResImage); break;
			case R.id.switch_image_button: updatePreview(! iShowingHiResImage); break;
			case R.id.apply_image_button: applyPhoto(); break;
			case R.id.back: finish(); break;
		}
	}
	
	/**
	 * The low-res slot holds the contact's present photo, the large stock one if any, else the
	 * thumbnail, and the old one is released before replacement; if the contact has no photo the
	 * field keeps its previous value. The result reports only whether the photo file bitmap is
	 * loaded, so with hires_also false it reflects the earlier load.
	 */
	private boolean initializeBitmaps(boolean hires_also) {
		if (ContactUtilities.contactPhotoExists(this, iPhotoContactInterface.getId())) {
			if (iLowResBitmap != null) BitmapUtilities.finalizeBitmap(iLowResBitmap);
			iLowResBitmap = ContactUtilities.getLargeStockContactPhoto(this, iPhotoContactInterface.getId());
			if (iLowResBitmap == null) iLowResBitmap = ContactUtilities.getThumbnailStockContactPhoto(this, iPhotoContactInterface.getId());
		}
		if (hires_also) iHiResBitmap = BitmapUtilities.getBitmap(this, iPhotoContactInterface.getPhotoPathname(), MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
		return iHiResBitmap != null;
	}
	
	private void updatePreview(boolean show_hires_image) {
		if (show_hires_image) {
			iImageView.setImageBitmap(iHiResBitmap);
			((TextView) findViewById(R.id.switch_image_button_text)).setText(R.string.show_lowres_image);
			// Applying is offered only while the photo file is shown, and never while an apply is
			// underway.
			iApplyButton.setVisibility (iApplyingPhoto ? View.INVISIBLE : View.VISIBLE);
			
		} else {
			if (iLowResBitmap != null) {
				iImageView.setImageBitmap(iLowResBitmap);
			} else {
				iImageView.setImageResource(R.drawable.ic_contact_picture);
			}
			((TextView) findViewById(R.id.switch_image_button_text)).setText(R.string.show_hires_image);
			// Hidden on the current-photo view, so an apply always starts from a look at the file
			// being applied.
			iApplyButton.setVisibility(View.INVISIBLE);
		}
		iShowingHiResImage = show_hires_image;
	}
	
	/**
	 * Disabling the image and switch button keeps the photo file on screen until photoApplied
	 * re-enables them.
	 */
	private void applyPhoto() {
		iApplyButton.setEnabled (false);
		iSwitchImageButton.setEnabled (false);
		iImageView.setEnabled(false);
		iProgressDialog = new ProgressDialog (this);
		iProgressDialog.setTitle(R.string.applying_selection);
		iProgressDialog.setMessage(getResources().getString(R.string.processing_request));
		iProgressDialog.show();
		iApplyingPhoto = true;
		PhotoContactsUpdater.applyPhoto(this, iHandler, iPhotoContactInterface);
	}
	
	private void photoApplyProgress (int progress, int total) {
		iProgressDialog.setMessage(getResources().getString(R.string.applying_photo, progress, total));
	}
	
	private synchronized void photoApplied (int errors, int total) {
		// Any nonzero error count is reported as failure, whatever the total.
		if (errors != 0) { Toast.makeText(this, R.string.photo_cannot_be_applied, Toast.LENGTH_LONG).show(); }
		else { Toast.makeText(this, R.string.photo_applied, Toast.LENGTH_LONG).show(); }
		iProgressDialog.dismiss();
		iProgressDialog = null;
		iApplyButton.setEnabled (true);
		iSwitchImageButton.setEnabled (true);
		iImageView.setEnabled(true);
		// Reloads only the contact's current photo so the low-res view shows the applied result;
		// the photo file bitmap stays loaded.
		initializeBitmaps (false);
		iApplyingPhoto = false;
	}
}
