/*
 * Lays items out three to a row in a curved wearable list, turning a flat list of T into rows and
 * fishing each cell's icon and text out of subclass hooks. setListView must come before binding or
 * clicks, because it installs the row-curving helper and is the target of item clicks. Items are
 * looked up by row index times three plus column, and cells past the end of the list are blanked.
 * The nested helper scales, fades and shifts each row's three cells according to how far the row
 * sits from the vertical center.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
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
 * Adapter showing items in rows of three for {@link CurvedListView}s.
 */
public class CurvedGridViewAdapter<T> extends RecyclerView.Adapter<CurvedGridViewAdapter.CurvedGridViewHolder> {

	/**
	 * Caches the three icon and three text views of one row layout so binding avoids repeated
	 * findViewById calls.
	 */
	protected static class CurvedGridViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView0;
		public ImageView imageView1;
		public ImageView imageView2;
		public TextView textView0;
		public TextView textView1;
		public TextView textView2;

		public CurvedGridViewHolder(final View view) {
			super(view);

			imageView0 = (ImageView) view.findViewById(R.id.curvedGridRowIcon0);
			imageView1 = (ImageView) view.findViewById(R.id.curvedGridRowIcon1);
			imageView2 = (ImageView) view.findViewById(R.id.curvedGridRowIcon2);
			textView0 = (TextView) view.findViewById(R.id.curvedGridRowText0);
			textView1 = (TextView) view.findViewById(R.id.curvedGridRowText1);
			textView2 = (TextView) view.findViewById(R.id.curvedGridRowText2);
		}
	}

	private static final int NUM_COLUMNS = 3;

	private CurvedListView listView;
	/**
	 * Starts empty so getItemCount returns 0 before setItems is called.
	 */
	private List<T> items = new ArrayList<>();
	private Context context;

	public CurvedGridViewAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Sets the list view dependency.
	 */
	public void setListView(CurvedListView listView) {
		this.listView = listView;
		// Replaces whatever offsetting helper the list had, so this adapter's curve applies to
		// every row it shows.
		listView.setOffsettingHelper(new CurvedGridOffsettingHelper());
	}

	/**
	 * Sets the list of items. Adapter <code>notifyDataSetChanged()</code>
	 * method is called.
	 */
	public void setItems(List<T> items) {
		// The given list is kept by reference, not copied; changing it later needs another
		// setItems or notify call to show up.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public CurvedGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(context).inflate(R.layout.curved_grid_row, parent, false);
		return new CurvedGridViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CurvedGridViewHolder holder, int position) {
		// Row position p covers items 3p, 3p+1 and 3p+2. With 7 items, row 2 gets item 6 in its
		// first cell and null, meaning blank, in the other two.
		fill(holder.imageView0, holder.textView0, items.size() > position * NUM_COLUMNS ? items.get(position * NUM_COLUMNS) : null);
		fill(holder.imageView1, holder.textView1, items.size() > position * NUM_COLUMNS + 1 ? items.get(position * NUM_COLUMNS + 1) : null);
		fill(holder.imageView2, holder.textView2, items.size() > position * NUM_COLUMNS + 2 ? items.get(position * NUM_COLUMNS + 2) : null);
	}

	private void fill(ImageView imageView, TextView text, final T item) {
		if (item != null) {
			imageView.setImageDrawable(getDrawable(item));
			text.setText(getText(item));

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is forwarded with the item captured at bind time; listView must
					// already be set, or this dereference fails.
					listView.onItemClick(item);
				}
			});

			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return listView.onItemLongClick(item) ;
				}
			});
		}
		else {
			// Listeners from an earlier binding are cleared on recycled blank cells, so clicking one
			// reports nothing.
			imageView.setImageResource(R.drawable.empty);
			text.setText("");
			imageView.setOnClickListener(null);
			imageView.setOnLongClickListener(null);
		}
	}

	@Override
	public int getItemCount() {
		// Rounds up so a partial last row still counts: 7 items give ceil(7/3.0) = 3 rows, 6 give
		// 2, and 0 give 0.
		return (int) Math.ceil(items.size() / (float)NUM_COLUMNS);
	}

	/**
	 * Default hook returns no image; subclasses override this and getText to supply each cell's
	 * content.
	 */
	protected Drawable getDrawable(T item) {
		return null;
	}

	protected String getText(T item) {
		return "";
	}

	private static class CurvedGridOffsettingHelper extends WearableRecyclerView.OffsettingHelper {
		private static final float MAX_ICON_SCALE = 0.6f;
		private static final float MAX_TEXT_ALPHA = 0.6f;

		@Override
		public void updateChild(View child, WearableRecyclerView parent) {
			final float centerY = child.getY() + child.getHeight()/2;
			// Distance is the row center's offset from mid-height as a fraction of parent height,
			// from 0 at the center toward 0.5 at the edges. A row centered at three quarters of
			// the height gives 0.5 - 0.75 = -0.25, so an absolute distance of 0.25.
			float distanceToCenter = 0.5f - (centerY / (float)parent.getHeight());
			float absoluteDistToCenter = Math.abs(distanceToCenter);

			transform(child.findViewById(R.id.curvedGridRowIcon0),
					child.findViewById(R.id.curvedGridRowText0),
					absoluteDistToCenter, -1);
			transform(child.findViewById(R.id.curvedGridRowIcon1),
					child.findViewById(R.id.curvedGridRowText1),
					absoluteDistToCenter, 0);
			transform(child.findViewById(R.id.curvedGridRowIcon2),
					child.findViewById(R.id.curvedGridRowText2),
					absoluteDistToCenter, 1);
		}

		private void transform(View icon, View text, float absoluteDistToCenter, int offset) {
			// translation x
			float factor = -offset * absoluteDistToCenter;
			float tx = factor * 50;

			// icon scale
			float icoScale = Math.max(1f - absoluteDistToCenter, MAX_ICON_SCALE);
			icon.setScaleX(icoScale);
			icon.setScaleY(icoScale);
			icon.setTranslationX(tx);

			// text scale and alpha
			float textAlpha = Math.max(1f - absoluteDistToCenter, MAX_TEXT_ALPHA);
			// The text reuses the icon scale so both shrink together; only alpha uses its own
			// lower bound.
			text.setScaleX(icoScale);
			text.setScaleY(icoScale);
			text.setTranslationX(tx);
			text.setAlpha(textAlpha);
		}
	}
}
