/*
 * Registers the app's one general notification channel with the system so that notifications can
 * use OTHER_NOTIFICATION_CHANNEL_ID.
 */
package com.jalnetra.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Help keep track of notification channel ids
 *
 */
public class NotificationChannels {

    public static final String OTHER_NOTIFICATION_CHANNEL_ID = "other";

    public static void init(Context context) {
        createChannel(context, OTHER_NOTIFICATION_CHANNEL_ID, "Other notifications",
                "All other notifications", NotificationManager.IMPORTANCE_DEFAULT);
    }

    protected static void createChannel(Context context, String id, String name, String description, int importance) {
        // Notification channels exist only from Android O. On older versions the method does
        // nothing. Calling it again with an existing id does not create a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
