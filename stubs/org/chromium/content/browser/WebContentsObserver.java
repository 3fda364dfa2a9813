// Stand-in for Chromium's WebContentsObserver: told by the native side about a WebContents' loads.
package org.chromium.content.browser;

import org.chromium.content_public.browser.WebContents;

public abstract class WebContentsObserver {
    public WebContentsObserver(WebContents webContents) {
        webContents.addObserver(this);
    }

    public void didStartLoading(String url) {
    }

    public void didFinishLoad(long frameId, String validatedUrl, boolean isMainFrame) {
    }
}
