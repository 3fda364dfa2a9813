/*
 * Lets the user drag the hosted web view down by up to a top margin while the page is scrolled to
 * its top, and push it back up. Single-pointer moves past the touch slop are intercepted, the
 * offset is applied as translationY on the first child, and on release a Scroller fling is stepped
 * every 20 ms. The page scroll offset comes from Shell's gesture listener and the margin from
 * Shell on round watches; a margin of 0 turns the behaviour off.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * This is the container where the ContentView (web window) will be placed.
 * It catches vertical drag gestures while the browser is scrolled to the top
 * and moves its first child down by up to the top scroll margin.
 */
public class ShellContainer extends FrameLayout {

    /**
     * Largest downward offset in pixels; scrollY is kept between 0 and this value.
     */
    private int margin;
    /**
     * Page scroll offset last reported by the browser; 0 means the page is at its top.
     */
    private int browserScrollY;
    /**
     * Current translation of the first child, kept between 0 and margin.
     */
    private int scrollY;
    /**
     * Last Y seen while intercepting; 0 means none yet, so the first move gives a delta of 0.
     */
    private int lastInterceptY;
    private int lastY;
    private boolean isDragging;
    private int touchY;
    private int touchSlop;
    private long lastTouchTime;
    /**
     * Drag speed in pixels per second, doubled, used as the fling velocity on release.
     */
    private float velocityY;

    private Scroller scroller;

    public ShellContainer(Context context) {
        super(context);   
        init();
    }

    public ShellContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        scroller = new Scroller(getContext());
        // A third of the default friction lets a fling travel further.
        scroller.setFriction(ViewConfiguration.getScrollFriction() / 3f); // lift screen but still fling fast
        margin = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With a zero margin or more than one pointer, events go to the default handling.
        if (margin > 0 && ev.getPointerCount() == 1) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchY = (int) ev.getY();
                scroller.forceFinished(true);
            }

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (isDragging) return true;
                int delta = lastInterceptY == 0 ? 0 : (int) ev.getY() - lastInterceptY;
                lastInterceptY = (int) ev.getY();
                if (Math.abs(touchY - ev.getY()) >= touchSlop) {
                    // A drag starts when the finger moves down while the page is at its top, or
                    // moves up while the container is offset. For example, a 12-pixel downward
                    // move with touch slop 8 and browserScrollY 0 starts a drag.
                    if ((delta > 0 && browserScrollY == 0) || (delta < 0 && scrollY > 0)) {
                        isDragging = true;
                        return true;
                    }
                }

            }

        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDragging) {
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                // The fling is bounded to the range 0 to margin, starting from the current offset.
                scroller.fling(0, scrollY, 0, (int) velocityY, 0, 0, 0, margin);
                continueFlingScroll();

                isDragging = false;
                lastInterceptY = 0;


                lastY = 0;
                velocityY = 0;
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // As with interception, a zero lastY gives a first delta of 0, so the offset does
                // not jump when the drag begins.
                int delta = lastY == 0 ? 0 : (int) event.getY() - lastY;
                lastY = (int) event.getY();

                scrollY += delta;

                // Clamps the offset. For example, with margin 200, scrollY 190 and delta 25, the
                // sum of 215 is cut to 200.
                if (scrollY > margin) scrollY = margin;
                if (scrollY < 0) scrollY = 0;

                long now = System.currentTimeMillis();
                float elapsed = (now - lastTouchTime) / 1000f;
                lastTouchTime = now;
                // For example, a 10-pixel move 20 ms after the last one gives 10 / 0.02 × 2 = 1000
                // px/s.
                velocityY = delta / elapsed * 2f;

                getChildAt(0).setTranslationY(scrollY);
                return true;
            }
        }


        return super.onTouchEvent(event);
    }

    private void continueFlingScroll() {
        // Reschedules itself while the scroller is still running, and each step applies the
        // current fling position to the child.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scroller.computeScrollOffset()) {
                    scrollY = scroller.getCurrY();
                    getChildAt(0).setTranslationY(scrollY);
                    continueFlingScroll();
                }
            }
        }, 20);
    }

    public void onBrowserScrollChanged(int scrollY) {
        browserScrollY = scrollY;
    }

    public void setTopScrollMargin(int margin) {
        this.margin = margin;
    }

    public void scrollToTop() {
        // Stops any fling first so it cannot overwrite the 300 ms animation back to 0.
        scroller.forceFinished(true);
        scrollY = 0;
        getChildAt(0).animate().setDuration(300).translationY(0);
    }
}
