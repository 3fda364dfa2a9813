// Stand-in for Chromium's ContentViewClient: the embedder's hooks into a ContentViewCore, all defaults.
package org.chromium.content.browser;

public class ContentViewClient {
}
