/*
 * A ViewPager whose page 0 is a content view and whose later pages are the given action views,
 * served by a private adapter. onPageScrolled records the position and offset, and
 * updateTransparency paints a black background whose alpha blends between the two visible pages'
 * alphas. ActionView pages get a back-reference so they can ask for a recompute when their own
 * alpha offset changes. The adapter hands the stored views out as pages, so each view object is
 * its own page key.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ActionViewPager extends ViewPager {
    /**
     * Default alpha bounds on the 0-255 scale. A page that is not an ActionView uses alpha1, and
     * an ActionView lies between alpha1 and alpha2 according to its alpha offset.
     */
    private int alpha1 = 30;
    private int alpha2 = 140;

    private float pageOffset;
    private int pagePosition;

    public ActionViewPager(Context context) {
        super(context);
        init();
    }

    public ActionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // keep up to 10 offscreen pages
        setOffscreenPageLimit(10);
        setAdapter(new ActionPagerAdapter(this));
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        final float density = getResources().getDisplayMetrics().density;

        // pager margin in pixels
        setPageMargin((int) (20 * density));

        pagePosition = 0;
        pageOffset = 0.0f;
        // Sets the starting background from the content page and the first action page at offset
        // zero.
        updateTransparency();
    }

    /**
     * Updates the alpha of the background
     */
    public void updateTransparency() {
        // create transparency transition between background and action background
        final int alpha1 = getAlphaForView(pagePosition);
        final int alpha2 = getAlphaForView(pagePosition + 1);

        // Linear blend by scroll fraction. With page alphas 30 and 140 and offset 0.25, this gives
        // 30 + 110 * 0.25 = 57.5, truncated to 57.
        int alpha = (int) (alpha1 + (alpha2 - alpha1) * pageOffset);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    private int getAlphaForView(int position) {
        final View view = getPagerAdapter().getPageAt(position);
        // A missing page (getPageAt gives null past the end) or a non-ActionView counts as alpha1.
        // With the defaults, an ActionView with offset 1.0 gives 140.
        return view instanceof ActionView ? (int) (alpha1 + (alpha2 - alpha1) * ((ActionView) view).getAlphaOffset()) : alpha1;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        // create transparency transition between background and action background
        pageOffset = offset;
        pagePosition = position;

        updateTransparency();
    }

    public void showActionView(int index) {
        // first index is content view
        setCurrentItem(index + 1);
    }

    public void showContentView() {
        setCurrentItem(0);
    }

    public void setActionViews(List<? extends View> actionViews) {
        // provide wrapping pager to each action view
        for (View view : actionViews) {
            // Only ActionView items get the back-reference; other views are paged but never
            // trigger a transparency update.
            if (view instanceof ActionView) {
                ((ActionView) view).setActionViewPager(this);
            }
        }

        getPagerAdapter().setActionViews(actionViews);
    }

    public void setBackgroundAlpha(float value1, float value2) {
        // Fractions map to 0-255, so 0.5 becomes 127. The new values take effect at the next
        // updateTransparency, which this method does not call.
        alpha1 = (int) (value1 * 0xff);
        alpha2 = (int) (value2 * 0xff);
    }

    public void setContentView(View contentView) {
        getPagerAdapter().setContentView(contentView);
    }

    public View getContentView() {
        return getPagerAdapter().getContentView();
    }

    private ActionPagerAdapter getPagerAdapter() {
        return (ActionPagerAdapter) getAdapter();
    }

    private static class ActionPagerAdapter extends PagerAdapter {
        private final ViewPager pager;
        private final Context context;
        private View contentView;
        private List<? extends View> actionViews;

        public ActionPagerAdapter(ViewPager pager) {
            this.pager = pager;
            this.context = pager.getContext();
            // A blank placeholder, so page 0 exists before any content view is set.
            this.contentView = new View(context);
            this.actionViews = new ArrayList<>();
        }

        public void setContentView(View contentView) {
            // Setting the same view object again is a no-op and avoids a page rebuild.
            if (contentView != this.contentView) {
                this.contentView = contentView;
                notifyDataSetChanged();
            }
        }

        public View getContentView() {
            return contentView;
        }

        public void setActionViews(List<? extends View> actionViews) {
            this.actionViews = actionViews;
            notifyDataSetChanged();
        }

        public View getPageAt(int idx) {
            if (idx == 0) {
                // content view is the first index
                return contentView;
            } else {
                idx--;
                // Indexes past the action list give null instead of throwing, which lets
                // getAlphaForView ask for the page after the last one.
                return idx < actionViews.size() ? actionViews.get(idx) : null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // One content page plus one page per action view, so an empty action list still gives
            // a single page.
            return actionViews.size() + 1;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        /**
         * No page state is kept: restoreState ignores its input and saveState returns null.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so the object returned by instantiateItem is
            // compared directly with the page view.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes each notifyDataSetChanged drop and re-instantiate the current
            // pages, so a replaced content view or action list is shown.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            if (position == 0) {
                // content view is the first index
                collection.addView(contentView, 0);
                return contentView;
            } else {
                // Shifts by one past the content page, so pager position 3 gets action view 2.
                View view = actionViews.get(position - 1);
                collection.addView(view, 0);
                return view;
            }
        }
    }
}
