/*
 * IntentService behind a notification action: it opens a package's Play Store page on the phone
 * and shows an "open on phone" confirmation. getOpenGooglePlayIntent builds the PendingIntent that
 * carries the package name and an int message value as extras. onHandleIntent, which runs on the
 * service's worker thread, passes these to PhoneIntents.openGooglePlay and
 * ConfirmAnimation.showOpenOnPhone.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

public class WatchNotificationIntentsService extends IntentService {
    private static final String EXTRA_MSG = "EXTRA_MSG";
    private static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";

    public static PendingIntent getOpenGooglePlayIntent(Context context, int msg, String pakage) {
        Intent intent = new Intent(context, WatchNotificationIntentsService.class);
        intent.putExtra(EXTRA_MSG, msg);
        intent.putExtra(EXTRA_PACKAGE, pakage);
        // With the same request code and flags 0, getService would return an existing
        // PendingIntent that keeps its earlier extras; a random code makes each one distinct.
        return PendingIntent.getService(context, new Random().nextInt(), intent, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PhoneIntents.openGooglePlay(this, intent.getStringExtra(EXTRA_PACKAGE));
        // A missing message extra reads as 0.
        ConfirmAnimation.showOpenOnPhone(this, intent.getIntExtra(EXTRA_MSG, 0));
    }

    /**
     * The system instantiates services through a public no-argument constructor; the class name
     * becomes the worker thread's name.
     */
    public WatchNotificationIntentsService() {
        super(WatchNotificationIntentsService.class.getName());
    }

    public WatchNotificationIntentsService(String name) {
        super(name);
    }
}
