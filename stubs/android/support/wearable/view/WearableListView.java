// Stand-in for the Wear support library's WearableListView: a vertical RecyclerView reporting row taps and the middle row.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final GestureDetector tapDetector;
    private ClickListener clickListener;
    private View centralView;
    private int centralPosition = NO_POSITION;

    // Rows are not clickable themselves, so their touches reach the list; a tap clicks the row under it.
    private final OnClickListener rowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) clickListener.onClick(getChildViewHolder(v));
        }
    };

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        setClipToPadding(false);
        new LinearSnapHelper().attachToRecyclerView(this);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public ViewHolder getChildViewHolder(View child) {
        return (ViewHolder) super.getChildViewHolder(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        tapDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    private void onTap(float x, float y) {
        View row = findChildViewUnder(x, y);
        View first = getChildAt(0);
        if (row != null) row.performClick();
        else if (clickListener != null && (first == null || (getChildLayoutPosition(first) == 0 && y < first.getTop())))
            clickListener.onTopEmptyRegionClick();
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(rowClick);
        child.setClickable(false);
        if (child instanceof OnCenterProximityListener) ((OnCenterProximityListener) child).onNonCenterPosition(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (WearableRecyclerView.padToCenter(this)) super.onLayout(changed, l, t, r, b);
        centralView = null;
        updateCenter(false);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScroll(dy);
            listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
        }
        if (dx != 0 || dy != 0) updateCenter(true); // after a layout, onLayout does it
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(state);
    }

    // Finds the row nearest the middle; when it changes, tells the rows and the scroll listeners.
    private void updateCenter(boolean animate) {
        int middle = getHeight() / 2, best = Integer.MAX_VALUE;
        View central = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - middle);
            if (distance < best) {
                best = distance;
                central = child;
            }
        }
        if (central != centralView) {
            centralView = central;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (!(child instanceof OnCenterProximityListener)) continue;
                if (child == central) ((OnCenterProximityListener) child).onCenterPosition(animate);
                else ((OnCenterProximityListener) child).onNonCenterPosition(animate);
            }
        }
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (position != centralPosition) {
            centralPosition = position;
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onCentralPositionChanged(position);
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
