package org.chromium.content.browser.test.util;

import android.content.Context;

import org.chromium.content.browser.ContentViewClient;

/**
 * This class contains various test helpers and implementations of methods that are called due to
 * native ContentViewClient events.
 */
public class TestContentViewClient extends ContentViewClient {
    /**
     * One helper per client, and final, so a test that fetches it once keeps observing every later
     * callback.
     */
    private final TestCallbackHelperContainer.OnStartContentIntentHelper
            mOnStartContentIntentHelper =
            new TestCallbackHelperContainer.OnStartContentIntentHelper();

    public TestContentViewClient() {
    }

    /**
     * @see ContentViewClient#onStartContentIntent(Context, String)
     */
    @Override
    public void onStartContentIntent(Context context, String contentUrl) {
        // Only the URL is recorded; the context argument is dropped.
        mOnStartContentIntentHelper.notifyCalled(contentUrl);
    }

    /**
     * @return The {@link TestCallbackHelperContainer.OnStartContentIntentHelper} for
     *         this client.
     */
    public TestCallbackHelperContainer.OnStartContentIntentHelper getOnStartContentIntentHelper() {
        // Always the same instance, so waiters see every notification.
        return mOnStartContentIntentHelper;
    }
}
