/*
 * Floating system-overlay drawer with three window states: a narrow full-height strip on the right
 * edge (the handle), a full-screen window showing the content, or a zero-size hidden window. add()
 * places the handle. A tap on the handle hides the window for a second, while a drag from it grows
 * the window to full size and slides the content in from the right as the finger moves. On release
 * the drawer opens or closes by position, and an open drawer closes itself after ten seconds
 * without touches or when dragged from its left edge. Each state is applied by building fresh
 * WindowManager layout params and updating this view in place, or adding it the first time.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

import java.lang.reflect.Field;

public class OverlayDrawerWindow extends FrameLayout {
    private static final int OPEN_CLOSE_SLOP = 50;
    /**
     * Movement in dp below which a release counts as a tap, and above which a left-edge touch on
     * an open drawer becomes a close drag.
     */
    private static final int TOUCH_SLOP = 10;
    private static final int CLOSE_HANDLE_SIZE = 30;
    /**
     * Width of the right-edge strip window while closed; also used to turn strip-local touch x
     * into full-window x.
     */
    private static final int HANDLE_SIZE = 30; // dp 

    private Runnable showHandleRunnable;
    private Runnable autoCloseRunnable;
    /**
     * Touch x where the current gesture began, in full-window pixels; set to -1 once a close drag
     * is claimed.
     */
    private float downX;
    private boolean isDragging;
    private boolean isOpen;
    private boolean swipeEnabled = true;
    /**
     * Tells showHandle whether the view is already attached, so it updates the layout instead of
     * adding the view a second time.
     */
    private boolean added;
    /**
     * Set when a down on an open drawer lands in the left close strip, so a later move can become
     * a close drag.
     */
    private boolean closeHandleTouch;

    public OverlayDrawerWindow(Context context) {
        super(context);
        // Runs before any drawer method reads the WatchLayout screen sizes.
        WatchLayout.init(context);

        showHandleRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isOpen) {
                    showHandle();
                }
            }
        };

        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };
    }

    public void setContentView(View view) {
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * showHandle runs while added is still false, so it adds the view to the WindowManager;
     * setting the flag first would call updateViewLayout on a view not yet added.
     */
    public void add() {
        showHandle();
        added = true;
    }

    /**
     * Cancels pending handle and auto-close posts and any running slide before detaching, so none
     * of them act on the removed window; clearing added lets a later add() attach again.
     */
    public void remove() {
        removeCallbacks(showHandleRunnable);
        removeCallbacks(autoCloseRunnable);
        getContentView().animate().cancel();
        getWindowManager().removeView(this);
        added = false;
    }

    public void close() {
        if (isOpen) {
            getContentView().setTranslationX(0);
            getContentView().setAlpha(1f);

            closeDrawer();
        }
    }

    /**
     * Parks the content one screen width to the right at half opacity, the same pose a drag starts
     * from, before animating it in.
     */
    public void open() {
        if (!isOpen) {
            getContentView().setTranslationX(WatchLayout.fullWatchScreenWidth);
            getContentView().setAlpha(0.5f);

            openDrawer();
        }
    }

    /**
     * isOpen is cleared before the 200 ms slide, so the interceptor ignores touches during it; the
     * window shrinks back to the strip only when the slide ends.
     */
    private void closeDrawer() {
        isOpen = false;

        getContentView().animate().translationX(WatchLayout.fullWatchScreenWidth).alpha(0.5f).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showHandle();
                    }
                }).start();
    }

    /**
     * The window is made full-screen before the slide so the content is visible while it moves;
     * RecyclerViews are laid out again once it stops.
     */
    private void openDrawer() {
        isOpen = true;

        showFull();

        getContentView().animate().translationX(0).alpha(1f)
                .setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                fixRoundScrollbars(getContentView());
            }
        }).start();

        scheduleAutoClose();
    }

    /**
     * Depth-first walk that requests a new layout for each RecyclerView found; a RecyclerView's
     * own children are not searched.
     */
    private void fixRoundScrollbars(View view) {
        if (view instanceof RecyclerView) {
            // re-layout recycler views
            view.requestLayout();
        } else if (view instanceof ViewGroup) {
            // search for recycler views on the content
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                fixRoundScrollbars(parent.getChildAt(i));
            }
        }
    }

    /**
     * Removing first keeps one pending close, so each call moves the deadline to ten seconds from
     * now; getHandler() needs the view attached.
     */
    private void scheduleAutoClose() {
        getHandler().removeCallbacks(autoCloseRunnable);
        getHandler().postDelayed(autoCloseRunnable, 10000);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        scheduleAutoClose();
        if (!isOpen) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();

                // Down in the left close strip (60 px at density 2) is remembered but not
                // intercepted, so children still get taps there.
                if (isOpen && ev.getX() < CLOSE_HANDLE_SIZE * getResources().getDisplayMetrics().density) {
                    closeHandleTouch = true;
                    return false;
                }

                closeHandleTouch = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger moves more than TOUCH_SLOP dp horizontally (20 px at density 2),
                // the gesture is taken from the children and onTouchEvent drives it as a drag.
                if (closeHandleTouch && Math.abs(downX - ev.getX()) > getResources().getDisplayMetrics().density * TOUCH_SLOP) {
                    // this is a drag to close event
                    closeHandleTouch = false;
                    downX = -1;
                    isDragging = true;
                    return true;
                }
                break;
            default:
                closeHandleTouch = false;
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scheduleAutoClose();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOpen) {
                    // init drag
                    showFull();
                    getContentView().setTranslationX(WatchLayout.fullWatchScreenWidth);
                    getContentView().setAlpha(0.5f);

                    isDragging = true;
                    // Converts strip-local x into full-window x: at width 320 px and density 2 the
                    // strip is 60 px wide and starts at 260, so a touch at 20 is recorded as 280.
                    downX = event.getX() + (WatchLayout.fullWatchScreenWidth - HANDLE_SIZE * getContext().getResources().getDisplayMetrics().density);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;

                    // On a closed drawer a release within TOUCH_SLOP dp of the start is a tap,
                    // which hides the window for one second. Otherwise the release x decides: an
                    // open drawer stays open only if released within 50 dp of the left edge, and a
                    // closed one opens if released at least 50 dp left of the right edge; at width
                    // 320 px and density 2, an opening drag opens when released at x 220 or less.
                    if (!isOpen && Math.abs(event.getX() - downX) <= getResources().getDisplayMetrics().density * TOUCH_SLOP) {
                        // register as click
                        hideTemporary();
                    } else if ((isOpen && event.getX() <= OPEN_CLOSE_SLOP * getResources().getDisplayMetrics().density)
                            || (!isOpen && event.getX() <= WatchLayout.fullWatchScreenWidth - OPEN_CLOSE_SLOP * getResources().getDisplayMetrics().density)) {
                        // open
                        openDrawer();
                    } else {
                        // close 
                        closeDrawer();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A closed drawer starts following only once the finger is at least HANDLE_SIZE dp
                // from the left edge. The content's left edge tracks the finger, and opacity falls
                // linearly from 1 at x 0 to 0.5 at the right edge, for example 0.75 at x 160 of
                // 320.
                if (isDragging && (isOpen || event.getX() >= HANDLE_SIZE * getResources().getDisplayMetrics().density)) {
                    getContentView().setTranslationX(event.getX());
                    getContentView().setAlpha(1f - event.getX() * 0.5f / WatchLayout.fullWatchScreenWidth);
                }
                break;
        }

        return false;
    }

    private View getContentView() {
        return getChildAt(0);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void showFull() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WatchLayout.fullWatchScreenWidth, WatchLayout.fullWatchScreenHeight,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.LEFT;

        disableAnimations(lp);

        requestApplyInsets();
        getWindowManager().updateViewLayout(this, lp);

        getContentView().setVisibility(VISIBLE);
    }

    private void showHandle() {
        // The strip is HANDLE_SIZE dp wide, or zero wide when swipe-to-open is off so no drag can
        // start; it spans the full height and is anchored right.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(swipeEnabled ? (int) (HANDLE_SIZE * getContext().getResources().getDisplayMetrics().density) : 0, WatchLayout.fullWatchScreenHeight,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.RIGHT;

        disableAnimations(lp);

        if (added)
            getWindowManager().updateViewLayout(this, lp);
        else
            getWindowManager().addView(this, lp);

        getContentView().setVisibility(GONE);
    }

    private void hideTemporary() {
        hide();

        getHandler().postDelayed(showHandleRunnable, 1000);
    }

    private void hide() {
        // A 0×0 window keeps the view attached while taking no screen space.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.LEFT;

        disableAnimations(lp);

        getWindowManager().updateViewLayout(this, lp);

        // Drops a pending temporary re-show so that an explicit hide stays in effect.
        getHandler().removeCallbacks(showHandleRunnable);
    }

    private void disableAnimations(WindowManager.LayoutParams lp) {
        try {
            // privateFlags is reached by reflection; if the lookup or write fails, the stack trace
            // is printed and the params stay as built.
            Field privateFlags = WindowManager.LayoutParams.class.getField("privateFlags");
            privateFlags.setInt(lp,
                    privateFlags.getInt(lp)
                            | (0x00000040 /* WindowManager.LayoutParams.PRIVATE_FLAG_NO_MOVE_ANIMATION */));

        } catch (Exception e) {
            // if that doesn't work, no luck
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        canvas.drawLine(0, 0, getWidth(), getHeight(), paint);
    }

    public void enableSwipeToOpen(boolean enable) {
        // Only a closed, attached drawer reapplies its strip, so the width switches at once
        // between HANDLE_SIZE dp and zero; otherwise the next showHandle picks up the flag.
        swipeEnabled = enable;

        if (added && !isOpen) {
            showHandle();
        }
    }

    public void setVisible(boolean visible) {
        if (visible) {
            showHandle();
        } else {
            hide();
        }
    }

}
