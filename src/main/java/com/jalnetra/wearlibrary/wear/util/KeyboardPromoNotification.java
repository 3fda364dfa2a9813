/*
 * Posts a notification that promotes a companion watch keyboard, rate-limited through a timestamp
 * kept in shared preferences. mayShowKeyboardPromoNotification is the entry point: it posts only
 * when more than the interval has passed since the stored time. The notification's action starts
 * KeyboardPromoNotificationIntentsService, which removes it again by the same notification id.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.wearlibrary.R;

/**
 * Shows the notification that tells the user that there is a companion
 * keyboard for wear.
 */
public class KeyboardPromoNotification {

    /**
     * Thirty days in milliseconds, 2,592,000,000. The long literal first factor keeps the product
     * from overflowing int, whose range it exceeds.
     */
    public static final long NOTIFICATION_TIME = 1000l * 60 * 60 * 24 * 30;

    /**
     * Posting and cancelling share this id, so a new post replaces an earlier one instead of
     * stacking.
     */
    private static int notificationId = 30001;

    public static void removeKeyboardPromoNotification(final Context context) {
        NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(notificationId);

    }

    public static void mayShowKeyboardPromoNotification(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("KeyboardPromo", Context.MODE_PRIVATE);
	    // A missing key reads as 0, so the first call on a device always posts the notification.
	    long lastShown = prefs.getLong("KeyboardPromoShownAt", 0);
	    long now = System.currentTimeMillis();

	    if (now - lastShown > NOTIFICATION_TIME) {
		    // The time is stored before posting and committed synchronously, so a second call
		    // right afterwards sees it and skips.
		    prefs.edit().putLong("KeyboardPromoShownAt", now).commit();
		    showNotification(context);
	    }
    }

    private static void showNotification(final Context context) {
        PendingIntent installKeyboardIntent = KeyboardPromoNotificationIntentsService.getInstallKeyboardIntent(context);

        // Extend the notification with the action to install the companion watch keyboard
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .addAction(
							new NotificationCompat.Action.Builder(R.drawable.action_install,
									context.getString(R.string.keyboard_promo_app_name),
									installKeyboardIntent)
									.extend(new NotificationCompat.Action.WearableExtender()
											.setHintLaunchesActivity(true)
											.setHintDisplayActionInline(true))
									.build());

        NotificationCompat.Builder notificationCompatBuilder =
                new NotificationCompat.Builder(context, "other")
			        .setSmallIcon(R.drawable.action_keyboard)
			        .setContentTitle(context.getString(R.string.keyboard_promo_app_name))
			        .setContentText(context.getString(R.string.keyboard_promo_message))
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .extend(wearableExtender);

        NotificationManager mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(notificationId, notificationCompatBuilder.build());
    }
}
