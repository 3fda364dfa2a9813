package org.chromium.content.browser.test.util;

import android.app.Instrumentation;

/**
 * UI Utils for tests.
 */
public class UiUtils {
    /**
     * Settles down UI by waiting for any pending animation/resources are done loading.
     */
    public static void settleDownUI(Instrumentation instrumentation) throws InterruptedException {
        instrumentation.waitForIdleSync();
        // Fixed one-second pause after the idle sync, for animations and loads still running.
        Thread.sleep(1000);
    }
}
