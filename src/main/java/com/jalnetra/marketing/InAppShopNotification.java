/*
 * Schedules one shop notification with AlarmManager and posts it when the alarm fires. schedule
 * packs the texts, icon and tap intent as extras into a broadcast aimed at this receiver, and
 * onReceive unpacks them and builds the notification. Every alarm uses the same component and
 * request code 0, so a new schedule replaces any earlier one and clear cancels whichever is
 * pending.
 */
package com.jalnetra.marketing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.util.AndroidHelper;

public class InAppShopNotification extends BroadcastReceiver {
    /**
     * A fixed id, so each notification posted here replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 654806648;

    private static final String EXTRA_MSG = "EXTRA_MSG";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_INTENT = "EXTRA_INTENT";

    public static void clear(Context context) {
        final Context appContext = AndroidHelper.getApplicationContext(context);

        // Cancel scheduled pending intent
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context
                .ALARM_SERVICE);
        // Matches the scheduled PendingIntent by component and request code, since extras are not
        // part of the match, so an intent without extras is enough to cancel the alarm. A
        // notification that has already been posted is not removed.
        final PendingIntent sender = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, InAppShopNotification.class), PendingIntent
                .FLAG_UPDATE_CURRENT);
        alarmManager.cancel(sender);
    }

    public static void schedule(Context context, long time, int icon, int message, int title,
                                int ticker, PendingIntent intent) {
        // Resolves the string resource ids through the caller's context before storing them as
        // extras.
        schedule(context, time, icon, context.getString(message), context.getString(title),
                context.getString(ticker), intent);
    }

    public static void schedule(Context context, long time, int icon, String message,
                                String title, String ticker, PendingIntent intent) {
        final Context appContext = AndroidHelper.getApplicationContext(context);

        // Schedule pending intent
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context
                .ALARM_SERVICE);
        final Intent sequenceIntent = new Intent(appContext, InAppShopNotification.class);
        sequenceIntent.putExtra(EXTRA_MSG, message);
        sequenceIntent.putExtra(EXTRA_TEXT, ticker);
        sequenceIntent.putExtra(EXTRA_TITLE, title);
        sequenceIntent.putExtra(EXTRA_ICON, icon);
        sequenceIntent.putExtra(EXTRA_INTENT, intent);

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so the
        // most recent texts win.
        final PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, sequenceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake the device. A time already in the past fires
        // immediately.
        alarmManager.set(AlarmManager.RTC, time, sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String msg = intent.getStringExtra(EXTRA_MSG);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String text = intent.getStringExtra(EXTRA_TEXT);
        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_INTENT);
        // If the extra is missing the icon is 0.
        final int icon = intent.getIntExtra(EXTRA_ICON, 0);

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The tap opens the PendingIntent given to schedule, and auto-cancel removes the
        // notification once it is tapped.
        final Notification notification = new NotificationCompat.Builder(context, "other")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(icon)
                .setTicker(msg)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
