// Stand-in for Chromium's GestureStateListener: told about scrolling and taps on a page.
package org.chromium.content_public.browser;

public abstract class GestureStateListener {
    public void onScrollOffsetOrExtentChanged(int scrollOffsetY, int scrollExtentY) {
    }

    public void onSingleTap(boolean consumed, int x, int y) {
    }
}
