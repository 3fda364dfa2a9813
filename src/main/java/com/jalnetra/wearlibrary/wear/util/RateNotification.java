/*
 * Posts a one-time notification asking the user to rate the app, once 48 hours have passed since
 * first install. init must run first to supply the notification id, icon and app name. Until then
 * the id stays at -1 and both showing and removing do nothing. The notification's actions lead to
 * RateNotificationIntentsService, which handles the like and dislike answers. On Wear 2 a single
 * action with two fixed reply choices is used; on older versions, separate like and dislike
 * actions are added.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.jalnetra.wearlibrary.R;

public class RateNotification {

    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms, which is 48 hours.
     */
    public static final int NOTIFICATION_TIME = 48 * 60 * 60 * 1000;
    /**
     * -1 means init has not been called; both the show path and the remove path check it.
     */
    private static int notificationId = -1;
    private static int launcherIcon;
    private static int appName;

    public static void init(Context context, int notificationId, int launcherIcon, int appName) {
        RateNotification.notificationId = notificationId;
        RateNotification.launcherIcon = launcherIcon;
        RateNotification.appName = appName;
    }

    public static void removeNotification(Context context) {
        if (notificationId != -1) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationId);
        }
    }

    /**
     * The "RateShown" flag is written before the notification is posted, so it appears at most
     * once while the preferences last. category is passed to the action intents as the source that
     * the service logs.
     */
    public static void mayShowRateNotification(Context context, String category) {
        if (notificationId == -1) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("Rate", Context.MODE_PRIVATE);
        if (!sp.getBoolean("RateShown", false)) {

            long duration = getInstallDuration(context);
            // getInstallDuration returns 0 when the package lookup fails, and 0 never passes this
            // check.
            if (duration > NOTIFICATION_TIME) {
                sp.edit().putBoolean("RateShown", true).commit();
                showNotification(context, category);
            }
        }
    }

    private static void showNotification(Context context, String category) {
        PendingIntent takeActionPI = RateNotificationIntentsService.getLikeIntent(context, category);
        if (VersionHelper.isAndroidWear2(context)) {
            PendingIntent defaultAction = RateNotificationIntentsService.getDislikeIntent(context, category);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "other")
                    .setSmallIcon(launcherIcon)
                    .setContentTitle(context.getString(appName))
                    .setContentText(context.getString(R.string.rate_message))
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            // The chosen text comes back in the remote input under the key below; the service
            // compares it with the rate_like string to decide.
            CharSequence[] inputs = new CharSequence[]{context.getString(R.string.rate_like), context.getString(R.string.rate_dislike)};
            // Free-form input and generated replies are off, so only the two choices can come
            // back, and either choice is delivered to the like PendingIntent.
            android.support.v4.app.NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.action_star, context.getString(R.string.rate), takeActionPI).addRemoteInput(new RemoteInput.Builder("android.intent.extra.TEXT")
                    .setAllowFreeFormInput(false)
                    .setLabel(context.getString(R.string.rate))
                    .setChoices(inputs).build())
                    .extend(new NotificationCompat.Action.WearableExtender().setHintLaunchesActivity(true).setHintDisplayActionInline(true))
                    .setAllowGeneratedReplies(false).build();

            notificationBuilder.extend(new NotificationCompat.WearableExtender().addAction(action));

            // Get an instance of the NotificationManager service
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Build the notification and issues it with notification manager.
            notificationManager.notify(notificationId, notificationBuilder.build());

        } else {
            PendingIntent dismissAction = RateNotificationIntentsService.getDislikeIntent(context, category);

            NotificationCompat.Action actionPhone = new NotificationCompat.Action.Builder(R.drawable.empty, "", takeActionPI).build();
            NotificationCompat.Action actionWearLike = new NotificationCompat.Action.Builder(R.drawable.action_like, context.getString(R.string.rate_like), takeActionPI).build();
            NotificationCompat.Action actionWearDislike = new NotificationCompat.Action.Builder(R.drawable.action_dislike, context.getString(R.string.rate_dislike), dismissAction).build();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "other")
                    .setSmallIcon(launcherIcon)
                    .setContentTitle(context.getString(appName))
                    .setContentText(context.getString(R.string.rate_message))
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            // The first action has no icon or title and is set as the content action at index 0,
            // so it is the action bound to the card itself and fires the like intent. Like and
            // dislike follow at indices 1 and 2.
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .addAction(actionPhone)
                    .setContentAction(0)
                    .addAction(actionWearLike)
                    .addAction(actionWearDislike);

            notificationBuilder.extend(wearableExtender);

            // Get an instance of the NotificationManager service
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Build the notification and issues it with notification manager.
            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }

    /**
     * Milliseconds since first install; for example, 50 hours gives 180,000,000, which is above
     * the threshold.
     */
    private static long getInstallDuration(Context context) {
        try {
            long currentTime = System.currentTimeMillis();
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return currentTime - firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


}
