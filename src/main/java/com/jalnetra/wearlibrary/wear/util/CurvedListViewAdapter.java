/*
 * Binds one item per row of a curved wearable list, taking icon and text for each item from
 * subclass hooks. setListView installs the curving helper and becomes the click target, so it must
 * run before rows are clicked. setItems swaps the backing list and refreshes everything. The
 * nested helper applies the library's default curve first, then shrinks the icon and fades the
 * text by distance from the vertical center.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.DefaultOffsettingHelper;
import android.support.wearable.view.WearableRecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.CurvedListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for {@link CurvedListView}s.
 */
public abstract class CurvedListViewAdapter<T> extends RecyclerView.Adapter<CurvedListViewAdapter.CurvedListViewHolder> {

	protected static class CurvedListViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public TextView textView;
		public View layout;

		public CurvedListViewHolder(final View itemView) {
			super(itemView);

			layout = itemView;
			textView = (TextView) itemView.findViewById(R.id.curvedListItemText);
			imageView = (ImageView) itemView.findViewById(R.id.curvedListItemIcon);
		}
	}

	private CurvedListView listView;
	/**
	 * Starts empty so the list shows no rows before setItems is called.
	 */
	private List<T> items = new ArrayList<>();
	private Context context;

	public CurvedListViewAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Sets the list view dependency.
	 */
	public void setListView(CurvedListView listView) {
		this.listView = listView;
		listView.setOffsettingHelper(new CurvedListOffsettingHelper());
	}

	/**
	 * Sets the list of items. Adapter <code>notifyDataSetChanged()</code>
	 * method is called.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public CurvedListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(context).inflate(R.layout.curved_list_item, parent, false);
		return new CurvedListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CurvedListViewHolder holder, final int position) {
		// getText and getDrawable default to an empty string and null, so a subclass that
		// overrides neither shows blank rows.
		holder.textView.setText(getText(items.get(position)));
		holder.imageView.setImageDrawable(getDrawable(items.get(position)));

		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time, and the item is read from the current
				// list at click time. If the list shrinks without a rebind, this lookup can go
				// past its end.
				listView.onItemClick(items.get(position));
			}
		});

		holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return listView.onItemLongClick(items.get(position)) ;
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	protected Drawable getDrawable(T item) {
		return null;
	}

	protected String getText(T item) {
		return "";
	}

	private static class CurvedListOffsettingHelper extends DefaultOffsettingHelper {
		private static final float MAX_ICON_SCALE = 0.6f;
		private static final float MAX_TEXT_ALPHA = 0.6f;

		@Override
		public void updateChild(View child, WearableRecyclerView parent) {
			// The default curve runs first; the scale and alpha below are layered on top of it,
			// not instead of it.
			super.updateChild(child, parent);

			final float centerY = child.getY() + child.getHeight()/2;
			float distanceToCenter = 0.5f - (centerY / (float)parent.getHeight());
			float absoluteDistToCenter = Math.abs(distanceToCenter);

			// icon scale
			View icon = child.findViewById(R.id.curvedListItemIcon);
			// A row centered at a quarter of the height has distance 0.25, giving scale and alpha
			// 0.75. Values bottom out at 0.6 once the distance reaches 0.4.
			float iconScale = Math.max(1f - absoluteDistToCenter, MAX_ICON_SCALE);
			icon.setScaleX(iconScale);
			icon.setScaleY(iconScale);

			// text alpha
			View text = child.findViewById(R.id.curvedListItemText);
			float textAlpha = Math.max(1f - absoluteDistToCenter, MAX_TEXT_ALPHA);
			text.setAlpha(textAlpha);
		}
	}
}
