/*
 * Hosts one content view above a bottom action drawer on a watch layout. Actions are added as menu
 * items wrapped in ActivityActionDrawerItem, which read the drawer color for tinting and call back
 * closeActionMenu. The drawer stays hidden until the first addAction and goes hidden again on
 * clearActions. Peek requests go through a single handler runnable that closeActionMenu cancels.
 * Ambient, activity result and destroy calls are passed on to the content view when its type
 * handles them.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class ActivityDrawer extends WearLinearLayout implements AmbientView {
    private CompatActionDrawer actionDrawer;
    private CompatDrawerLayout drawerLayout;
    private ViewGroup container;
    private int drawerColor;
    private boolean useOverflow;
    /**
     * Created in init with the constructing thread's Looper, so views must be built on a thread
     * that has one, normally the main thread.
     */
    private Handler handler;
    private Runnable peekDrawerRunnable;
    public ActivityDrawer(Context context) {
        super(context);
        init();
    }

    public ActivityDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivityDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        addView(LayoutInflater.from(getContext()).inflate(R.layout.activity_drawer, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        handler = new Handler();
        // Reads drawerLayout only when run, after init has assigned it below.
        peekDrawerRunnable = new Runnable() {
            @Override
            public void run() {
                drawerLayout.peekDrawer(Gravity.BOTTOM);
            }
        };
        drawerLayout = (CompatDrawerLayout)findViewById(R.id.activityDrawerLayout);
        actionDrawer = (CompatActionDrawer)findViewById(R.id.activityDrawerActionDrawer);
        container = (ViewGroup)findViewById(R.id.activityDrawerContainer);

        // Default drawer color until setDrawerColor is called; also restored when leaving ambient
        // mode.
        drawerColor = getResources().getColor(R.color.colorPrimaryDark);

        actionDrawer.setVisibility(GONE);
        actionDrawer.setBackgroundColor(drawerColor);
    }
    public void registerScrollView(final ListenerNestedScrollView scrollView) {
        if(scrollView != null) {
            scrollView.setOnScrollListener(new ListenerNestedScrollView.OnScrollListener() {
                @Override
                public void onScrollChanged(int dy) {
                    // Peeks once the reported value comes within 4 of the scroll range, e.g. range
                    // 300 peeks at 296 but not at 295.
                    if(scrollView.getScrollRange() <= dy + 4) {
                        drawerLayout.peekDrawer(Gravity.BOTTOM);
                    }
                }
            });
        }
    }

    @Override
    protected void onApplyWatchLayout() {
        // The view is lifted by the chin height while the container is pushed back down by the
        // same amount, e.g. 30 and -30, so content still reaches the screen bottom while the
        // drawer sits above the chin.
        AndroidHelper.setLayoutMarginBottom(ActivityDrawer.this, WatchLayout.watchChinHeight);
        AndroidHelper.setLayoutMarginBottom(container, -WatchLayout.watchChinHeight);
    }

    public void setDrawerColor(int drawerColor) {
        this.drawerColor = drawerColor;
        actionDrawer.setBackgroundColor(this.drawerColor);
    }
    public void setFavoriteIcon(ActivityActionDrawerItem item, @DrawableRes int id, boolean disabled) {

    }
    public ActivityActionDrawerItem addAction() {
        // Added with an empty title; the returned item's setter fills in title, icon and click
        // handling.
        ActivityActionDrawerItem item = new ActivityActionDrawerItem(getContext(), this, actionDrawer.getMenu().add(""));
        actionDrawer.setVisibility(VISIBLE);
        return item;
    }
    public void clearActions() {
        actionDrawer.setVisibility(GONE);
        actionDrawer.getMenu().clear();
    }

    public void closeActionMenu() {
        // Cancelling the pending peek first keeps a delayed peek from reopening the drawer just
        // after it closes.
        handler.removeCallbacks(peekDrawerRunnable);
        drawerLayout.closeDrawer(Gravity.BOTTOM);
    }

    public void peekActionMenu() {
        handler.removeCallbacks(peekDrawerRunnable);
        // Repeated calls restart the 1000 delay, so only the last request in a burst peeks.
        handler.postDelayed(peekDrawerRunnable, 1000);
    }
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Black drawer background in ambient mode; onExitAmbient restores the stored color.
        actionDrawer.setBackgroundColor(Color.BLACK);
        if(contentView instanceof AmbientView) ((AmbientView)contentView).onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        actionDrawer.setBackgroundColor(drawerColor);

        if(contentView instanceof AmbientView) ((AmbientView)contentView).onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        if(contentView instanceof AmbientView) ((AmbientView)contentView).onUpdateAmbient();
    }

    public int getDrawerColor() {
        return drawerColor;
    }
    private View contentView;

    public void setContentView(View view) {
        // Kept so that ambient and lifecycle calls can be forwarded by type check.
        contentView = view;
        container.removeAllViews();
        container.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(contentView instanceof SearchableListActivityLayout) ((SearchableListActivityLayout)contentView).onActivityResult(requestCode, resultCode, data);
        if(contentView instanceof PagerActivityLayout) ((PagerActivityLayout)contentView).onActivityResult(requestCode, resultCode, data);
    }
    public void onActivityDestroy() {
        if(contentView instanceof FormActivityLayout) ((FormActivityLayout)contentView).onActivityDestroy();
        if(contentView instanceof SearchableListActivityLayout) ((SearchableListActivityLayout)contentView).onActivityDestroy();
        if(contentView instanceof PagerActivityLayout) ((PagerActivityLayout)contentView).onActivityDestroy();
    }

    public void setShowOverflow(boolean useOverflow) {
        this.useOverflow = useOverflow;
    }

    public int getActionBarHeightDp() {
        return 42;
    }
}
