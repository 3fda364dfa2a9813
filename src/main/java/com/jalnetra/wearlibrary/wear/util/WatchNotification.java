/*
 * Posts a wearable notification with a text, a small icon, an optional large image and one action
 * that fires the given PendingIntent, and builds those large images. createBackgroundImage places
 * a picture in the centre of a white canvas whose size is the picture's size times a multiplier.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnetra.wearlibrary.R;

public class WatchNotification {
    /**
     * Shorthand that always vibrates.
     */
    public static void show(Context context, int id, String message, int imageId, Bitmap bgImage, PendingIntent onOpenPendingIntent) {
        show(context, id, message, imageId, bgImage, true, onOpenPendingIntent);
    }

    public static void show(Context context, int id, String message, int imageId, Bitmap bgImage, boolean isVibrate, PendingIntent onOpenPendingIntent) {
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(imageId)
                .setContentText(message);
        if (isVibrate)
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        if (bgImage != null)
            notificationBuilder.setLargeIcon(bgImage);
        // The action has an empty title; setContentAction(0) refers to it as the first action
        // added, so tapping the card itself fires it.
        Notification.Action onOpenAction = new Notification.Action.Builder(R.drawable.empty, "", onOpenPendingIntent).build();
        notificationBuilder.extend(new Notification.WearableExtender()
                .addAction(onOpenAction)
                .setContentAction(0));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the existing notification.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Returns null when the bytes can't be decoded. Example: a 100x80 picture with multiplier 1.5
     * gives a 150x120 canvas and is drawn at (25, 20), leaving a white border; a multiplier below
     * 1 gives negative offsets and crops the edges.
     */
    public static Bitmap createBackgroundImage(byte[] pictureBytes, float backgroundSizeMultiplier) {
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
        if (srcBitmap == null)
            return null;
        int width = (int) (srcBitmap.getWidth() * backgroundSizeMultiplier);
        int height = (int) (srcBitmap.getHeight() * backgroundSizeMultiplier);
        Bitmap backBitmap = Bitmap.createBitmap(width, height, srcBitmap.getConfig());
        Canvas canvas = new Canvas(backBitmap);
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xFFFFFFFF);
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, bgPaint);
        canvas.drawBitmap(srcBitmap, (width - srcBitmap.getWidth()) / 2, (height - srcBitmap.getHeight()) / 2, new Paint());
        // The decoded source is recycled, so only the returned bitmap remains usable.
        srcBitmap.recycle();
        return backBitmap;
    }
}
