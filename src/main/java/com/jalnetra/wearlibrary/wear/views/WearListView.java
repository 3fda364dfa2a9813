/*
 * A WearableListView subclass that maps adapter positions to model items and reports clicks, long
 * presses and changes of the centered item to listeners typed on the item. onTouchEvent records
 * whether a press landed on the center child or above the first child, then posts a runnable that
 * fires a long click after the system timeout unless the finger moves too far or lifts. The center
 * child is found by comparing each child's vertical center with the list's center. Both the scroll
 * listener and setListItems pass the item to onCenterItemChange, which drops repeats. Entering or
 * leaving ambient mode flips a flag and rebinds every item.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.List;

/**
 * It makes easier to work with lists on the watch
 */
public class WearListView extends WearableListView implements AmbientView {
    /**
     * Starts as an empty string so the first report, even a null one, differs by reference and is
     * delivered.
     */
    private Object lastCenterItem = "";  // last item reported as center item, see: onCenterItemChange()
    private OnCenterItemChangeListener centerItemListener;
    private OnItemClickListener clickListener;
    private boolean isAmbient;

    public WearListView(Context context) {
        super(context);
        init();
    }

    public WearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WearListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Touch state shared between onTouchEvent and the longPressed runnable, which View.postDelayed
     * runs on the UI thread.
     */
    private boolean wasLongPressed;
    private float distance2, downX, downY;
    private boolean isDown, centerViewClicked, topRegionClicked;
    private Runnable longPressed;

