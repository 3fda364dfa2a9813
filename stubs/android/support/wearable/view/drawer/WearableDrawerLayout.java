// Stand-in for the Wear support library's WearableDrawerLayout: content plus a bottom drawer, closed, peeking or open.
package android.support.wearable.view.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class WearableDrawerLayout extends FrameLayout {
    private static final int CLOSED = 0, PEEKING = 1, OPEN = 2;
    private int bottomState = CLOSED;

    public WearableDrawerLayout(Context context) {
        this(context, null);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void peekDrawer(int gravity) {
        setDrawerState(gravity, PEEKING);
    }

    public void openDrawer(int gravity) {
        setDrawerState(gravity, OPEN);
    }

    public void closeDrawer(int gravity) {
        setDrawerState(gravity, CLOSED);
    }

    // Only bottom (action) drawers exist here.
    private void setDrawerState(int gravity, int state) {
        if (gravity != Gravity.BOTTOM) return;
        bottomState = state;
        placeDrawer();
    }

    private WearableActionDrawer bottomDrawer() {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof WearableActionDrawer) return (WearableActionDrawer) getChildAt(i);
        return null;
    }

    private void placeDrawer() {
        WearableActionDrawer drawer = bottomDrawer();
        if (drawer == null) return;
        int height = drawer.getHeight();
        drawer.setTranslationY(bottomState == OPEN ? 0 : bottomState == PEEKING ? height - Math.min(height, drawer.getPeekHeight()) : height);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof WearableActionDrawer) ((LayoutParams) child.getLayoutParams()).gravity = Gravity.BOTTOM;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeDrawer();
    }

    // A tap on the peeking drawer opens it.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a tap on the peeking drawer is handled here; the library also lets a swipe drag its
        // drawers open and closed.
        return isPeekTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPeekTouch(ev)) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) openDrawer(Gravity.BOTTOM);
        return true;
    }

    private boolean isPeekTouch(MotionEvent ev) {
        View drawer = bottomDrawer();
        return bottomState == PEEKING && drawer != null && drawer.getVisibility() == VISIBLE && ev.getY() >= drawer.getY();
    }
}
