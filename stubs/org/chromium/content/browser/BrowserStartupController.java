// Stand-in for Chromium's BrowserStartupController: starts the browser process and reports success
// on the main looper, as Chromium does once its startup tasks have run.
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.chromium.base.library_loader.ProcessInitException;

public class BrowserStartupController {
    public interface StartupCallback {
        void onSuccess(boolean alreadyStarted);

        void onFailure();
    }

    private static BrowserStartupController sInstance;
    private boolean mStarted;

    public static BrowserStartupController get(Context context) {
        if (sInstance == null) sInstance = new BrowserStartupController();
        return sInstance;
    }

    /**
     * Never fails in this stub, so onFailure is never called.
     */
    public void startBrowserProcessesAsync(final StartupCallback callback) throws ProcessInitException {
        final boolean alreadyStarted = mStarted;
        mStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(alreadyStarted);
            }
        });
    }
}
