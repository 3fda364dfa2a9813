package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The phone screens' name for the library's ScrollView that reports its vertical scroll position.
 */
public class ListenerScrollView extends com.jalnetra.wearlibrary.wear.views.ListenerScrollView {

    /**
     * Only the layout-inflation constructor is offered, so this view needs an AttributeSet.
     */
    public ListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
