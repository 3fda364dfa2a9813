package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Broadcasts, within the app, that the activity came to the foreground (onResume) or left it
 * (onPause).
 */
public class ActivityRunningBroadcaster {
    private static final String ACTION_ACTIVITY_RUNNING = "com.jalnetra.wear.ACTIVITY_RUNNING";
    private static final String EXTRA_ACTIVITY = "Activity";
    private static final String EXTRA_RUNNING = "Running";

    private final Activity activity;

    public ActivityRunningBroadcaster(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        // Both calls are made from the activity's own onResume and onPause.
        send(true);
    }

    public void onPause() {
        send(false);
    }

    private void send(boolean running) {
        Intent intent = new Intent(ACTION_ACTIVITY_RUNNING);
        // The package limits delivery to this app's receivers.
        intent.setPackage(activity.getPackageName());
        // Receivers tell the activities apart by their full class name.
        intent.putExtra(EXTRA_ACTIVITY, activity.getClass().getName());
        intent.putExtra(EXTRA_RUNNING, running);
        activity.sendBroadcast(intent);
    }
}
