/*
 * Posts the single browse notification on the watch. showNotification picks a tap target and a
 * large icon, then hands them to show, which builds a NotificationCompat with a wearable content
 * action and posts it. The decoded default background is cached in a static field on first use and
 * shared by later calls. With no URL, the tap opens FavoritesActivity, and an image sent from the
 * phone, scaled by createBackgroundImage, may replace the default. With a URL, the tap opens that
 * URL and the default background is used.
 */
package com.jalnetra.wearbrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class BrowseNotification {
    private static Bitmap defaultBackground;

    public static void showNotification(Context context, String url, byte[] background) {
        if (defaultBackground == null) {
            defaultBackground =
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_backgorund);
        }
        PendingIntent startIntent;
        if (url == null) {
            startIntent = PendingIntent.getActivity(
                    context,
                    0,
                    FavoritesActivity.getStartIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // A random request code makes each URL's PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier one that shares the
            // same request code.
            startIntent = PendingIntent.getActivity(
                    context,
                    new Random().nextInt(),
                    WebActivityStarter.getStartIntent(context, url),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (url == null) {
            Bitmap bitmap = null;
            if (background != null) bitmap = createBackgroundImage(background, 1.5f);
            // Falls back to the default when no bytes were sent or when they failed to decode.
            if (bitmap == null) bitmap = defaultBackground;
            // Both branches use the same fixed id, so each call replaces the notification already
            // shown.
            show(context,
                    214235423,
                    context.getString(R.string.notify_message),
                    R.drawable.ic_launcher,
                    bitmap,
                    startIntent);
        } else {
            show(context,
                    214235423,
                    url,
                    R.drawable.ic_launcher,
                    defaultBackground,
                    startIntent);
        }
    }

    private static void show(
            Context context,
            int id,
            String message,
            int icon,
            Bitmap largeIcon,
            PendingIntent startIntent
    ) {
        show(context, id, message, icon, largeIcon, true, startIntent);
    }

    private static void show(
            Context context,
            int id,
            String message,
            int icon,
            Bitmap largeIcon,
            boolean vibrate,
            PendingIntent startIntent
    ) {
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentText(message);
        if (vibrate) {
            notification.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (largeIcon != null) {
            notification.setLargeIcon(largeIcon);
        }
        // This action is set as the wearable content action (index 0), so the PendingIntent fires
        // from the notification itself. Its icon and title are left blank.
        NotificationCompat.Action openAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.empty,
                        "",
                        startIntent
                ).build();
        notification.extend(new NotificationCompat.WearableExtender()
                .addAction(openAction)
                .setContentAction(0));

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification.build());
    }

    /**
     * Decodes the bytes and centres the image on a white canvas scaled up by the given factor. For
     * example, 100x80 at 1.5 gives 150x120, with the image drawn at (25, 20). Returns null if
     * decoding fails, and recycles the decoded source once it has been drawn.
     */
    private static Bitmap createBackgroundImage(byte[] backgroundPng, float scale) {
        Bitmap image = BitmapFactory.decodeByteArray(backgroundPng, 0, backgroundPng.length);
        if (image == null) return null;
        int width = (int)(image.getWidth() * scale);
        int height = (int)(image.getHeight() * scale);
        Bitmap newImage = Bitmap.createBitmap(width, height, image.getConfig());
        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.drawBitmap(
                image,
                (width - image.getWidth()) / 2,
                (height - image.getHeight()) / 2,
                new Paint());
        image.recycle();
        return newImage;
    }


}
