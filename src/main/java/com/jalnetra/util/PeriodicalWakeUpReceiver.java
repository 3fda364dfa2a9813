package com.jalnetra.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Receives a periodic alarm and triggers a callback
 */
public class PeriodicalWakeUpReceiver extends BroadcastReceiver {

    private static final String ACTION_ALARM = "com.jalnetra.RUNNING_ALARM";

    private static Context context;
    private static OnRunningListener listener;
    private static Handler handler;

    /**
     * Starts the alarm at intervals so that the app is kept running
     *
     * @param context the context
     * @param intervalMillis interval in milliseconds
     * @param listener listener called at each interval
     */
    public static void start(final Context context, final long intervalMillis, final OnRunningListener listener) {
        // Runs only once per process: the stored context marks it as started and nothing here
        // clears it.
        if (PeriodicalWakeUpReceiver.context != null) {
            return;
        }
        PeriodicalWakeUpReceiver.listener = listener;
        // The Handler binds to the calling thread's Looper, so start must be called on a looper
        // thread, and every listener call runs on that thread.
        PeriodicalWakeUpReceiver.handler = new Handler();
        PeriodicalWakeUpReceiver.context = context;
        // schedule the alarm after one second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                        .setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                intervalMillis,
                                intervalMillis,
                                getAlarmPendingIntent(context));

                listener.onRunning();
            }
        }, 1000);
    }

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent myIntent = new Intent(context, PeriodicalWakeUpReceiver.class);
        myIntent.setAction(ACTION_ALARM);
        // The same intent and request code 0 yield an equal PendingIntent on each call, so
        // AlarmManager treats them as the same alarm.
        return PendingIntent.getBroadcast(context, 0, myIntent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // check for given intent action
        if (intent.getAction().equals(ACTION_ALARM) && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRunning();
                }
            });
        }
    }

    /**
     * Listens for the periodic wake up
     */
    public interface OnRunningListener {

        /**
         * Called periodically
         */
        void onRunning();
    }
}
