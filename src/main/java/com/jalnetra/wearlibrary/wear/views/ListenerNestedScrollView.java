package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * NestedScrollView telling its listener the new vertical scroll position as it scrolls.
 */
public class ListenerNestedScrollView extends NestedScrollView {
    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }

    private OnScrollListener listener;

    public ListenerNestedScrollView(Context context) {
        super(context);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Only one listener is kept: setting another replaces it, and null removes it.
        this.listener = listener;
    }

    // Largest scroll position: how far the content is taller than the visible area.
    public int getScrollRange() {
        // With no child there is nothing to scroll.
        if (getChildCount() == 0) {
            return 0;
        }
        // The range is never negative. For example, a 1000 px child in a 400 px view with 20 px
        // padding top and bottom gives 1000 - 360 = 640.
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the vertical position is passed, after super has updated it.
            listener.onScrollChanged(t);
        }
    }
}
