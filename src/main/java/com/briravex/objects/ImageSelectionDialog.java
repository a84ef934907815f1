/*
 * Runs a two-step image pick for the host activity. A dialog offers camera or gallery, and the
 * chosen app is started for a result. The picked image then goes to a crop app, and the cropped
 * file is loaded as a Bitmap and passed to the callback. The host must forward its activity
 * results here, using isOwnActivityResult to route them. One click listener serves both the source
 * dialog and the crop-app dialog, which iActiveDialog tells apart. The camera and crop output URIs
 * are kept in fields between starting each activity and handling its result.
 */
package com.briravex.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.briravex.contactphotosupdater.Main;
import com.briravex.contactphotosupdater.R;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.FileUtilities;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectionDialog implements DialogInterface.OnClickListener {
	// Request codes used with startActivityForResult
	public static final int PICK_FROM_CAMERA = 101;
	public static final int PICK_FROM_FILE = 102;
	public static final int CROP_FROM_FILE = 103;
	
	// Definitions for internal use
    private static final int SHOWING_SELECT_IMAGE_GET_APP = 0;
    /**
     * Values for iActiveDialog. onClick reads them to decide whether a tapped index refers to the
     * source list or to iCropOptions.
     */
    private static final int SHOWING_SELECT_IMAGE_CROP_APP = 1;
	
    // Nested types and definitions
	public interface ImageSelectionDialogEnded {
		/**
		 * Receives the bitmap loaded from the crop output file after the crop activity returns
		 * RESULT_OK.
		 */
		public void OnImageSelectionDialogConfirmed(Bitmap image);
		/**
		 * Called on the failure paths handled here: unavailable storage, no crop app, or an
		 * exception while starting an activity.
		 */
		public void OnImageSelectionDialogCancelled();
	}

    // Internal objects
	private Activity iActivity;
    /**
     * Set just before each dialog is shown, so onClick reads the tapped index against the right
     * list.
     */
    private int iActiveDialog;
    /**
     * Holds the crop apps listed in the chooser dialog, in the order the package manager returned
     * them. It is cleared and rebuilt on each crop with several apps.
     */
    private ArrayList<CropOption> iCropOptions;
	/**
	 * Holds the requested crop output size, sent as the outputX and outputY extras.
	 */
	private int iWidth, iHeight;
    /**
     * The camera URI is set when the camera is started, and the cropped URI is set in doCrop. The
     * result handler reads these fields instead of the returned intent.
     */
    private Uri iCameraCaptureFile, iCroppedCaptureFile;
	private ImageSelectionDialogEnded iCallback;

    // Implemented methods
	public ImageSelectionDialog(Activity activity, ImageSelectionDialogEnded callback) {
		iActivity = activity;
		iCallback = callback;
		iCropOptions = new ArrayList<CropOption>();
	}
	
	/**
	 * Stores the target size before showing the dialog so a later doCrop can use it. Item 0 is the
	 * camera entry and item 1 the gallery entry, matching the order onClick tests.
	 */
	public void show(int width, int height) {
    	AlertDialog dialog;
    	Resources resources = iActivity.getResources();
        AlertDialog.Builder builder;
        String[] items = { resources.getString(R.string.add_new_photo_from_camera),resources.getString(R.string.add_new_photo_from_gallery) };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(iActivity, android.R.layout.select_dialog_item, items);
        builder = new AlertDialog.Builder(iActivity); builder.setTitle(R.string.select_image);
        builder.setAdapter(adapter, this);
        dialog = builder.create();
		iWidth = width; iHeight = height;
		Main.log(this, "Showing select image app dialog");
		iActiveDialog = SHOWING_SELECT_IMAGE_GET_APP; 
        dialog.show();
	}
    
	private void executeCallback(boolean status, Bitmap image) {
		if (status) iCallback.OnImageSelectionDialogConfirmed(image);
		else iCallback.OnImageSelectionDialogCancelled();
	}

	private boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private static String getAbsolutePathFromUri(Uri uri) {
		String string = uri.toString();
		if (string.startsWith("file://")) string = string.substring(7);
		return string;
	}

	/**
	 * Handles only RESULT_OK results, so a cancelled camera, gallery or crop activity ends without
	 * calling either callback method. Camera results use the stored capture URI, gallery results
	 * use the URI in the returned intent, and both go on to doCrop.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case PICK_FROM_CAMERA:
	            	if (isExternalStorageAvailable()) {
		    			Main.log(this, "Image selected (from camera), trying to start crop app");
		    			doCrop(iCameraCaptureFile);
	            	} else {
	        			Main.log(this, "External storage isn't available, aborting");
	        			Toast.makeText(iActivity, R.string.external_storage_is_not_available, Toast.LENGTH_LONG).show();
	        			executeCallback(false, null);
	            	}
					break;
					
				case PICK_FROM_FILE:
	            	if (isExternalStorageAvailable()) {
		    			Main.log(this, "Image selected (from gallery), trying to start crop app");
		    			doCrop(data.getData());
	            	} else {
	        			Main.log(this, "External storage isn't available, aborting");
	        			Toast.makeText(iActivity, R.string.external_storage_is_not_available, Toast.LENGTH_LONG).show();
	        			executeCallback(false, null);
	            	}
					break;
					
				case CROP_FROM_FILE:
					// Reads the cropped image from the file URI given to the crop app, not from
					// data, and loads it with zero width and height arguments.
					String path = getAbsolutePathFromUri(iCroppedCaptureFile);
					Main.log(this, String.format("Image cropped (result is %s)", path));
					executeCallback(true, BitmapUtilities.getBitmap(iActivity, path, 0, 0));
					break;
			}
		}
	}
	
	/**
	 * Lets the host tell these request codes apart from its own before forwarding a result.
	 */
	public boolean isOwnActivityResult(int code) {
		boolean correct = false;
		
		switch (code) {
			case PICK_FROM_CAMERA:
			case PICK_FROM_FILE:
			case CROP_FROM_FILE:
				correct = true;
				break;
		}
		
		return correct;
	}
	
	/**
	 * Queries for crop activities first and reports cancellation when none exist. With one match
	 * the intent goes straight to that app. With several, a copy of the intent for each app is
	 * stored in iCropOptions, and a chooser dialog lets onClick start the chosen one.
	 */
	private void doCrop(Uri uri) {
		List<ResolveInfo> appList;
    	Intent cropIntent;

        cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        appList = iActivity.getPackageManager().queryIntentActivities(cropIntent, 0);
        if (appList.size() == 0) {
            Main.log(this, "Can't find application to crop mage");
        	Toast.makeText(iActivity, R.string.cant_find_image_to_crop_app, Toast.LENGTH_SHORT).show();
			executeCallback(false, null);
            return;
        }
        // The extras request a scaled 1:1 crop at iWidth by iHeight, written as PNG to a new temp
        // file instead of being returned in the result intent.
        cropIntent.setData(uri);
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("outputX", iWidth);
        cropIntent.putExtra("outputY", iHeight);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("output", iCroppedCaptureFile = Uri.fromFile(FileUtilities.createTempFile(iActivity, true)));
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        if (appList.size() == 1) {
        	ResolveInfo res = appList.get(0);
        	cropIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			Main.log(this, "Starting crop application (only one)");
			iActivity.startActivityForResult(cropIntent, CROP_FROM_FILE);
        } else {
            iCropOptions.clear();
            for (ResolveInfo res : appList) {
                CropOption co = new CropOption();
                co.title  = iActivity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                co.icon  = iActivity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                // Each option gets its own copy, so setting its component leaves the shared base
                // intent and the other options unchanged.
                co.appIntent= new Intent(cropIntent);
                co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name)); 
                iCropOptions.add(co);
            }
            // The adapter gets the application context, while the dialog builder uses the
            // activity.
            CropOptionAdapter adapter = new CropOptionAdapter(iActivity.getApplicationContext(), iCropOptions);
            AlertDialog.Builder builder = new AlertDialog.Builder(iActivity); builder.setTitle(R.string.choose_crop_app);
            builder.setAdapter( adapter, this);
    		Main.log(this, "Showing select crop app dialog");
    		iActiveDialog = SHOWING_SELECT_IMAGE_CROP_APP; 
            builder.create().show();
        } 
	}
	
    @Override
	public void onClick(DialogInterface dialog, int item) {
    	if (iActiveDialog == SHOWING_SELECT_IMAGE_GET_APP) {
	        /* Select image from camera or from gallery application */
	        if (item == 0) {
	        	/* Select image from camera */
	        	try {
	            	if (isExternalStorageAvailable()) {
		    			Main.log(this, "Trying to take image from camera");
	                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	                    // Saves the capture URI here so the PICK_FROM_CAMERA result can find the
	                    // photo without reading the returned intent.
	                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, iCameraCaptureFile = Uri.fromFile(FileUtilities.createTempFile(iActivity, true)));
	                    cameraIntent.putExtra("return-data", false);
	                    iActivity.startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
	            	} else {
	        			Toast.makeText(iActivity, R.string.external_storage_is_not_available, Toast.LENGTH_LONG).show();
	        			// Thrown so the missing-storage case shares the catch block that logs and
	        			// reports cancellation.
	        			throw new Exception("External storage isn't available");
	            	}
	        	} catch (Exception e) { 
	    			Main.log(this, e); 
	    			executeCallback(false, null); 
	        	}
	        } else {
	        	/* Select image from gallery */
	        	try {
    				Main.log(this, "Trying to select image from gallery");
	        		Intent intent = new Intent();
	                intent.setType("image/*");
	                intent.setAction(Intent.ACTION_GET_CONTENT);
	                // Wraps the get-content intent in a chooser so the user picks which app
	                // supplies the image.
	                iActivity.startActivityForResult(Intent.createChooser(intent, iActivity.getResources().getString(R.string.complete_action_using)), PICK_FROM_FILE);
        		} catch (Exception e) { 
        			Main.log(this, e); 
        			executeCallback(false, null); 
        		}
	        }
        } else if (iActiveDialog == SHOWING_SELECT_IMAGE_CROP_APP) {
        	/* Crop a camera/gallery picture with this application */
        	try {
				Main.log(this, "Trying to start crop application: " + iCropOptions.get(item).title);
				iActivity.startActivityForResult(iCropOptions.get(item).appIntent, CROP_FROM_FILE); 
    		} catch (Exception e) { 
    			Main.log(this, e); 
    			executeCallback(false, null); 
    		}
        }
	}
}
