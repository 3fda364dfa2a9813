package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the rows of a FormActivityLayout: knows its layout, whether it is the form's initial
 * view, and the colour of the band the layout paints behind it (0 for none).
 */
public class FormView extends WearLinearLayout {
    private FormActivityLayout layout;
    private boolean isInitialView;
    private int formBackgroundColor;

    public FormView(Context context) {
        super(context);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set by the layout. Until then, show() does nothing.
     */
    public void setLayout(FormActivityLayout layout) {
        this.layout = layout;
    }

    /**
     * One way only: nothing clears the flag.
     */
    public void setIsInitialView() {
        isInitialView = true;
    }

    public boolean isInitialView() {
        return isInitialView;
    }

    public int getFormBackgroundColor() {
        return formBackgroundColor;
    }

    public void setFormBackgroundColor(int color) {
        // Before the view is attached there is no parent to redraw, and the colour shows at the
        // next draw.
        formBackgroundColor = color;
        // The band is drawn by the container holding this view.
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    // Subclasses with an action perform it here.
    public void click() {
    }

    // Text of the row's action, null for rows without one.
    public String getActionText() {
        return null;
    }

    // Scrolls the form to this view.
    public void show() {
        // A view not yet in a layout is not scrolled to.
        if (layout != null) {
            layout.showView(this);
        }
    }
}
