/*
 * A WearableRecyclerView that centers its edge items and relays scroll changes and item clicks to
 * optional listeners. Adapters of the two curved adapter types get a reference to this view in
 * setAdapter. setItems passes a new list straight to whichever of those adapters is attached, and
 * does nothing with any other adapter. onItemClick and onItemLongClick are public entry points
 * that pass an item on to the single registered OnItemClickListener.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.wearable.view.WearableRecyclerView;
import android.util.AttributeSet;

import com.jalnetra.wearlibrary.wear.util.CurvedGridViewAdapter;
import com.jalnetra.wearlibrary.wear.util.CurvedListViewAdapter;

import java.util.List;

public class CurvedListView extends WearableRecyclerView {


    private OnScrollChangeListener onScrollChangeListener;
    private OnItemClickListener onItemClickListener;

    public CurvedListView(Context context) {
        super(context);

        init();
    }

    public CurvedListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CurvedListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Every constructor calls this, so edge items can reach the center whichever way the view is
     * created.
     */
    private void init() {
        setCenterEdgeItems(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Runs after the superclass has handled the scroll. The listener gets a bare notice with
        // no offsets.
        if (onScrollChangeListener != null)
            onScrollChangeListener.onScrollChange();
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Uses the adapter set at call time, so setAdapter must come first or the items are dropped.
     */
    public <T> void setItems(List<T> items) {
        Adapter adapter = getAdapter();
        if (adapter instanceof CurvedListViewAdapter)
            ((CurvedListViewAdapter) adapter).setItems(items);
        if (adapter instanceof CurvedGridViewAdapter)
            ((CurvedGridViewAdapter) adapter).setItems(items);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof CurvedListViewAdapter)
            ((CurvedListViewAdapter) adapter).setListView(this);
        if (adapter instanceof CurvedGridViewAdapter)
            ((CurvedGridViewAdapter) adapter).setListView(this);
    }

    public interface OnScrollChangeListener {
        void onScrollChange();
    }

    public <T> void onItemClick(T item) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(item);
    }

    /**
     * Returns false when no listener is set, so the long press is reported as not consumed.
     */
    public <T> boolean onItemLongClick(T item) {
        if (onItemClickListener != null)
            return onItemClickListener.onItemLongClick(item);
        else
            return false;
    }

    /**
     * Stored and called as a raw type, so T is never checked against the adapter's item type.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
        boolean onItemLongClick(T item);
    }
}
