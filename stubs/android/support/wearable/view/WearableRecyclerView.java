// Stand-in for the Wear support library's WearableRecyclerView: a vertical RecyclerView whose OffsettingHelper places rows.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableRecyclerView extends RecyclerView {
    private OffsettingHelper offsettingHelper = new DefaultOffsettingHelper();
    private boolean centerEdgeItems;

    public WearableRecyclerView(Context context) {
        this(context, null);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setOffsettingHelper(OffsettingHelper offsettingHelper) {
        this.offsettingHelper = offsettingHelper;
        requestLayout();
    }

    // With true the first and last rows can scroll to the middle.
    public void setCenterEdgeItems(boolean centerEdgeItems) {
        this.centerEdgeItems = centerEdgeItems;
        setClipToPadding(!centerEdgeItems);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (centerEdgeItems && padToCenter(this)) super.onLayout(changed, l, t, r, b);
        updateChildren();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        updateChildren();
    }

    private void updateChildren() {
        if (offsettingHelper == null) return;
        for (int i = 0; i < getChildCount(); i++) offsettingHelper.updateChild(getChildAt(i), this);
    }

    // Pads top and bottom by half the free height beside a row, so an edge row can sit in the middle.
    // Returns true when the padding changed: the list must then be laid out again.
    static boolean padToCenter(RecyclerView list) {
        View first = list.getChildAt(0);
        if (first == null) return false;
        int pad = Math.max(0, (list.getHeight() - first.getHeight()) / 2);
        if (pad == list.getPaddingTop() && pad == list.getPaddingBottom()) return false;
        list.setPadding(list.getPaddingLeft(), pad, list.getPaddingRight(), pad);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(list.getChildAdapterPosition(first), 0);
        return true;
    }

    public abstract static class OffsettingHelper {
        public abstract void updateChild(View child, WearableRecyclerView parent);
    }
}
