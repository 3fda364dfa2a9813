/*
 * Acts as a picker for content whose requested MIME type starts with image/, offering one photo
 * option that hands off to WearIntents.pickPhoto. When that pick returns RESULT_OK, its intent is
 * passed back unchanged as this activity's own result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

public class PickActivity extends WearActivityBase {

	/**
	 * Request code that onActivityResult matches to recognise the photo pick's reply.
	 */
	private static final int REQUEST_PHOTO = 5646;
	private static final int PHOTO = 0;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// purchases not needed
		hidePurchaseButton();

		final String type = getIntent().getType();

		ListActivityLayout content = new ListActivityLayout(this);
		setContentView(content);

		// Any other type closes the activity, since photos are the only option offered.
		if (!(type.startsWith("image/")))
			finish();

		final List<Integer> items = Arrays.asList(PHOTO);
		content.setListAdapter(new WearListViewAdpater<Integer>() {

			@Override
			public int getItemCount() {
				return items.size();
			}

			@Override
			public CharSequence getText(Integer object) {
				switch (object) {
				case PHOTO:
					return getString(R.string.pick_photo);
				default:
					return null;
				}
			}

			@Override
			public int getImageIcon(Integer object) {
				switch (object) {
				case PHOTO:
					return R.drawable.ic_activity_photos;
				default:
					return 0;
				}
			}
		});
		content.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {

			@Override
			public void onItemClick(Integer item) {
				switch (item) {
				case PHOTO:
					// The requested MIME type is forwarded so the photo pick receives it too.
					WearIntents.pickPhoto(PickActivity.this, REQUEST_PHOTO, type);
					break;
				}
			}
			
			@Override
			public void onItemLongClick(Integer object) {
			}
			
			@Override
			public void onTopEmptyRegionClick() {
			}
			
			@Override
			public void onTopEmptyRegionLongClick() {
			}
		});
		content.setListItems(items);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		
		switch (request) {
		case REQUEST_PHOTO:
			// A cancelled or failed pick leaves this list open so the user can choose again; only
			// success finishes it.
			if (result == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
	}
}
