// Stand-in for Chromium's NavigationController: loads URLs into a WebContents and moves through its
// back/forward history.
package org.chromium.content_public.browser;

public interface NavigationController {
    void loadUrl(LoadUrlParams params);

    boolean canGoBack();

    boolean canGoForward();

    void goBack();

    void goForward();
}
