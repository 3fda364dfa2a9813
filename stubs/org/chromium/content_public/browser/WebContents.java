// Stand-in for Chromium's WebContents: a page being browsed, whose implementation lives on the
// native side (org.chromium.content_shell.ShadowShellManager here).
package org.chromium.content_public.browser;

import org.chromium.content.browser.WebContentsObserver;

public interface WebContents {
    String getUrl();

    String getTitle();

    NavigationController getNavigationController();

    void evaluateJavaScript(String script, JavaScriptCallback callback);

    void addObserver(WebContentsObserver observer);
}
