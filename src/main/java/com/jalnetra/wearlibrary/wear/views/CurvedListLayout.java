/*
 * Shows a CurvedListView that fills the frame, with optional round header and footer buttons laid
 * over it. On every scroll change the buttons are translated so they move with the list content,
 * the header just above the first item and the footer just below the end. Both buttons start
 * hidden and appear once given an icon and a click listener. Ambient mode swaps the theme
 * background for black and back.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;

public class CurvedListLayout extends FrameLayout implements AmbientView {
    public CurvedListLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    public CurvedListLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    /**
     * Created in init; scroll callbacks also move the two button views.
     */
    private CurvedListView listView;
    private ImageView headerButtonView;
    private ImageView footerButtonView;

    private void init() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));

        final float density = getResources().getDisplayMetrics().density;
        listView = (CurvedListView) LayoutInflater.from(getContext()).inflate(R.layout.curved_list_view, null);
        // The listener uses the button fields assigned further down in init, so it relies on no
        // scroll change being reported before init finishes.
        listView.setOnScrollChangeListener(new CurvedListView.OnScrollChangeListener() {
            @Override
            public void onScrollChange() {
                int offset = listView.computeVerticalScrollOffset();
                // Header follows the top of the content 5 dp down, e.g. density 2: offset 0 gives
                // 10 px, offset 100 gives -90 px.
                headerButtonView.setTranslationY(-offset + density * 5);
                // Footer top sits screen height minus 45 dp below the end of the scrolled content;
                // fully scrolled (offset = range - extent) it lands at screen height minus 45 dp,
                // so the 40 dp button ends 5 dp above that. Example: density 2, height 400, range
                // 1000, extent 400, offset 600 gives 310 px.
                footerButtonView.setTranslationY(listView.computeVerticalScrollRange() - offset - listView.computeVerticalScrollExtent() + getContext().getResources().getDisplayMetrics().heightPixels - density * 45);
            }
        });
        addView(listView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        headerButtonView = new ImageView(getContext());
        headerButtonView.setVisibility(GONE);
        headerButtonView.setBackground(ActionBulletDrawable.getPrefAction(getContext()));
        // 40 dp square with 10 dp padding on each side leaves a 20 dp area for the icon.
        headerButtonView.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
        LayoutParams layoutParams = new LayoutParams((int)(40 * density), (int)(40 * density));
        // Only horizontal gravity is set, so the button's top is at the frame top and its vertical
        // place comes from the scroll-driven translation.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(headerButtonView, layoutParams);


        footerButtonView = new ImageView(getContext());
        footerButtonView.setVisibility(GONE);
        footerButtonView.setBackground(ActionBulletDrawable.getPrefAction(getContext()));
        footerButtonView.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
        layoutParams = new LayoutParams((int)(40 * density), (int)(40 * density));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(footerButtonView, layoutParams);
    }
    public void setHeaderButton(@DrawableRes int icon, View.OnClickListener listener) {
        // Calling again replaces the icon and listener of the same button.
        headerButtonView.setImageResource(icon);
        headerButtonView.setVisibility(VISIBLE);
        headerButtonView.setOnClickListener(listener);
    }
    public void setFooterButton(@DrawableRes int icon, View.OnClickListener listener) {
        footerButtonView.setImageResource(icon);
        footerButtonView.setVisibility(VISIBLE);
        footerButtonView.setOnClickListener(listener);
    }
    public CurvedListView getListView() {
        return listView;
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onExitAmbient() {
        // Background is read again from the theme rather than from a stored value.
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
    }

    @Override
    public void onUpdateAmbient() {

    }
}
