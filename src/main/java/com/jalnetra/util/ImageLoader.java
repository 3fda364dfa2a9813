package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helper class for loading images
 */
public class ImageLoader {

    /**
     * Load an image from file and scale it to maximum 'width'x'height' pixels.
     *
     * @param context context used for loading images
     * @param filePath path of the image file
     * @param width maximum image width
     * @param height maximum image height
     * @param keepAspect scale the decoded bitmap to the computed size
     * @return (non null)
     * @throws IOException if image cannot be loaded
     */
    public static byte[] loadImage(final Context context, final String filePath, int width, int height, boolean keepAspect)
            throws IOException {
        Bitmap bitmap = loadImageBitmap(context, filePath, width, height, keepAspect);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Load an image from a file and scale it to maximum 'width'x'height' pixels.
     *
     * @param context context used for loading images
     * @param filePath path of the image file
     * @param width maximum image width
     * @param height maximum image height
     * @param keepAspect scale the decoded bitmap to the computed size
     * @return (non null)
     * @throws IOException if image cannot be loaded
     */
    public static Bitmap loadImageBitmap(final Context context, final String filePath, int width, int height,
            boolean keepAspect) throws IOException {
        // get orientation
        int orientation = 1;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // If EXIF data is missing or unreadable, orientation stays 1 (normal). parseInt on a
            // missing attribute throws, and the exception is swallowed.
            orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (Exception ex) {
            // ignore
        }
        // calculate image size...
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            // swap orientation
            int h = width;
            // For 90 and 270 degrees the stored pixels are sideways, so the bounds are swapped
            // before decoding. The rotation below then yields the requested width x height.
            width = height;
            height = h;
        }
        // load image
        Bitmap bitmap = loadImageBitmap(new InputStreamOpener() {
            @Override
            public InputStream openInputStream() throws IOException {
                return new FileInputStream(filePath);
            }
        }, width, height, keepAspect);
        // fix orientation
        switch (orientation) {
        // Rotation is applied after downsampling, so it works on the smaller bitmap.
        case ExifInterface.ORIENTATION_ROTATE_90:
            bitmap = BitmapHelper.rotateBitmap(bitmap, 90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            bitmap = BitmapHelper.rotateBitmap(bitmap, 180);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            bitmap = BitmapHelper.rotateBitmap(bitmap, 270);
            break;
        }
        return bitmap;
    }

    /**
     * Load an image from anywhere and scale it to maximum 'width'x'height' pixels.
     *
     * @param openInputStream opener for the image stream
     * @param width maximum image width
     * @param height maximum image height
     * @param keepAspect scale the decoded bitmap to the computed size
     * @return (non null)
     * @throws IOException if image cannot be loaded
     */
    public static byte[] loadImage(final InputStreamOpener openInputStream, int width, int height, boolean keepAspect)
            throws IOException {
        Bitmap bitmap = loadImageBitmap(openInputStream, width, height, keepAspect);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Load an image from anywhere and scale it to maximum 'width'x'height' pixels.
     *
     * @param openInputStream opener for the image stream
     * @param width maximum image width
     * @param height maximum image height
     * @param keepAspect scale the decoded bitmap to the computed size
     * @return (non null)
     * @throws IOException if image cannot be loaded
     */
    public static Bitmap loadImageBitmap(final InputStreamOpener openInputStream, int width, int height, boolean keepAspect)
            throws IOException {
        // open stream and read image dimensions
        InputStream in = openInputStream.openInputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions and allocates no pixels. The stream is then opened
        // again, so the opener must return a fresh stream on every call.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        final int intrinsicWidth = options.outWidth;
        final int intrinsicHeight = options.outHeight;
        // calculate sampling ratio
        int sampling = 1;
        int sampledWidth = intrinsicWidth;
        int sampledHeight = intrinsicHeight;
        final float aspect = (float) intrinsicWidth / intrinsicHeight;
        // Halves while either halved side still reaches the limit, which keeps inSampleSize a
        // power of two. Example: 4000x3000 into 1000x1000 gives sampling 2 (2000x1500), then 4
        // (1000x750), then stops. Each side ends below twice its limit.
        while ((sampledWidth / 2) >= width || (sampledHeight / 2) >= height) {
            sampling *= 2;
            sampledWidth /= 2;
            sampledHeight /= 2;
        }
        // take the minimum and maintain the aspect ratio
        if (sampledHeight > height) {
            sampledWidth = (int) (height * aspect);
            sampledHeight = height;
        }
        if (sampledWidth > width) {
            sampledWidth = width;
            sampledHeight = (int) (width / aspect);
        }
        // load scaled
        options = new BitmapFactory.Options();
        options.inSampleSize = sampling;
        in = openInputStream.openInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // A null decode (unsupported or corrupt data) becomes an IOException, so the return value
        // is never null.
        if (bitmap == null) {
            throw new IOException("No image loaded");
        }
        // The bitmap is rescaled to the clamped size only with keepAspect. Otherwise the caller
        // gets the power-of-two size, whose sides can be up to almost twice width and height.
        if (keepAspect && (bitmap.getHeight() != sampledHeight || bitmap.getWidth() != sampledWidth)) {
            Bitmap oldBitmap = bitmap;
            bitmap = Bitmap.createScaledBitmap(oldBitmap, sampledWidth, sampledHeight, true);
            // Only the scaled copy is returned, so the intermediate bitmap is freed at once. The
            // sizes differ here, so the copy is a separate bitmap.
            oldBitmap.recycle();
        }
        return bitmap;
    }

    /**
     * Helper interface for opening streams
     */
    public interface InputStreamOpener {

        /**
         * @return the input stream
         * @throws IOException if the stream can't be opened
         */
        InputStream openInputStream() throws IOException;
    }
}
