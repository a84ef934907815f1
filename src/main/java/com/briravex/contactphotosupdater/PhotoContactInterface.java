/*
 * Models a contact id paired with a photo file as a node in a tree, holding its display name,
 * photo path and selection flags. addChild keeps parent and child links consistent, and selection
 * changes run down the tree recursively. The thumbnail is either loaded afresh on every request or
 * loaded once and held until finalizeThumbnail releases it, depending on the photos-cache
 * preference.
 */
package com.briravex.contactphotosupdater;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.ContactUtilities;

import java.util.ArrayList;
import java.util.List;

public class PhotoContactInterface {
	/**
	 * Default id for a missing contact; being below MIN_CONTACT_ID, it makes isValid false.
	 */
	public static final long CONTACT_NOT_FOUND = -1;
	private static final long MIN_CONTACT_ID = 1;
	private static final int MAX_THUMBNAIL_SIZE = 70;
	
	private long iId;
	private String iDisplayName, iCompareableDisplayName;
	private String iPhotoPathName;
	
	/**
	 * iSelectedSaved keeps the real selection while iTemporarySelected forces iSelected to true,
	 * so unsetTemporarySelected can restore it.
	 */
	private boolean iSelected, iSelectedSaved, iTemporarySelected, iMarkedForDeletion;
	
	private PhotoContactInterface iParent;
	private List<PhotoContactInterface> iChilds;
	
	private Bitmap iThumbnail;
	
	PhotoContactInterface(Context context, long id, String display_name, String photo_pathname) {
		iId = id;
		iDisplayName = display_name;
		iPhotoPathName = photo_pathname ;
		iSelected = false;
		iSelectedSaved = false;
		iTemporarySelected = false;
		iChilds = new ArrayList<PhotoContactInterface>();
		iParent = null;
		iThumbnail = null;
		iMarkedForDeletion = false;
		// Must follow the iDisplayName assignment, since the comparable name is prepared from it.
		setCompareableDisplayName(context);
	}
	
	protected void finalize() throws Throwable {
		finalizeThumbnail();
	}
	
	public void finalizeThumbnail() {
		if (iThumbnail != null) {
			BitmapUtilities.finalizeBitmap(iThumbnail);
			iThumbnail = null;
		}
	}

	public long getId() { return iId; }
	public String getDisplayName() { return iDisplayName; }
	public String getPhotoPathname() { return iPhotoPathName; }
	public Uri getContactUri() { return ContactUtilities.getContactUri(iId); }
	
	public boolean isValid() { return getId() >= MIN_CONTACT_ID; }
	
	public boolean isSelected() { return iSelected; }
	/**
	 * Selecting cascades to every descendant, but deselecting leaves the children as they are.
	 */
	public void setSelected(boolean selected) {
		iSelected = selected;
		if (iSelected) {
			if (hasChilds()) { for (PhotoContactInterface pci : getChilds()) { pci.setSelected(true); }}
		}
	}
	
	public boolean isTemporarySelected() { return iTemporarySelected; }
	public void setTemporarySelected() {
		iSelectedSaved = iSelected;
		iTemporarySelected = true;
		iSelected = true;
		if (hasChilds()) { for (PhotoContactInterface child_contact_data : getChilds()) { child_contact_data.setTemporarySelected(); }}
	}
	
	/**
	 * Only nodes still temporarily selected are restored, and their children the same way.
	 */
	public void unsetTemporarySelected() {
		if (isTemporarySelected()) {
			iTemporarySelected = false;
			iSelected = iSelectedSaved;
			for (PhotoContactInterface child_contact_data : getChilds()) { child_contact_data.unsetTemporarySelected(); }
		}
	}
	
	/**
	 * A valid id applies by itself; an invalid one applies if any descendant does. Example: id -1
	 * with one child of id 5 gives true, with no children false.
	 */
	public boolean isApplicable() {
		boolean result = true;
		
		if (! isValid()) {
			result = false;
			if (hasChilds()) { for (PhotoContactInterface child_contact_data : getChilds()) { if (child_contact_data.isApplicable()) { result = true; break; }}}
		}
		return result;
	}
	
	public boolean hasChilds() { return ! iChilds.isEmpty(); }
	public List<PhotoContactInterface> getChilds() { return iChilds; }
	/**
	 * Removing from the previous parent first keeps a node in one child list; re-adding to the
	 * same parent moves it to the end.
	 */
	public void addChild(PhotoContactInterface contact_data) {
		if (contact_data.iParent != null) { contact_data.iParent.iChilds.remove(contact_data); }
		iChilds.add(contact_data);
		contact_data.iParent = this;
	}
	
	public PhotoContactInterface getParent() { return iParent; }
	public boolean hasParent() { return iParent != null; }
	
	/**
	 * The gray copy replaces the loaded bitmap, which is released at once so only one bitmap is
	 * returned.
	 */
	private Bitmap getPhoto(Context context, int width, int height,  boolean grayed) {
		Bitmap bitmap;
		
		bitmap = BitmapUtilities.getBitmap(context, getPhotoPathname(), width, height);
		if (grayed) {
			Bitmap grayed_bitmap = BitmapUtilities.toGrayScale(bitmap);
			BitmapUtilities.finalizeBitmap(bitmap);
			bitmap = grayed_bitmap;
		}
		return bitmap;
	}
	
	/**
	 * With caching off each call loads a new bitmap and keeps nothing; otherwise the first call
	 * fills iThumbnail and later calls return it, so the gray or colour choice made then holds
	 * until finalizeThumbnail clears it.
	 */
	public Bitmap getThumbnail(Context context) {
		Bitmap bitmap;
		
		if (PreferenceKeys.getPreferences(context).getString("use_photos_cache", PreferenceKeys.USE_PHOTOS_CACHE_DEFAULT).equals(PreferenceKeys.NO_PHOTOS_CACHE)) {
			bitmap = getPhoto(context, MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE, ! isApplicable() && PreferenceKeys.getPreferences(context).getBoolean("gray_unmatched_photos", PreferenceKeys.GRAY_UNMATCHED_PHOTOS_DEFAULT));
		} else {
			if (iThumbnail == null)
				iThumbnail = getPhoto(context, MAX_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE, ! isApplicable() && PreferenceKeys.getPreferences(context).getBoolean("gray_unmatched_photos", PreferenceKeys.GRAY_UNMATCHED_PHOTOS_DEFAULT));
			bitmap = iThumbnail;
		}
		return bitmap;
	}
	
	public boolean isMarkedForDeletion() { return iMarkedForDeletion; }
	public void setMarkedForDeletion(boolean marked) { iMarkedForDeletion = marked; }
	
	public String getCompareableDisplayName() { return iCompareableDisplayName; }
	public void setCompareableDisplayName(Context context) { iCompareableDisplayName = PreferenceKeys.CompareableStrings.prepare(context, iDisplayName); }
}
