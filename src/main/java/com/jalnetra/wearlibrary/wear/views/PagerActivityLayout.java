/*
 * Hosts a list of views as horizontally swipeable pages. A private ViewPager subclass fills the
 * layout, and its adapter holds the page views themselves, adding and removing them as the pager
 * asks. The public methods mostly forward to that pager to set the pages and select the current
 * one. Ambient-mode callbacks, activity results and activity destruction are fanned out to the
 * pages of matching types. getKeyboard and getDrawer cast the Context, so the layout must live in
 * a WearActivityBase for them.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.Arrays;
import java.util.List;

public class PagerActivityLayout extends LinearLayout implements AmbientView {
    private CustomViewPager pager;

    public PagerActivityLayout(Context context) {
        super(context);
        init();
    }

    public PagerActivityLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PagerActivityLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        pager = new CustomViewPager(getContext());

        addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public Keyboard getKeyboard() {
        return ((WearActivityBase) getContext()).getKeyboard();
    }

    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    public void showContentView() {
        pager.showContentView();
    }

    public void showContentView(int idx) {
        pager.showContentView(idx);
    }

    public void showContentView(View view) {
        pager.showContentView(view);
    }

    public void setContentView(View view) {
        pager.setContentView(view);
    }

    public void setContentViews(View... views) {
        pager.setContentViews(views);
    }

    public void setContentViews(List<? extends View> views) {
        pager.setContentViews(views);
    }

    public View getContentView() {
        return pager.getContentView();
    }

    public List<? extends View> getContentViews() {
        return pager.getContentViews();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Each page that implements AmbientView gets the call in list order, whether or not it is
        // currently shown; other pages are skipped.
        for (View view : pager.getContentViews()) {
            if (view instanceof AmbientView)
                ((AmbientView) view).onEnterAmbient(ambientDetails);
        }
    }

    @Override
    public void onExitAmbient() {
        for (View view : pager.getContentViews()) {
            if (view instanceof AmbientView)
                ((AmbientView) view).onExitAmbient();
        }
    }

    @Override
    public void onUpdateAmbient() {
        for (View view : pager.getContentViews()) {
            if (view instanceof AmbientView)
                ((AmbientView) view).onUpdateAmbient();
        }
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.removeOnPageChangeListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SearchableListActivityLayout pages receive activity results.
        for (View view : pager.getContentViews()) {
            if (view instanceof SearchableListActivityLayout)
                ((SearchableListActivityLayout) view).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityDestroy() {
        // The two type checks are independent, so a page matching both gets both calls.
        for (View view : pager.getContentViews()) {
            if (view instanceof FormActivityLayout)
                ((FormActivityLayout) view).onActivityDestroy();
            if (view instanceof SearchableListActivityLayout)
                ((SearchableListActivityLayout) view).onActivityDestroy();
        }
    }

    private static class CustomViewPager extends ViewPager {

        public CustomViewPager(Context context) {
            super(context);

            init();
        }

        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);

            init();
        }

        private void init() {
            // Pages within ten positions of the current one stay added instead of being removed by
            // destroyItem.
            setOffscreenPageLimit(10);
            setAdapter(new CustomViewPagerAdapter(this));
            setOverScrollMode(OVER_SCROLL_NEVER);

            // Zero times density gives a 0 px margin, so the pages sit edge to edge.
            int pageMargin = (int) (0 * getResources().getDisplayMetrics().density);
            setPageMargin(pageMargin);
        }

        @Override
        protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        public void showContentView() {
            showContentView(0);
        }

        public void showContentView(int idx) {
            setCurrentItem(idx);
        }

        /**
         * Finds the page by identity in adapter order and selects it; a view that is not a page
         * leaves the current page unchanged.
         */
        public void showContentView(View view) {
            int idx = 0;
            for (View v : getPagerAdapter().getContentViews()) {
                if (view == v) {
                    setCurrentItem(idx);
                    break;
                }

                ++idx;
            }
        }

        public void setContentView(View view) {
            setContentViews(view);
        }

        /**
         * Arrays.asList wraps the varargs array in a fixed-size list backed by it.
         */
        public void setContentViews(View... views) {
            getPagerAdapter().setContentViews(Arrays.asList(views));
        }

        public void setContentViews(List<? extends View> views) {
            getPagerAdapter().setContentViews(views);
        }

        /**
         * Returns the first page, which before any setContentViews call is the adapter's blank
         * placeholder.
         */
        public View getContentView() {
            return getPagerAdapter().getContentViews().get(0);
        }

        public List<? extends View> getContentViews() {
            return getPagerAdapter().getContentViews();
        }

        private CustomViewPagerAdapter getPagerAdapter() {
            return (CustomViewPagerAdapter) getAdapter();
        }

        private static class CustomViewPagerAdapter extends PagerAdapter {
            private final ViewPager pager;
            private final Context context;
            /**
             * Page views in order; each view also serves as its own page key.
             */
            private List<? extends View> contentViews;

            public CustomViewPagerAdapter(ViewPager pager) {
                this.pager = pager;
                context = pager.getContext();

                // Starts with one blank placeholder so the pager always has a page and
                // getContentView has a view to return.
                contentViews = Arrays.asList(new View(context));
            }

            /**
             * Stores the caller's list without copying it. Together with getItemPosition returning
             * POSITION_NONE, the notify makes the pager drop and re-add every page.
             */
            public void setContentViews(List<? extends View> views) {
                contentViews = views;

                notifyDataSetChanged();
            }

            public List<? extends View> getContentViews() {
                return contentViews;
            }

            public View getPageAt(int idx) {
                return contentViews.get(idx);
            }

            @Override
            public int getCount() {
                return contentViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }

            /**
             * Runs when the pager settles its current page; each CalendarViewActivityLayout page
             * is told whether it is that page.
             */
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);

                // tell calendar views whether they are the current page
                for (View view : contentViews) {
                    if (view instanceof CalendarViewActivityLayout)
                        ((CalendarViewActivityLayout) view).setIsUserVisibleHint(object == view);
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            /**
             * Adds the page at child index 0 and returns the same view as its key, which
             * isViewFromObject then compares.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(contentViews.get(position), 0);
                return contentViews.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                // Reporting every page as gone forces a full rebuild on each data change, so a
                // replaced list is never matched against old positions.
                return POSITION_NONE;
            }

            @Override
            public void startUpdate(ViewGroup view) {
            }

            @Override
            public void finishUpdate(ViewGroup view) {
            }

            /**
             * Returning null leaves the pager no adapter state to save or restore.
             */
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
            }
        }
    }

}
