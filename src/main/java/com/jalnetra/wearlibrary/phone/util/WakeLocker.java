package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.os.PowerManager;

import com.jalnetra.util.AndroidHelper;

/**
 * Holds one partial wake lock for the app; acquire() while it is held and release() without it do
 * nothing.
 */
public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            // Uses the application context, so the held lock keeps no activity alive.
            PowerManager pm = (PowerManager) AndroidHelper.getApplicationContext(context).getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalnetra:WakeLocker");
            // Acquired with no timeout; it is held until release().
            wakeLock.acquire();
        }
    }

    /**
     * Not counted per caller: one release ends the lock for everyone who acquired it.
     */
    public static synchronized void release() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
