/*
 * Handles the rating notification's actions on an IntentService worker thread. Both PendingIntents
 * target this service with an action extra and a source extra, and a reply chosen through remote
 * input overrides the action extra. A like removes the notification, opens the store listing and
 * logs the result. A dislike removes the notification, shows a success confirmation and logs.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

import java.util.Random;

public class RateNotificationIntentsService extends IntentService {

    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String ACTION_LIKE = "ACTION_LIKE";
    private static final String ACTION_DISLIKE = "ACTION_DISLIKE";
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";

    public static PendingIntent getLikeIntent(Context context, String source) {
        Intent like = new Intent(context, RateNotificationIntentsService.class);
        like.putExtra(EXTRA_ACTION, ACTION_LIKE);
        like.putExtra(EXTRA_SOURCE, source);
        // Random request codes keep the like and dislike PendingIntents apart. The two intents
        // differ only in their extras, so with the same request code the system would return one
        // shared PendingIntent carrying the first intent's extras.
        int uniquerequestCode = new Random().nextInt();
        return PendingIntent.getService(context, uniquerequestCode, like, 0);
    }

    public static PendingIntent getDislikeIntent(Context context, String source) {
        Intent dislike = new Intent(context, RateNotificationIntentsService.class);
        dislike.putExtra(EXTRA_ACTION, ACTION_DISLIKE);
        dislike.putExtra(EXTRA_SOURCE, source);
        int uniquerequestCode = new Random().nextInt();
        return PendingIntent.getService(context, uniquerequestCode, dislike, 0);
    }

    public RateNotificationIntentsService() {
        super(RateNotificationIntentsService.class.getName());
    }

    public RateNotificationIntentsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Present only when the Wear 2 reply action was used; any chosen text other than the
        // rate_like string counts as a dislike.
        if (RemoteInput.getResultsFromIntent(intent) != null && RemoteInput.getResultsFromIntent(intent).getCharSequence("android.intent.extra.TEXT") != null) {
            if (RemoteInput.getResultsFromIntent(intent).getCharSequence("android.intent.extra.TEXT").toString().equals(getString(R.string.rate_like))) {
                intent.putExtra(EXTRA_ACTION, ACTION_LIKE);
            } else {
                intent.putExtra(EXTRA_ACTION, ACTION_DISLIKE);
            }
        }

        if (ACTION_LIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            RateNotification.removeNotification(this);
            // On Wear 2 the store opens on the watch; otherwise the phone opens Google Play and
            // the watch shows a confirmation pointing there.
            if (VersionHelper.isAndroidWear2(this)) {
                WearIntents.openAppInStandalonePlayStore(this, getPackageName());
            } else {
                PhoneIntents.openGooglePlay(this, getPackageName());
                ConfirmAnimation.showOpenOnPhone(this, R.string.rate_msg_on_phone);
            }
            // The event label carries the source, for example "Liked from Settings".
            Analytics.logEvent(this, "Rating", "Liked from " + intent.getStringExtra(EXTRA_SOURCE));
        } else if (ACTION_DISLIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            RateNotification.removeNotification(this);
            ConfirmAnimation.showSuccess(this);
            Analytics.logEvent(this, "Rating", "Disliked from " + intent.getStringExtra(EXTRA_SOURCE));
        }
    }

}
