/*
 * Installs a default uncaught-exception handler that reports the crash to HookController. It then
 * waits up to FLUSH_TIMEOUT_MS for ServerOut to flush and passes the exception on to whichever
 * handler was installed before.
 */
package com.raldavio.runtime.integrations;

import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.network.ServerOut;
import com.raldavio.runtime.util.RuntimeLog;

public class UncaughtExceptions {
    /**
     * Upper bound, in milliseconds, on how long the crashing thread blocks while flushing.
     */
    public static final int FLUSH_TIMEOUT_MS = 1500;

    public static void init() {
        // Captured before replacement, so the earlier handler still runs after the report.
        final Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    HookController.onUncaughtException(thread, ex);
                    long startTime = System.currentTimeMillis();
                    RuntimeLog.d("Flush", "Initiating uncaught exception flush.");
                    boolean flushSuccess = ServerOut.flush(FLUSH_TIMEOUT_MS);
                    if(flushSuccess) {
                        long elapsedTimeMs = System.currentTimeMillis() - startTime;
                        RuntimeLog.d("Flush", "Flush successful: elapsed " + elapsedTimeMs + "ms.");
                    }
                    else {
                        RuntimeLog.d("Flush", "Could not flush within allotted time of " + FLUSH_TIMEOUT_MS + "ms.");
                    }
                } catch (Throwable e) {
                    RuntimeLog.wtf("Runtime Error", e);
                }
                // Null when no default handler was set before init.
                if (existingHandler != null)
                    existingHandler.uncaughtException(thread, ex);
            }
        });
    }
}
