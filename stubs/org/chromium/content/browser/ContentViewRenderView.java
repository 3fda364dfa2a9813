// Stand-in for Chromium's ContentViewRenderView: the view the compositor draws the current
// ContentViewCore into. No page is rendered here, so it only keeps what it is given.
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

import org.chromium.ui.base.WindowAndroid;

public class ContentViewRenderView extends FrameLayout {
    private WindowAndroid mWindowAndroid;
    private ContentViewCore mContentViewCore;

    public ContentViewRenderView(Context context) {
        super(context);
    }

    public void onNativeLibraryLoaded(WindowAndroid windowAndroid) {
        mWindowAndroid = windowAndroid;
    }

    public void setCurrentContentViewCore(ContentViewCore contentViewCore) {
        mContentViewCore = contentViewCore;
    }
}
