/*
 * call numbers each scanned path from 1, in scan order, and openFile opens the path behind that
 * number straight from disk.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media provider (authority media). Android scans the file that an older
 * app gives the camera as its output, and hands the camera the content URI of that scan; this
 * provider lists each scanned file and serves it under such a URI.
 */
public class MediaProvider extends ContentProvider {
	private final List<String> iFiles = new ArrayList<String>();

	@Override
	public boolean onCreate() { return true; }

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (! method.equals("scan_file")) throw new IllegalArgumentException("Not served by the stand-in: " + method);
		iFiles.add(arg);
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + iFiles.size()));
		return result;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(iFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String sort_order) {
		// Queries are refused, though the phone's media provider answers them.
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selection_args) {
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selection_args) {
		throw new IllegalArgumentException("Not served by the stand-in: " + uri);
	}
}
