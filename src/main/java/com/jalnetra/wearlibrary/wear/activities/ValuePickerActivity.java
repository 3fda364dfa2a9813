/*
 * Shows a list of values on the watch and returns the one the user taps. The show overloads put
 * the values, the display texts, the bullet icon and the color into the intent. Every row uses the
 * same icon and color. The row whose value equals the current value is selected, and tapping a row
 * finishes with RESULT_OK and that row's value under EXTRA_VALUE.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

public class ValuePickerActivity extends WearActivityBase {

	public static final String EXTRA_VALUE = "EXTRA_VALUE";
	private static final String EXTRA_VALUES = "EXTRA_VALUES";
	private static final String EXTRA_TEXTS = "EXTRA_TEXTS";
	private static final String EXTRA_ICON = "EXTRA_ICON";
	private static final String EXTRA_COLOR = "EXTRA_COLOR";
	
	/**
	 * Without a texts list, the values themselves are shown as the row labels; without a color, 0
	 * is passed.
	 */
	public static void show(Activity activity, int requestCode, String value, List<String> values, int icon) {
		show(activity, requestCode, value, values, values, icon, 0);
	}
	
	public static void show(Activity activity, int requestCode, String value, List<String> values, int icon, int color) {
		show(activity, requestCode, value, values, values, icon, color);
	}
	
	public static void show(Activity activity, int requestCode, String value, List<String> values, List<String> texts, int icon) {
		show(activity, requestCode, value, values, texts, icon, 0);
	}
	
	public static void show(Activity activity, int requestCode, String value, List<String> values, List<String> texts, int icon, int color) {
		Intent intent = new Intent(activity, ValuePickerActivity.class);
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_ICON, icon);
		intent.putExtra(EXTRA_COLOR, color);
		// The lists are sent as String arrays; texts must have at least as many entries as values,
		// because texts is read at each value index.
		intent.putExtra(EXTRA_VALUES, values.toArray(new String[values.size()]));
		intent.putExtra(EXTRA_TEXTS, texts.toArray(new String[texts.size()]));
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String value = getIntent().getStringExtra(EXTRA_VALUE);
		final int position;
	
		// A missing icon extra is read as -1 and a missing color as 0; these values are handed to
		// the adapter as they are.
		final int icon = getIntent().getIntExtra(EXTRA_ICON, -1);
		final int color = getIntent().getIntExtra(EXTRA_COLOR, 0);
		final String[] values = getIntent().getStringArrayExtra(EXTRA_VALUES);
		final String[] texts = getIntent().getStringArrayExtra(EXTRA_TEXTS);
		position = -1;

		hidePurchaseButton();
		final ListActivityLayout listView = new ListActivityLayout(this);
		setContentView(listView);
		listView.setListAdapter(new WearListViewAdpater<ListItem>() {
			@Override
			public CharSequence getText(ListItem item) {
				return item.text;
			}
			
			@Override
			public int getBulletIcon(ListItem item) {
				return icon;
			}
			
			@Override
			public int getBulletColor(ListItem item) {
				return color;
			}
		});
		listView.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
			@Override
			public void onItemClick(ListItem item) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_VALUE, item.value);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onItemLongClick(ListItem item) {
			}
			
			@Override
			public void onTopEmptyRegionLongClick() {
			}
			
			@Override
			public void onTopEmptyRegionClick() {
			}
		});
		
		// position2 ends as the index of the last value equal to value, or -1 if none matches; a
		// null value matches nothing.
		int position2 = position;
		List<ListItem> listItems = new ArrayList<ListItem>();
		for (int i = 0; i < values.length; i ++) {
			if (values[i].equals(value))
				position2 = i;
			// Each value is paired with the text at the same index, for example values[2] with
			// texts[2].
			listItems.add(new ListItem(values[i], texts[i]));
		}
		listView.setListItems(listItems);
		listView.setItem(position2);
	}
	
	
	/**
	 * Keeps the returned value separate from the label shown in the list.
	 */
	private static class ListItem {
		public String value;
		public String text;
		
		public ListItem(String value, String text) {
			this.value = value;
			this.text = text;
		}
	}
}
