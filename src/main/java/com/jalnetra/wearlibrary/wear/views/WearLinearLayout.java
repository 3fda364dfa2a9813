/*
 * LinearLayout base that records watch shape and screen size in the shared static WatchLayout
 * state and gives subclasses one hook, onApplyWatchLayout. The hook runs after attach and after
 * every insets pass, once WatchLayout has seen the view. Shape and full height come from
 * WatchLayout, while width and visible height are read live from the display metrics.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class WearLinearLayout extends LinearLayout {

    public WearLinearLayout(Context context) {
        super(context);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WatchLayout.init(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // WatchLayout gets the insets after the superclass has processed them. The incoming insets
        // object is what gets returned.
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        return insets;
    }

    // Empty by default. Subclasses re-apply shape-dependent margins here, and it may run several
    // times.
    protected void onApplyWatchLayout() {
    }

    public boolean isRoundWatch() {
        return WatchLayout.isRoundWatch;
    }

    public int getFullWatchScreenHeight() {
        return WatchLayout.fullWatchScreenHeight;
    }

    public int getFullWatchScreenWidth() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public int getVisibleWatchScreenHeight() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
