/*
 * A SeekBar that, on press and drag, asks its parent chain not to intercept touch events, so drags
 * move the bar rather than a scrolling or swiping container around it.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class VideoControllerSeekBar extends SeekBar {
    public VideoControllerSeekBar(Context context) {
        super(context);
    }

    public VideoControllerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoControllerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoControllerSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only press and move make the request; the framework clears it again once the gesture
        // ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getParent() instanceof ViewGroup)
                getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(event);
    }
}
