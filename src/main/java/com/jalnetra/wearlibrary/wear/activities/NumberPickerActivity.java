/*
 * Lets the user pick an integer between a minimum and maximum by drilling into nested ranges
 * instead of scrolling through every value. refreshList builds the list with addItems, expanding
 * only the ranges that hold the current value into single numbers. Tapping a range re-centres the
 * list on its midpoint; tapping a number returns it as EXTRA_CURRENT.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

/** Provides a simple way to pick a numeric value. */
public class NumberPickerActivity extends WearActivityBase {

	public static final String EXTRA_CURRENT = "EXTRA_CURRENT";
	private static final String EXTRA_MIN = "EXTRA_MIN";
	private static final String EXTRA_MAX = "EXTRA_MAX";
	private ListActivityLayout layout;

	public static void show(Activity activity, int current, int min, int max, int request) {
		Intent intent = new Intent(activity, NumberPickerActivity.class);
		intent.putExtra(EXTRA_CURRENT, current);
		intent.putExtra(EXTRA_MIN, min);
		intent.putExtra(EXTRA_MAX, max);
		activity.startActivityForResult(intent, request);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// purchases not needed
		hidePurchaseButton();

		// Missing extras default to 1.
		final int min = getIntent().getIntExtra(EXTRA_MIN, 1);
		final int max = getIntent().getIntExtra(EXTRA_MAX, 1);
		int current = getIntent().getIntExtra(EXTRA_CURRENT, 1);

		// initialize things
		setContentView(layout = new ListActivityLayout(this));

		layout.setListAdapter(new WearListViewAdpater<NumberItem>() {
			@Override
			public int getBulletIcon(NumberItem item) {
				// Equal ends mean a single number, shown with the check icon; wider ranges get the
				// more icon.
				if (item.start == item.end)
					return R.drawable.action_check2;
				return R.drawable.action_more_horizontal;
			}

			@Override
			public CharSequence getText(NumberItem item) {
				if (item.start == item.end)
					return Integer.toString(item.start);
				return Integer.toString(item.start) + '…' + Integer.toString(item.end);
			}
		});
		layout.setOnItemClickListener(new WearListView.OnItemClickListener<NumberItem>() {

			@Override
			public void onItemClick(NumberItem item) {
				if (item.start == item.end) {
					Intent data = new Intent();
					data.putExtra(EXTRA_CURRENT, item.start);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// The midpoint becomes the new current value, which expands that range:
					// tapping 300…399 refreshes with 349.
					refreshList(min, max, (item.end + item.start) / 2);
				}
			}

			@Override
			public void onItemLongClick(NumberItem object) {
			}

			@Override
			public void onTopEmptyRegionClick() {
			}

			@Override
			public void onTopEmptyRegionLongClick() {
			}
		});
		layout.disableRefreshing();
		refreshList(min, max, current);
	}

	private void refreshList(int min, int max, int current) {
		// fill list
		List<NumberItem> items = new ArrayList<NumberPickerActivity.NumberItem>();

		// Buckets shrink by a factor of 100 on each level: 100000000, 1000000, 10000, 100, then 1.
		addItems(items, 100000000, min, max, min, max, current);

		// Row of the single number equal to current, or 0 when there is none, such as when current
		// lies outside min..max.
		int listItem = findCurrentItem(items, current);

		layout.setListItems(items);
		layout.setItem(listItem);
	}

	private int findCurrentItem(List<NumberItem> items, int current) {
		for (int i = 0; i < items.size(); i++) {
			NumberItem item = items.get(i);
			if (item.start == current && item.end == current)
				return i;
		}
		return 0;
	}

	private void addItems(List<NumberItem> items, int step, int start, int end, int min, int max, int current) {
		// Starts at the floor of start to a multiple of step; division truncates toward zero, so
		// negatives move down one step: start -5 with step 100 begins at -100.
		for (int i = start / step * step - (start % step < 0 ? step : 0); i <= end; i += step) {
			final int s = i;
			final int e = i + step - 1;
			// With min 1, max 500 and current 250, the buckets holding 250 are expanded down to
			// step 1, giving rows 1…99, 100…199, single rows 200 to 299, then 300…399, 400…499 and
			// 500.
			if (step > 1 && s <= current && e >= current) {
				addItems(items, step / 100, s, e, min, max, current);
			} else if (s <= max && e >= min) {
				// Partly overlapping buckets are clipped to min..max, which turns 0…99 into 1…99.
				items.add(new NumberItem(Math.max(min, s), Math.min(max, e)));
			}
		}
	}

	/**
	 * An inclusive range of values; start equal to end marks a single pickable number.
	 */
	private static class NumberItem {

		public int start;
		public int end;

		public NumberItem(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
