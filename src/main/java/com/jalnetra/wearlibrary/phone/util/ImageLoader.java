/*
 * Decodes an image file at a reduced size that fits a bounding box, turns it upright from its EXIF
 * orientation, and can PNG-encode the result. Sizing reads only the bounds first, picks a
 * power-of-two sample size, then decodes once more with it.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {

	public static byte[] loadImage(Context context, String path, int maxWidth, int maxHeight, boolean exact) throws IOException {
		Bitmap bitmap = loadImageBitmap(context, path, maxWidth, maxHeight, exact);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		baos.close();
		return baos.toByteArray();
	}

	public static Bitmap loadImageBitmap(Context context, String path, int maxWidth, int maxHeight, boolean exact) throws IOException {
		try {
			// Defaults to 1, meaning no turn, when the file has no readable orientation tag, so
			// any EXIF failure is ignored.
			float rotate = 1;
			try {
				ExifInterface exif = new ExifInterface(path);
				rotate = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			} catch (Exception e) {
			}
			int thumbWidth = maxWidth;
			int thumbHeight = maxHeight;
			// Orientations 6 and 8 are turned a quarter turn at the end, so the box is swapped now
			// to fit the upright image.
			switch (((int)rotate)) {
				case 6:
				case 8:
					thumbWidth = maxHeight;
					thumbHeight = maxWidth;
					break;
			}
		    BitmapFactory.Options options = new BitmapFactory.Options();  
		    options.inJustDecodeBounds = true;  
		    InputStream in = new FileInputStream(path);
		    BitmapFactory.decodeStream(in, null, options);
		    in.close();
		    int width = options.outWidth; 
		    int height = options.outHeight;  
		    float aspectRatio = ((float)width) / ((float)height);

		    // Calculate inSampleSize
	        int inSampleSize = 1;

	        // Halves while either side is still at least twice the box; e.g. 4000x3000 into
	        // 800x600 stops at sample 4 with 1000x750.
	        while((width / 2 >= thumbWidth) || (height / 2 >= thumbHeight))
	        {
	                width /= 2;
	                height /= 2;
	                inSampleSize *= 2;
	        }

	        // Then shrinks to fit while keeping the aspect ratio: 1000x750 becomes 800x600 here,
	        // which is the size exact mode rescales to.
	        if (height > thumbHeight) {
	        	height = thumbHeight;
	        	width = (int) (height * aspectRatio);
	        }
	        if (width > thumbWidth) {
	        	width = thumbWidth;
	        	height = (int) (width / aspectRatio);
	        }
			
		    BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inSampleSize = inSampleSize;
		    in = new FileInputStream(path);
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
	    	in.close();
	        if (bitmap == null) {
				throw new IOException("No image loaded for " + path);
	        } else {
	        	// Without exact, the sampled bitmap is returned as decoded and can be nearly twice
	        	// the box on each side.
	        	if (exact && (bitmap.getHeight() != height || bitmap.getWidth() != width)) {
	        		Bitmap shrinkBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	        		bitmap.recycle();
	        		bitmap = shrinkBitmap;
	        	}
	        }
			switch (((int)rotate)) {
			case 3:
				bitmap = BitmapHelper.rotateBitmap(bitmap, 180);
				break;
			case 6:
				bitmap = BitmapHelper.rotateBitmap(bitmap, 90);
				break;
			case 8:
				bitmap = BitmapHelper.rotateBitmap(bitmap, 270);
				break;
			}

	        return bitmap;
		}
	    catch(IOException e) {
	        throw e;
	    }
	    catch(Exception e) {
			throw new IOException(e);
		}
	}
	
}
