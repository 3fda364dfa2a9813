/*
 * Lays out a full-screen list screen: a WearListView inside a SwipeRefreshLayout, a header icon
 * and text, and an empty-state text and progress bar. Scrolling the list away from the top hides
 * the header, and returning to the top shows it again. Two flags, listIsEmpty and
 * emptyProgressVisible, decide whether the empty text and spinner show. setListItems, setEmptyText
 * and setEmptyProgressVisible update those flags and views. A swipe refresh is forwarded to the
 * listener, and setListItems ends the refresh spinner. Ambient mode switches the background to
 * black and forwards each ambient callback to the list.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.List;

public class ListActivityLayout extends LinearLayout implements AmbientView {
    private WearListView listView;
    private TextView emptyTextView;
    private ProgressBar emptyProgress;
    private ImageView headerIcon;
    private TextView headerText;
    /**
     * Starts as true, so empty-state calls made before the first setListItems take effect as if
     * the list were empty.
     */
    private boolean listIsEmpty = true;
    private SwipeRefreshLayout listLayoutRefreshLayout;
    /**
     * Records whether a loading spinner was requested. The spinner only appears while listIsEmpty
     * is also true.
     */
    private boolean emptyProgressVisible;
    private OnListLayoutRefreshedListener listener;

    public ListActivityLayout(Context context) {
        super(context);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.list_layout, null);
        addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = (WearListView) findViewById(R.id.listLayoutList);
        emptyTextView = (TextView) findViewById(R.id.listLayoutEmptyText);
        emptyProgress = (ProgressBar) findViewById(R.id.listLayoutProgressBar);
        headerIcon = (ImageView) findViewById(R.id.listLayoutTopIcon);
        headerText = (TextView) findViewById(R.id.listLayoutTopText);
        listLayoutRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.listLayoutRefreshLayout);

        listView.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int i) {
            }

            @Override
            public void onAbsoluteScrollChange(int i) {
                // An absolute scroll of 0 or less means the list is at its top, so the header
                // shows. Any downward scroll hides it with GONE.
                setHeaderIconVisible(i <= 0);
                setHeaderTextVisible(i <= 0);
            }

            @Override
            public void onScrollStateChanged(int i) {
            }

            @Override
            public void onCentralPositionChanged(int i) {
            }
        });

        listLayoutRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no listener, the refresh indicator is stopped at once. With a listener, it
                // stays on until something stops it, such as setListItems.
                if (listener != null)
                    listener.onSwipeRefreshed();
                else
                    listLayoutRefreshLayout.setRefreshing(false);
            }
        });

        // Uses the theme background; onExitAmbient restores the same colour through this protected
        // getter, which subclasses can override.
        setBackgroundColor(getLayoutBackgroundColor());
    }

    public void setOnListLayoutRefreshedListener(OnListLayoutRefreshedListener listener) {
        this.listener = listener;
    }

    public interface OnListLayoutRefreshedListener {
        public void onSwipeRefreshed();
    }

    public void setTitle(String text) {
        headerText.setText(text);
    }

    protected int getLayoutBackgroundColor() {
        return AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background);
    }

    public void setHeaderIcon(int icon) {
        headerIcon.setImageResource(icon);
    }

    /**
     * The layout's context must be a WearActivityBase, or this cast throws.
     */
    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    private void setHeaderTextVisible(boolean show) {
        headerText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setHeaderIconVisible(boolean show) {
        headerIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setEmptyProgressVisible(boolean emptyProgressVisible) {
        this.emptyProgressVisible = emptyProgressVisible;
        // Shows the spinner only when the list is empty and a spinner is requested. For example, a
        // non-empty list with a requested spinner keeps it GONE.
        emptyProgress.setVisibility(listIsEmpty && this.emptyProgressVisible ? View.VISIBLE : View.GONE);
        // Clears the empty message while loading, but leaves the empty text view's visibility as
        // it was.
        if (emptyProgressVisible)
            emptyTextView.setText("");
    }

    public void setEmptyText(int resourceId) {
        emptyTextView.setText(resourceId);
        // Only clears the spinner flag; the spinner view itself is re-evaluated by the next
        // setListItems or setEmptyProgressVisible call.
        emptyProgressVisible = false;
        emptyTextView.setVisibility(listIsEmpty ? View.VISIBLE : View.GONE);
    }

    public void refreshList() {
        // Redraws the current adapter's items without changing the empty-state flags or views.
        listView.getListAdapter().notifyDataSetChanged();
    }

    public <T> void setListItems(List<T> list) {
        listView.setListItems(list);
        // Recomputes emptiness from the new list; list must be non-null. An empty list shows the
        // empty text, and shows the spinner only if one was requested.
        listIsEmpty = list.size() == 0;
        emptyTextView.setVisibility(listIsEmpty ? View.VISIBLE : View.GONE);
        emptyProgress.setVisibility(listIsEmpty && emptyProgressVisible ? View.VISIBLE : View.GONE);
        // Ends any swipe refresh in progress, so new items arriving also stop the indicator.
        listLayoutRefreshLayout.setRefreshing(false);
    }

    public void disableRefreshing() {
        // Turns off the pull-to-refresh gesture; the refresh listener then receives no further
        // swipes.
        listLayoutRefreshLayout.setEnabled(false);
    }

    public void setItem(int item) {
        // A negative position, such as −1, leaves the scroll position unchanged.
        if (item >= 0)
            listView.scrollToPosition(item);
    }

    public <T> void setOnItemClickListener(WearListView.OnItemClickListener<T> listener) {
        listView.setOnItemClickListener(listener);
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        listView.setListAdapter(adapter);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Opaque black in ARGB for ambient mode; the list gets the same ambient details.
        setBackgroundColor(0xff000000);
        listView.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(getLayoutBackgroundColor());
        listView.onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        listView.onUpdateAmbient();
    }
}
