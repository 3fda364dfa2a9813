package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Form row that FormActivityLayout gives no side or top padding, so it spans the whole width.
 */
public class FormFullScreenView extends FormView {

    /**
     * Adds no behaviour; FormActivityLayout drops the padding based on this type alone.
     */
    public FormFullScreenView(Context context) {
        super(context);
    }

    public FormFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormFullScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
