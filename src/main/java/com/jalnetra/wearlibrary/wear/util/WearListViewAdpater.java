/*
 * Base adapter for WearableListView that renders items of type T into WearListItemLayout rows,
 * with subclasses overriding hook methods whose defaults give an empty, uncoloured row.
 * setListView must run before any views are created, since it supplies the context, the inflater
 * and the list queried for ambient mode. For each row, onBindViewHolder picks one content source:
 * a custom view class if given, otherwise text plus a bitmap icon, a drawable resource icon or a
 * bullet, in that order.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.wearable.view.WearableListView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.util.BitmapHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearListItemLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Collections;
import java.util.List;

public abstract class WearListViewAdpater<T> extends WearableListView.Adapter {

    protected Context context;
    private WearListView listView;
    /**
     * One null element shows a single blank row until setItems is called.
     */
    private List<T> items = Collections.singletonList(null);
    protected LayoutInflater inflater;

    public void setListView(WearListView listView) {
        context = listView.getContext();
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Returns null for any position outside the list rather than throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public boolean onFailedToRecycleView(WearableListView.ViewHolder holder) {
        // Returning true tells the RecyclerView to reuse the holder even though it still has
        // transient state such as a running animation.
        return true;
    }

    @Override
    public void onViewDetachedFromWindow(WearableListView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any animation so a reused view does not carry it into another position.
        holder.itemView.clearAnimation();
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The large-icon variant is applied when the row is created, so it affects every row this
        // adapter creates.
        WearListItemLayout layout = (WearListItemLayout)inflater.inflate(R.layout.wlist_item, null);
        if (hasLargeImageIcons()) {
            layout.applyLargeIconLayout();
        }
        return new WearableListView.ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        WearListItemLayout layout = (WearListItemLayout)holder.itemView;
        // Ambient state is re-read on every bind.
        layout.setAmbient(listView.isAmbient());
        T item = items.get(position);
        if (item == null) {
            // Null items reset every part of the row so a recycled view shows none of its previous
            // content.
            layout.setText("");
            layout.setImageIcon((Bitmap)null, false, 0);
            layout.setItemBackgroundColor(0);
        }
        else {
            layout.setItemBackgroundColor(getBackgroundColor(item, position));

            Class<? extends View> customLayoutClass = getCustomLayout(item);
            if (customLayoutClass != null) {
                // A custom layout replaces the standard content; getText and the icon hooks are
                // not consulted.
                View customLayout = layout.setCustomLayout(customLayoutClass);
                fillCustomLayout(item, customLayout, listView.isAmbient());
            }
            else {
                layout.setText(getText(item));
                Bitmap imageBitmap = getImageIconBitmap(item);
                if (imageBitmap != null) {
                    layout.setImageIcon(imageBitmap, isLargeImageIcon(item), getIconTintColor(item));
                }
                else {
                    int imageRes = getImageIcon(item);
                    // 0 means no resource icon, so the row falls through to a bullet.
                    if (imageRes != 0) {
                        layout.setImageIcon(imageRes, getIconTintColor(item));
                    }
                    else {
                        layout.setBulletIcon(getBulletIcon(item), getBulletColor(item), isBulletFilled(item),
                                getIconTintColor(item));
                    }
                }
            }
        }
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Default hook results: no large icons, no custom layout, empty text, a filled bullet, and 0
     * for every icon and color.
     */
    public boolean hasLargeImageIcons() {
        return false;
    }

    public Class<? extends View> getCustomLayout(T item) {
        return null;
    }

    public void fillCustomLayout(T item, View itemView, boolean isAmbient) {
    }

    public CharSequence getText(T item) {
        return "";
    }

    public boolean isLargeImageIcon(T item) {
        return false;
    }

    public boolean isBulletFilled(T item) {
        return true;
    }

    public int getImageIcon(T item) {
        return 0;
    }

    public Bitmap getImageIconBitmap(T item) {
        return null;
    }

    public int getBackgroundColor(T item, int position) {
        return 0;
    }

    public int getIconTintColor(T item) {
        return 0;
    }

    public int getBulletColor(T item) {
        return 0;
    }

    public int getBulletIcon(T item) {
        return 0;
    }

    protected CharSequence makeLabel(String titleText, String subtitleText) {
        return makeLabel( titleText, subtitleText, false);
    }

    /**
     * Builds "title\nsubtitle", colours the subtitle with the theme's light text colour and
     * optionally bolds the title. For "Inbox" and "3 new" the text has 11 characters, the colour
     * spans 6 to 11 and the bold spans 0 to 5.
     */
    protected CharSequence makeLabel(String titleText, String subtitleText, boolean bold) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(titleText);
        spannable.append("\n");
        spannable.append(subtitleText);
        spannable.setSpan(new ForegroundColorSpan(
            AndroidHelper.getThemeColor(context, R.attr.app_theme_text_light)), spannable.length() - subtitleText.length(), spannable.length(), 0);
        if (bold)
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, titleText.length(), 0);
        return spannable;
    }

    protected Bitmap makeRoundBitmap(byte[] data) {
        return BitmapHelper.createRoundBitmap(data);
    }

}
