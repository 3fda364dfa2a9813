package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView telling its listener the new vertical scroll position as it scrolls.
 */
public class ListenerScrollView extends ScrollView {
    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }

    private OnScrollListener listener;

    public ListenerScrollView(Context context) {
        super(context);
    }

    public ListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Only one listener is kept: setting another replaces it, and null removes it.
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener runs after super, so the view already holds the new position.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the vertical position is passed.
            listener.onScrollChanged(t);
        }
    }
}
