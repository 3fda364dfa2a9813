package org.chromium.content.browser.test.util;

import android.app.Instrumentation;
import android.content.Context;

import org.chromium.content.app.ContentApplication;

/**
 * Application-related utilities for tests.
 */
public class ApplicationUtils {

    /**
     * Waits on the main thread until library dependencies for the tests being run has been
     * initialized on a background thread and this initialization operation is finished.
     */
    public static boolean waitForLibraryDependencies(final Instrumentation instrumentation)
            throws InterruptedException {
        // Returns CriteriaHelper's result, so the caller learns whether the library dependencies
        // were ready before polling stopped.
        return CriteriaHelper.pollForUIThreadCriteria(new Criteria() {

            @Override
            public boolean isSatisfied() {
                Context context = instrumentation.getTargetContext();
                // Early in startup the context or application context may still be null; report
                // "not ready" instead of throwing.
                if (context == null) return false;
                if (context.getApplicationContext() == null) return false;
                // The cast assumes the target application is a ContentApplication; any other type
                // throws ClassCastException.
                ContentApplication contentApplication =
                        (ContentApplication) context.getApplicationContext();
                return contentApplication.areLibraryDependenciesInitialized();
            }
        });
    }
}
