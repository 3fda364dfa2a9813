// Stand-in for Chromium's ContentView: the focusable view a web page is shown in (nothing is drawn here).
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentView extends FrameLayout {
    public static ContentView newInstance(Context context, ContentViewCore contentViewCore) {
        return new ContentView(context);
    }

    private ContentView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
