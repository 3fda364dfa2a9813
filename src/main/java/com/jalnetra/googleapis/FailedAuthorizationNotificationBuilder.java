package com.jalnetra.googleapis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Notification telling that the account must sign in again; it opens the app's launch activity.
 */
public class FailedAuthorizationNotificationBuilder {
    /**
     * One id serves for posting, cancelling and the PendingIntent request code, so a new notice
     * replaces the last one and cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 4352;

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    public static void sendNotification(Context context, String account) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent needs nothing filled in by the receiver, so the PendingIntent is made
        // immutable.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE);
        // Posted on the "other" channel; from API 26 a channel of that id must exist or nothing is
        // shown.
        Notification notification = new NotificationCompat.Builder(context, "other")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(context.getString(R.string.resignin_required, account))
                .setContentIntent(pending)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
