// Stand-in for Chromium's ContentView: the focusable view a web page is shown in (nothing is drawn
// here); key events go to its ContentViewCore, and a drag scrolls the page through it, as the
// renderer would.
package org.chromium.content.browser;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ContentView extends FrameLayout {
    private final ContentViewCore mContentViewCore;
    private float mLastY;

    public static ContentView newInstance(Context context, ContentViewCore contentViewCore) {
        return new ContentView(context, contentViewCore);
    }

    private ContentView(Context context, ContentViewCore contentViewCore) {
        super(context);
        mContentViewCore = contentViewCore;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mContentViewCore.dispatchKeyEvent(event);
    }

    /**
     * Only drags reach the page, as scrolls; Chromium passes every touch event on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mContentViewCore.scrollBy((int) (mLastY - event.getY()));
        }
        mLastY = event.getY();
        return true;
    }
}
