/*
 * Schedules a one-shot wall-clock alarm that broadcasts back to this receiver, carrying the
 * notification's text, icon and tap action as extras; onReceive then posts that notification.
 * schedule and clear both build a PendingIntent with the same component and request code 0. These
 * match because PendingIntent matching ignores extras, so a new schedule call replaces any earlier
 * alarm and clear cancels it.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.util.AndroidHelper;

public class AlarmNotification extends BroadcastReceiver {
    /**
     * One fixed notification ID, so each alarm's notification replaces the previous one instead of
     * stacking.
     */
    private static final int ID = 654806648;

    public static void clear(Context ctx){
        ctx = AndroidHelper.getApplicationContext(ctx);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, AlarmNotification.class);
        // This matches the PendingIntent built in schedule even without extras, so cancel removes
        // the pending alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }


    public static void schedule(Context ctx, long timeInMillis, int iconID, int msgID, int titleID, int textID, PendingIntent intent) {
        // Resolves the string resource IDs with the caller's context, then delegates to the String
        // overload.
        schedule(ctx, timeInMillis, iconID, ctx.getString(msgID), ctx.getString(titleID), ctx.getString(textID), intent);
    }


    public static void schedule(Context ctx, long timeInMillis, int iconID, String msg, String title, String text, PendingIntent intent) {
        ctx = AndroidHelper.getApplicationContext(ctx);
        Intent alarmIntent = new Intent(ctx, AlarmNotification.class);
        alarmIntent.putExtra("EXTRA_MSG", msg);
        alarmIntent.putExtra("EXTRA_TEXT", text);
        alarmIntent.putExtra("EXTRA_TITLE", title);
        alarmIntent.putExtra("EXTRA_ICON", iconID);
        alarmIntent.putExtra("EXTRA_INTENT", intent);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, so the
        // latest message is the one delivered.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the broadcast arrives once the device is next awake after
        // timeInMillis.
        am.set(AlarmManager.RTC, timeInMillis, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("EXTRA_MSG");
        String title = intent.getStringExtra("EXTRA_TITLE");
        String text = intent.getStringExtra("EXTRA_TEXT");
        // A missing icon extra falls back to 0.
        int icon = intent.getIntExtra("EXTRA_ICON", 0);
        PendingIntent pendingIntent = intent.getParcelableExtra("EXTRA_INTENT");
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // setAutoCancel dismisses the notification when tapped; the content intent is the
        // PendingIntent passed to schedule, and may be null.
        Notification notification = new Notification.Builder(context)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(icon)
            .setTicker(msg)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .build();
        nm.notify(ID, notification);
    }
}
