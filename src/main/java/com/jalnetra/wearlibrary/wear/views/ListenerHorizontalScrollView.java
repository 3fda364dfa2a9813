package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView telling its listener the new horizontal scroll position as it scrolls.
 */
public class ListenerHorizontalScrollView extends HorizontalScrollView {
    public interface OnScrollListener {
        void onScrollChanged(int scrollX);
    }

    private OnScrollListener listener;

    public ListenerHorizontalScrollView(Context context) {
        super(context);
    }

    public ListenerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // Only the horizontal position is passed; vertical changes reach the listener with an
            // unchanged value.
            listener.onScrollChanged(l);
        }
    }
}