    private void init() {
        // Squared move threshold, (10 dp) squared in pixels, so no square root is needed: at
        // density 2 this is 400, so a move beyond 20 px cancels the long press.
        distance2 = 100 * getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density;
        longPressed = new Runnable() {
            @Override
            public void run() {
                // Set before the listener checks so the following ACTION_UP is consumed even when
                // no callback fires.
                wasLongPressed = true;
                if (clickListener != null && !AndroidHelper.isDismissSwiping(WearListView.this)) {
                    if (centerViewClicked) {
                        int idx = findCenterViewIndex();
                        // A negative index means no child is laid out, so the press counts as a
                        // top-region long click.
                        if (idx >= 0) {
                            View v = getChildAt(idx);
                            ViewHolder holder = getChildViewHolder(v);
                            // The view holder's adapter position maps the view back to the model;
                            // the null placeholder row produces no callback.
                            Object item = getListAdapter().getItem(holder.getPosition());
                            if (item != null)
                                clickListener.onItemLongClick(item);
                        } else
                            clickListener.onTopEmptyRegionLongClick();
                    } else if (topRegionClicked) {
                        clickListener.onTopEmptyRegionLongClick();
                    }
                }
            }
        };
        // Adapts the framework's holder-based ClickListener to the item-typed OnItemClickListener,
        // skipping the null placeholder.
        setClickListener(new ClickListener() {
            @Override
            public void onTopEmptyRegionClick() {
                if (clickListener != null)
                    clickListener.onTopEmptyRegionClick();
            }

            @Override
            public void onClick(ViewHolder viewHolder) {
                if (clickListener != null) {
                    // take the object to be in sync with the model
                    Object item = getListAdapter().getItem(viewHolder.getPosition());
                    if (item != null)
                        clickListener.onItemClick(item);
                }
            }
        });
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(int scrollState) {
            }

            @Override
            public void onCentralPositionChanged(int centralPosition) {
                // report the item that became the central one
                if (centerItemListener != null) {
                    onCenterItemChange(getListAdapter().getItem(centralPosition));
                }
            }

            @Override
            public void onScroll(int i) {
            }

            @Override
            public void onAbsoluteScrollChange(int i) {
            }
        });
    }

    // avoid routing the same item again and again, e.g. when "no messages" shown
    private void onCenterItemChange(Object centerItem) {
        // Comparison is by reference, so an equal but distinct object is reported again, while the
        // same instance is reported once.
        if (centerItemListener == null || lastCenterItem == centerItem) return;
        lastCenterItem = centerItem;
        if (centerItem != null) centerItemListener.onCenterItemSelected(centerItem);
        else centerItemListener.onCenterItemNotAvailable();
    }

    /**
     * sets a list of elements, automatically adds null object
     */
    public <T> void setListItems(List<T> items) {
        // quit if no change
        if (isNoChange(items)) return;

        // get data into the model, notify views
        if (items.size() == 0) items = Arrays.asList((T) null);
        // An empty list was replaced by a single null, so the adapter shows one placeholder row,
        // which onCenterItemChange reports as onCenterItemNotAvailable.
        WearListViewAdpater<T> adpater = getListAdapter();
        adpater.setItems(items);

        // This is a child-view index, not an adapter position, yet it is compared with the new
        // item count below: with center child index 3 and two new items, the list scrolls to
        // position 1.
        int idxSelected = findCenterViewIndex();

        // notify the listener about the current center item
        onCenterItemChange(getCenterItem());

        // keep the center position within the new list
        if (idxSelected >= items.size()) {
            scrollToPosition(items.size() - 1);
        }
    }

    /**
     * True only when the adapter already holds just the null placeholder and the new list is empty
     * or a single null; any other list, even one identical to the current items, is applied again.
     */
    private <T> boolean isNoChange(List<T> items) {
        if (getListAdapter().getItemCount() == 1 && getListAdapter().getItem(0) == null)
            if (items.size() == 0) return true;
            else if (items.size() == 1 && items.get(0) == null) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> WearListViewAdpater<T> getListAdapter() {
        // Unchecked cast: the generic T is not checked, and an adapter that is not a
        // WearListViewAdpater throws ClassCastException here.
        return (WearListViewAdpater<T>) getAdapter();
    }

    /**
     * @param <T> must match the generic type of the adapter
     */
    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        // also connect adapter to view
        adapter.setListView(this);
        // The adapter is given this view before it is attached.
        setAdapter(adapter);
    }

    /**
     * @return the item of the view closest to the center, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public <T> T getCenterItem() {
        // Null when there are no children or when the centered row is the placeholder.
        int idxSelected = findCenterViewIndex();
        if (idxSelected >= 0) {
            View v = getChildAt(idxSelected);
            ViewHolder holder = getChildViewHolder(v);

            return this.<T>getListAdapter().getItem(holder.getPosition());
        }
        return null;
    }

    /**
     * @return the system view for the center item
     */
    public View getCenterItemView() {
        int idxSelected = findCenterViewIndex();
        if (idxSelected >= 0) {
            return getChildAt(idxSelected);
        }
        return null;
    }

    /**
     * Lets callers raise onItemClick directly; a null item or missing listener does nothing.
     */
    public <T> void clickItem(T item) {
        if (clickListener != null && item != null)
            clickListener.onItemClick(item);
    }

    // --------------------------------
    // Callback on item click
    // --------------------------------

    public void setOnItemClickListener(OnItemClickListener<?> clickListener) {
        // Unlike the center-item listener, this does not fire any callback on registration.
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
        void onItemLongClick(T item);

        void onTopEmptyRegionClick();

        void onTopEmptyRegionLongClick();
    }

    // --------------------------------
    // Callback on selected (center) item change
    // --------------------------------
    public interface OnCenterItemChangeListener<T> {
        void onCenterItemSelected(T item);

        // fired when there is no center item
        void onCenterItemNotAvailable();
    }

    public void setOnCenterItemChangeListener(OnCenterItemChangeListener<?> centerItemListener) {
        this.centerItemListener = centerItemListener;
        //trigger event with init values
        onCenterItemChange(getCenterItem());
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // WatchLayout gets the result of the superclass, but the method returns the insets it was
        // given.
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        return insets;
    }

    private void onApplyWatchLayout() {
    }


    public boolean isRoundWatchLayout() {
        // A static value in WatchLayout, shared by every view that reads it.
        return WatchLayout.isRoundWatch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared without masking, so secondary-pointer events match no branch and
        // go straight to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // start long press detection if the center view or the top region was touched
            int idx = findCenterViewIndex();
            if (idx >= 0) {
                View v = getChildAt(idx);
                Rect r = new Rect();
                v.getHitRect(r);
                // The hit rect is in this view's coordinates, the same space as the event's x and
                // y; the top region counts only when the center child is the first child and the
                // touch is above it.
                centerViewClicked = r.contains((int) event.getX(), (int) event.getY());
                topRegionClicked = idx == 0 && event.getY() < r.top;
                if (centerViewClicked || topRegionClicked) {
                    isDown = true;
                    wasLongPressed = false;
                    downX = event.getX();
                    downY = event.getY();
                    postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
                }
            } else {
                // probably scrolled empty view - no elements in list
                topRegionClicked = true;
                // With no children, any press is treated as a top-region press.
                postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Squared distance from the down point, compared with distance2.
            if (isDown && (event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY) > distance2) {
                isDown = false;
                removeCallbacks(longPressed);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isDown) {
                isDown = false;
                removeCallbacks(longPressed);
                if (wasLongPressed) {
                    // Consuming the up after a long press stops the superclass from also reporting
                    // a click.
                    return true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isDown) {
                isDown = false;
                removeCallbacks(longPressed);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * finds the view closest to the physical center of the screen
     */
    private int findCenterViewIndex() {
        int viewCount = getChildCount();
        // Both centers are in the parent's coordinates: the list's center includes its own top,
        // and each child's center is shifted by that top. With top 0, height 320 and no padding,
        // centerY is 160; children with tops 50 and 150 and height 100 give diffs 60 and 40, so
        // index 1 wins. The strict comparison keeps the earlier child on a tie.
        int centerY = getCenterYPos(this), finalIdx = -1, diffY, deltaY = Integer.MAX_VALUE;
        for (int i = 0; i < viewCount; ++i) {
            View child = getChildAt(i);
            diffY = Math.abs(centerY - (getTop() + getCenterYPos(child)));
            if (diffY < deltaY) {
                deltaY = diffY;
                finalIdx = i;
            }
        }
        return finalIdx;
    }

    private static int getCenterYPos(View aView) {
        // Padding is excluded, so the center is that of the content area.
        return aView.getTop() + aView.getPaddingTop() + getAdjustedHeight(aView) / 2;
    }

    private static int getAdjustedHeight(View aView) {
        return aView.getHeight() - aView.getPaddingBottom() - aView.getPaddingTop();
    }


    /// implementation of AmbientView

    @Override
    public void onUpdateAmbient() {
    }

    /**
     * Called when ambient mode is entered.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        isAmbient = true;
        // Rebinding every item is what updates the rows when the mode flag changes.
        getListAdapter().notifyDataSetChanged(); // redraw the items in ambient mode
    }

    /**
     * Called when ambient mode is left.
     */
    @Override
    public void onExitAmbient() {
        isAmbient = false;
        getListAdapter().notifyDataSetChanged();
    }

    public boolean isAmbient() {
        return isAmbient;
    }
}
