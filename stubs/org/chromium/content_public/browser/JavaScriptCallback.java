// Stand-in for Chromium's JavaScriptCallback: receives the JSON result of evaluated JavaScript.
package org.chromium.content_public.browser;

public interface JavaScriptCallback {
    void handleJavaScriptResult(String jsonResult);
}
