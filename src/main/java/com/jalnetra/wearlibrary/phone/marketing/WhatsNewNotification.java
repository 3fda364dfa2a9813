/*
 * Shows a notification after an upgrade, but only when the what's-new text has changed since it
 * was last shown. init hands a runnable to PackageUpgradedBroadcastReceiver, which runs it once
 * the user is present. The runnable compares the current text with the copy kept in private
 * preferences, saves the new text and the time, then posts a notification that opens the supplied
 * PendingIntent.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.util.ContextRunnable;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.util.PackageUpgradedBroadcastReceiver;

public class WhatsNewNotification {
  public static void init(Context context, final int notificationId, final int projectIconResourceId,
                          final int appNameResourceId, PendingIntent pendingIntent) {
    PackageUpgradedBroadcastReceiver.setPackageUpgradedRunnable(new ContextRunnable() {
      @Override
      public void run(Context context) {
        long t = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("WhatsNewNotification", Context.MODE_PRIVATE);
        String lastText = prefs.getString("lastText", "");
        String text = JalnetraWearApps.getWhatsNewText(context);
        if (!lastText.equals(text)) {
          // The text is saved before posting, so a later run with the same text shows nothing
          // again, even if posting failed.
          prefs.edit().putLong("lastShown", t).putString("lastText", text).commit();

          NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "other");
          builder.setContentTitle(context.getResources().getString(R.string.new_notification_title, context.getResources().getString(appNameResourceId)));
          builder.setContentText(context.getResources().getString(R.string.new_notification_message));
          builder.setSmallIcon(projectIconResourceId);
          builder.setContentIntent(pendingIntent);
          builder.setAutoCancel(true);
          builder.setDefaults(Notification.DEFAULT_ALL);

          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          // Posting again with the same notificationId replaces any earlier notification that has
          // that id.
          notificationManager.notify(notificationId, builder.build());
        }
      }
    });
  }
}
