package com.jalnetra.util;

import android.content.Context;

/**
 * A runnable that takes the context as parameter
 *
 */
public interface ContextRunnable {

    /**
     * Receives the context when it runs, so the runnable does not have to hold one.
     */
    void run(Context context);
}
