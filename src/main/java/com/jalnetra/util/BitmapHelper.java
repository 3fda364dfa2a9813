package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap cutting: round avatars, relative regions and rotation.
 */
public class BitmapHelper {

    /**
     * The data must be an image BitmapFactory can decode.
     */
    public static Bitmap createRoundBitmap(byte[] data) {
        return createRoundBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public static Bitmap createRoundBitmap(Context context, int res) {
        return createRoundBitmap(BitmapFactory.decodeResource(context.getResources(), res));
    }

    // The centred square of the bitmap cut to a circle, transparent outside it.
    private static Bitmap createRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The circle is drawn first as the mask. With SRC_IN, the bitmap then lands only where the
        // circle is, so the two draws must stay in this order.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The longer side gets a negative offset so the square is centred. For example, 200x100
        // gives size 100 and a left offset of -50.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return round;
    }

    /**
     * The part of the bitmap given by relativeRect (0..1 of its width and height), scaled down
     * when needed to fit maxWidth x maxHeight with its aspect kept.
     */
    public static Bitmap getBitmapRegion(Bitmap bitmap, int maxWidth, int maxHeight, RectF relativeRect) {
        // Fractions are truncated to whole pixels.
        Rect region = new Rect((int) (relativeRect.left * bitmap.getWidth()), (int) (relativeRect.top * bitmap.getHeight()),
                (int) (relativeRect.right * bitmap.getWidth()), (int) (relativeRect.bottom * bitmap.getHeight()));
        // The region is never enlarged. For example, a 400x200 region with a 100x100 limit takes
        // min(0.25, 0.5) = 0.25 and gives 100x50.
        float scale = Math.min(1f, Math.min(maxWidth / (float) region.width(), maxHeight / (float) region.height()));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height(), matrix, true);
    }

    // The bitmap turned clockwise by the given degrees.
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The result is sized to the rotated bounds, so 90 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
