package com.jalnetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's background threads (loaders, queues, channels) answer. */
public final class MainLooper {

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. The 20 ms sleeps let background threads post
        // their results.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper for a while, so that work started in the background lands. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms, about one second, whether or not anything is pending.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
