/*
 * Builds a vertical, scrollable form out of FormView rows. Each row is padded according to its
 * type, its neighbours, the watch shape and whether it opens the form. Rows go into an inner
 * container that paints each row's form background color behind it, except in ambient mode. The
 * keyboard and drawer come from the context, which must be a WearActivityBase, and init hooks both
 * to the scroll view. Paddings are set as rows are appended and recomputed for every row whenever
 * the watch layout is applied.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class FormActivityLayout extends WearLinearLayout implements AmbientView {

    private ListenerNestedScrollView scrollView;
    private LinearLayout container;
    /**
     * Holds a row waiting for a scroll until the next layout pass. showView sets it before layout,
     * and onLayout clears it.
     */
    private FormView scrollToView;
    /**
     * The container's onDraw reads this to skip the color bands in ambient mode.
     */
    private boolean isAmbient;

    public FormActivityLayout(Context context) {
        super(context);

        init();
    }

    public FormActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FormActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));

        // The inflated layout must contain a ListenerNestedScrollView with the
        // formActivityScrollView id, because the container is added to it below.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.form_activity_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        scrollView = (ListenerNestedScrollView) findViewById(R.id.formActivityScrollView);

        container = new WearLinearLayout(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Bands are drawn before super.onDraw so the children paint over them. A color of
                // 0 means the row gets no band.
                if (!FormActivityLayout.this.isAmbient) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child instanceof FormView) {
                            int color = ((FormView) child).getFormBackgroundColor();
                            if (color != 0) {
                                Paint paint = new Paint();
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(color);
                                // The first band starts at the container top and the last runs to
                                // its full height, so the container's own top and bottom padding
                                // take the colors of the first and last rows.
                                canvas.drawRect(
                                        0, (i == 0) ? 0 : child.getTop(),
                                        getWidth(), (i == getChildCount() - 1) ? getHeight() : child.getBottom(),
                                        paint);
                            }
                        }
                    }
                }

                super.onDraw(canvas);
            }
        };
        container.setOrientation(LinearLayout.VERTICAL);
        // Without this a LinearLayout skips onDraw, and the bands would never be painted.
        container.setWillNotDraw(false);
        scrollView.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getKeyboard().setAutoCollapseOnType(false);
        getKeyboard().registerContentView(scrollView);
        getDrawer().registerScrollView(scrollView);
    }

    /**
     * Casts the context, so this layout works only when created with a WearActivityBase context.
     */
    public Keyboard getKeyboard() {
        return ((WearActivityBase) getContext()).getKeyboard();
    }

    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    public void onActivityDestroy() {
        getKeyboard().onActivityDestroy();
    }

    public void clearViews() {
        container.removeAllViews();

        getKeyboard().setVisible(false, null);
    }

    public void appendView(FormView view) {
        appendView(view, false);
    }

    public void appendView(FormView view, boolean initialView) {
        view.setLayout(this);

        // The first row added is always treated as initial, whatever the flag says.
        if (container.getChildCount() == 0)
            initialView = true;

        if (initialView) {
            view.setIsInitialView();
        }

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only the new row and the one before it are re-padded. For example, appending at index 3
        // pads it with row 2 as previous and nothing next, then re-pads row 2 with row 1 before it
        // and the new row after.
        int newPosition = container.getChildCount() - 1;

        FormView lastVisible = newPosition <= 1 ? null : (FormView) container.getChildAt(newPosition - 2);
        FormView lastView = newPosition == 0 ? null : (FormView) container.getChildAt(newPosition - 1);

        updateViewPadding(view, lastView, null);
        if (lastView != null)
            updateViewPadding(lastView, lastVisible, view);
    }

    /**
     * Values are in dp. Left and right padding follow the watch shape, top and bottom follow the
     * row type and its neighbours, and full-screen rows get no padding at all.
     */
    private void updateViewPadding (FormView view, FormView prevView, FormView nextView) {
        float paddingLeftRight;
        float paddingTop;
        float paddingBottom = 0;

        if (view instanceof FormFullScreenView)
            paddingLeftRight = 0;
        else if (isRoundWatch())
            paddingLeftRight = 32;
        else
            paddingLeftRight = 10;

        if (view instanceof FormFullScreenView)
            paddingTop = 0;
        else if (view instanceof FormButton) {
            // Stacked buttons leave 10 dp between them (5 below the upper plus 5 above the lower),
            // while the outer edges of a button group get 10.
            if (prevView instanceof FormButton && nextView instanceof FormButton) {
                paddingTop = 5;
                paddingBottom = 5;
            }
            else if (nextView instanceof FormButton) {
                paddingTop = 10;
                paddingBottom = 5;
            }
            else if (prevView instanceof FormButton) {
                paddingTop = 5;
                paddingBottom = 10;
            }
            else {
                paddingTop = 10;
                paddingBottom = 10;
            }
        }
        else if (view instanceof FormTitleView)
            paddingTop = view.isInitialView() && isRoundWatch() ? 35 : 5;
        else if (view instanceof FormEditText || view instanceof FormTextView) {
            if (view.isInitialView())
                paddingTop = isRoundWatch() ? 25 : 5;
            else
                paddingTop = prevView instanceof FormTitleView ? 10 : 0;
            paddingBottom = nextView instanceof FormSeparator ? 0 : 10;
        }
        else if (view.isInitialView())
            paddingTop = isRoundWatch() ? 35 : 5;
        else
            paddingTop = 0;

        AndroidHelper.setPaddingTopDp(view, paddingTop);
        AndroidHelper.setPaddingBottomDp(view, paddingBottom);
        AndroidHelper.setPaddingLeftDp(view, paddingLeftRight);
        AndroidHelper.setPaddingRightDp(view, paddingLeftRight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The deferred scroll happens here, once row tops are known after layout.
        if (scrollToView != null) {
            scrollView.smoothScrollTo(0, scrollToView.getTop());
            scrollToView = null;
        }
    }

    /**
     * Before the first layout, row positions are unknown, so the target is stored for onLayout.
     * Only the last such request is kept.
     */
    protected void showView(FormView view) {
        if (isLaidOut())
            scrollView.smoothScrollTo(0, view.getTop());
        else
            scrollToView = view;
    }

    /**
     * Scrolls first so the row is brought into view as it is clicked.
     */
    private void clickView(FormView view) {
        showView(view);
        view.click();
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();

        // Leaves room at the bottom equal to the action bar height plus the watch chin height.
        AndroidHelper.setPaddingBottomDp(container, getDrawer().getActionBarHeightDp() + WatchLayout.watchChinHeight);

        // Every row is re-padded because the side and some top paddings depend on isRoundWatch.
        updateViewPaddings();
    }

    private void updateViewPaddings() {
        // Casts every child to FormView, so the container must hold only FormView rows.
        for (int i = 0; i < container.getChildCount(); i++) {
            FormView view = (FormView) container.getChildAt(i);
            FormView prevView = (i != 0) ? (FormView) container.getChildAt(i - 1) : null;
            FormView nextView = (i != container.getChildCount() - 1) ? (FormView) container.getChildAt(i + 1) : null;

            updateViewPadding(view, prevView, nextView);
        }
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);

        ViewGroup formViewContainer = container;

        for (int i = 0; i < formViewContainer.getChildCount(); i++) {
            View view = formViewContainer.getChildAt(i);
            if (view instanceof AmbientView)
                ((AmbientView) view).onEnterAmbient(ambientDetails);
        }

        // Set after the children switch, then invalidate redraws the container without the color
        // bands.
        isAmbient = true;
        formViewContainer.invalidate();
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));

        ViewGroup formViewContainer = container;

        for (int i = 0; i < formViewContainer.getChildCount(); i++) {
            View view = formViewContainer.getChildAt(i);
            if (view instanceof AmbientView)
                ((AmbientView) view).onExitAmbient();
        }

        isAmbient = false;
        formViewContainer.invalidate();
    }

    @Override
    public void onUpdateAmbient() {
        // Only the children are notified; this layout's own background stays as it is.
        ViewGroup formViewContainer = container;

        for (int i = 0; i < formViewContainer.getChildCount(); i++) {
            View view = formViewContainer.getChildAt(i);
            if (view instanceof AmbientView)
                ((AmbientView) view).onUpdateAmbient();
        }
    }
}
