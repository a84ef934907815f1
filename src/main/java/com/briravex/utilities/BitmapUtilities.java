/*
 * Loads, scales, converts and saves bitmaps for the rest of the app, working on file paths, URLs
 * and in-memory Bitmap objects. getBitmap reads the image dimensions first through getBitmapSize,
 * picks a decode sample size from the limits, decodes, and may rescale through scaleBitmap;
 * createScaledBitmapCopy and createTemporalScaledBitmap chain that with setBitmap to write the
 * result to a file. Every public method catches its own exceptions, logs them through Main.log and
 * returns null, false or the input instead of throwing. Bitmaps that are only needed inside a
 * method are recycled through finalizeBitmap, so callers own only the bitmaps returned to them.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.briravex.contactphotosupdater.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtilities {
	/**
	 * Returns 0 when the length cannot be read; it is used only in the log message of getBitmap.
	 */
	private static long getFileSize(final String pathname) {
		long size = 0;
		try {
			size = new File(pathname).length();
		} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
		return size;
	}
	
    public static Size getBitmapSize(final Context context, final String pathname) {
    	Size ret = null;
    	Main.log(BitmapUtilities.class, String.format("Getting bitmap size from file '%s'", pathname));
    	try {
	    	// inJustDecodeBounds makes decodeFile fill outWidth and outHeight without allocating
	    	// pixels, so a large image can be measured cheaply; outWidth stays -1 when the file
	    	// cannot be decoded, which is turned into a logged exception and a null result.
	    	final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(pathname, options);
	        if (options.outWidth != -1) {
	        	Main.log(BitmapUtilities.class, String.format("Bitmap from file '%s' has an original size of %dx%d pixels", pathname, options.outWidth, options.outHeight));
	        	ret = new Size(options.outWidth, options.outHeight); 
	        } else throw new Exception("Can't decode bitmap file");
    	} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
        return ret;
    }

    public static Bitmap getBitmap(final Context context, final String pathname, final int maxWidth, final int maxHeight) {
    	int sample_size;
        Bitmap bitmap = null;
        Main.log(BitmapUtilities.class, String.format("Getting bitmap from file '%s' and size %d", pathname, getFileSize(pathname)));
        try {
	    	Size size = BitmapUtilities.getBitmapSize(context, pathname);
	    	if (size != null) {
		    	// A limit of zero means no limit on that side: for an 800x600 file with maxWidth 0
		    	// and maxHeight 300, max_width becomes 800, so only the height constrains the
		    	// sample size.
		    	int max_width = maxWidth, max_height = maxHeight;
		    	if (max_width == 0) max_width = size.getWidth();
		    	if (max_height == 0) max_height = size.getHeight();
	    		// When the image is within both limits it is decoded at full size (sample size 1);
	    		// otherwise the value Size.resize returns becomes the sample size, so with 4 the
	    		// decoder keeps every fourth pixel on each axis and a 4000x3000 file comes out as
	    		// 1000x750.
	    		sample_size = (size.isGreater(max_width, max_height))?size.resize(max_width, max_height):1;
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = sample_size;
	            bitmap = BitmapFactory.decodeFile(pathname, options);
	            if (bitmap != null) {
	            	// When Size.isLess reports the original size as less than the decoded one, the
	            	// decoded bitmap is rescaled to the original dimensions and the decoded copy
	            	// is recycled so that only the rescaled one stays in memory.
	            	if (size.isLess(bitmap.getWidth(), bitmap.getHeight())) {
		            	Bitmap resized_bitmap = BitmapUtilities.scaleBitmap(context, bitmap, size.getWidth(), size.getHeight());
		            	finalizeBitmap(bitmap);
		            	bitmap = resized_bitmap;
	            	}
	            }
	    	}
        } catch (Exception e) { Main.log(BitmapUtilities.class, e); }
        if (bitmap == null) Main.log(BitmapUtilities.class, String.format("Get bitmap from file '%s' returns null", pathname));
        else Main.log(BitmapUtilities.class, String.format("Get bitmap from file '%s' returns a %dx%d sized bitmap that ocupes %d bytes", pathname, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight()));
        return bitmap;
    }
	
	/**
	 * Compresses at quality 100 into the file, replacing its contents; the result is what compress
	 * reports, and the stream is closed in the finally block even if compress throws, in which
	 * case false is returned.
	 */
	public static boolean setBitmap(Context context, Bitmap bitmap, String pathname, CompressFormat format) {
		boolean success = false;
		try {
			FileOutputStream out = new FileOutputStream(new File(pathname));
			try {
			    boolean compressed = bitmap.compress(format, 100, out);
			    out.flush();
			    success = compressed;
			} finally { out.close(); }
		} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
		return success;
	}
	
	/**
	 * Downloads the image at url, decodes it in memory and writes it through the other setBitmap;
	 * the decoded bitmap is recycled once it is written. A null url, a failed connection or an
	 * undecodable body all give false.
	 */
	public static boolean setBitmap(Context context, String url, String pathname, CompressFormat format) {
		boolean success = false;
		if (url != null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.connect();
				try {
					InputStream in = connection.getInputStream();
					if (in != null)	{
						try {
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							if (bitmap != null) {
								success = BitmapUtilities.setBitmap(context, bitmap, pathname, format);
								BitmapUtilities.finalizeBitmap(bitmap);
							}
						} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
						in.close();
					}
				} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
				connection.disconnect();
			} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
		}
		return success;
	}

	public static void removeBitmap(String pathname) {
		try {
			File file = new File(pathname);
			if (file.exists()) file.delete();
		} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
	}
	
    /**
     * A ColorMatrix with saturation 0 maps each pixel to its gray level while the original is
     * drawn onto a new RGB_565 bitmap, which has no alpha channel; the original is left untouched
     * and null input returns null.
     */
    public static Bitmap toGrayScale(Bitmap bmpOriginal) {
    	Bitmap bmpGrayscale = null;
    	if (bmpOriginal != null) {
	    	try {        
		        int width, height;
		        height = bmpOriginal.getHeight();
		        width = bmpOriginal.getWidth();    
		        bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		        Canvas c = new Canvas(bmpGrayscale);
		        Paint paint = new Paint();
		        ColorMatrix cm = new ColorMatrix();
		        cm.setSaturation(0);
		        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		        paint.setColorFilter(f);
		        c.drawBitmap(bmpOriginal, 0, 0, paint);
	    	} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
    	}
        return bmpGrayscale;
    }

    public static Bitmap scaleBitmap(Context context, Bitmap originalBitmap, int destinationWidth, int destinationHeight) {
    	if (originalBitmap != null) {
	    	try {
	    		// Size.resize adjusts the Size to the destination box, and the width and height
	    		// read back afterwards are used for the scaled copy; on any failure the original
	    		// bitmap is returned unchanged.
	    		Size size = new Size(originalBitmap.getWidth(), originalBitmap.getHeight());
	    		size.resize(destinationWidth, destinationHeight);
	    		originalBitmap = Bitmap.createScaledBitmap(originalBitmap, size.getWidth(), size.getHeight(), true);
	    	} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
    	}
    	return originalBitmap;
    }

	/**
	 * Returns true only when decoding with the limits and writing to destinationPathname both
	 * succeed; the decoded bitmap is recycled after writing either way.
	 */
	public static boolean createScaledBitmapCopy(Context context, String sourcePathname, String destinationPathname, int maxWidth, int maxHeight, CompressFormat compressFormat) {
		boolean correct = false;
		try {
		    Bitmap bitmapSource = getBitmap(context, sourcePathname, maxWidth, maxHeight);
		    if (bitmapSource != null) {
		    	// Build a scaled bitmap, and store it
		    	correct = setBitmap(context, bitmapSource, destinationPathname, compressFormat);
		    	finalizeBitmap(bitmapSource);
		    }
		} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
		return correct;
	}
	
	public static String createTemporalScaledBitmap(final Context context, String pathname, int maxWidth, int maxHeight, final CompressFormat compressFormat) {
		String temporaryPathname = null;
		try {
			// The temporary file is created in the app's private files directory with prefix
			// "image-" and, since the suffix is null, the default ".tmp" suffix; it is deleted
			// when the scaled copy cannot be written, so a non-null result always names a written
			// file that the caller must delete.
			File temporaryFile = File.createTempFile("image-", null, context.getFilesDir());
			if (BitmapUtilities.createScaledBitmapCopy(context, pathname, temporaryFile.getAbsolutePath(), maxWidth, maxHeight, compressFormat))
				temporaryPathname = temporaryFile.getAbsolutePath();
			else temporaryFile.delete();
		} catch (Exception e) { Main.log(BitmapUtilities.class, e); }
		return temporaryPathname;
	}
	
	/**
	 * recycle frees the pixel memory, so the bitmap must not be drawn or read after this call;
	 * null is ignored.
	 */
	public static void finalizeBitmap(Bitmap bitmap) {
		if (bitmap != null) bitmap.recycle();
	}
}
