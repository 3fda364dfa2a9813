package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.wearable.view.drawer.WearableDrawerLayout;
import android.util.AttributeSet;

/**
 * The drawer layout of ActivityDrawer (activity_drawer layout): a WearableDrawerLayout.
 */
public class CompatDrawerLayout extends WearableDrawerLayout {

    public CompatDrawerLayout(Context context) {
        super(context);
    }

    /**
     * The constructor the inflater uses for the activity_drawer layout. This class adds nothing to
     * WearableDrawerLayout.
     */
    public CompatDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompatDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
