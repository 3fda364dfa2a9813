/*
 * Action drawer that adjusts its layout from watch shape information. On attach and on each window
 * insets pass it first gives itself to WatchLayout, then applies its own adjustment. Before API
 * level M on round watches it sets two private padding fields of WearableActionDrawer by
 * reflection.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Build;
import android.support.wearable.view.drawer.WearableActionDrawer;
import android.util.AttributeSet;
import android.view.WindowInsets;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

import java.lang.reflect.Field;

public class CompatActionDrawer extends WearableActionDrawer {
    public CompatActionDrawer(Context context) {
        super(context);
        init();
    }

    public CompatActionDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompatActionDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        // Returns the insets as computed by the superclass for this pass.
        return super.onApplyWindowInsets(insets);
    }

    private void onApplyWatchLayout() {
        // Padding is changed only below API M and only when WatchLayout reports a round watch;
        // otherwise nothing happens.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(WatchLayout.isRoundWatch) {
                // Adjust the private paddings of the superclass on round watches
                try {
                    Field f = this.getClass().getSuperclass().getDeclaredField("mLeftPadding");
                    f.setAccessible(true);
                    // Values are given in dp and converted to pixels, e.g. density 2 gives a left
                    // padding of 100 px and a first item top padding of 40 px.
                    f.setInt(this, (int)(50 * getResources().getDisplayMetrics().density));
                    f = this.getClass().getSuperclass().getDeclaredField("mFirstItemTopPadding");
                    f.setAccessible(true);
                    f.setInt(this, (int)(20 * getResources().getDisplayMetrics().density));
                } catch (NoSuchFieldException e) {
                    // If a field is missing or not writable the superclass paddings stay as they
                    // were, with no error raised.
                    return;
                } catch (IllegalAccessException e) {
                    return;
                }
            }
        }
    }

    private void init() {

    }
}
