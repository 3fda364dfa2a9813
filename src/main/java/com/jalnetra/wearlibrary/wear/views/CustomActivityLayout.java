/*
 * A full-screen frame that holds one content view at a time on the theme background and turns
 * black in ambient mode. setContentView replaces any previous child with one that fills the frame.
 * Leaving ambient mode restores the theme color by reading it again from the context.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

public class CustomActivityLayout extends FrameLayout implements AmbientView {

    public CustomActivityLayout(Context context) {
        super(context);

        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * All four constructors share this step, and onExitAmbient repeats the same lookup.
     */
    private void init() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
    }

    public void setContentView(int layoutId) {
        // The view is inflated with a null parent, so the layout root's own params are not kept.
        // The two-argument overload then adds it at match-parent size.
        setContentView(LayoutInflater.from(getContext()).inflate(layoutId, null));
    }

    public void setContentView(View contentView) {
        // Removing first keeps at most one child, so repeated calls swap the content instead of
        // stacking it.
        removeAllViews();
        addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
    }

    /**
     * Ambient updates change nothing, and the black background stays until exit.
     */
    @Override
    public void onUpdateAmbient() {
    }
}
