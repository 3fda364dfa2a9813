/*
 * Fills the form's header row with a title, plus an optional icon and subtitle. It offers two
 * overload families. The (title, subTitle, iconId, backColor) family always shows the title in
 * white, adds 10 dp of bottom padding and sets the form background colour. The (title, iconId,
 * iconColor, subTitle) family leaves colours and padding alone, can tint the icon and skips the
 * title when it is null. Neither family hides views shown by an earlier call, so a later call with
 * fewer parts leaves the earlier icon or subtitle visible.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

public class FormTitleView extends FormView implements AmbientView {
    private View layout;

    public FormTitleView(Context context) {
        super(context);
        init();
    }

    public FormTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_titleview, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title, int backColor) {
        // Chains to the four-argument colour overload with no subtitle and no icon.
        setTitle(title, null, 0, backColor);
    }
    public void setTitle(String title, String subTitle, int backColor) {
        setTitle(title, subTitle, 0, backColor);
    }
    public void setTitle(String title, String subTitle, int iconId, int backColor) {
        // Makes the enclosing title layout visible first, because its children cannot show while
        // it is hidden.
        findViewById(R.id.wearTextViewTitleLayout).setVisibility(View.VISIBLE);
        TextView wearTextViewTitle = (TextView) findViewById(R.id.wearTextViewTitle);
        wearTextViewTitle.setVisibility(View.VISIBLE);
        wearTextViewTitle.setText(title);
        // 0xffffffff is opaque white in ARGB; the subtitle below gets the same colour.
        wearTextViewTitle.setTextColor(0xffffffff);
        // An iconId of 0 means no icon; the icon view is left untouched, so any earlier icon
        // stays.
        if (iconId != 0) {
            ImageView wearTextViewTitleIcon = (ImageView) findViewById(R.id.wearTextViewTitleIcon);
            wearTextViewTitleIcon.setImageResource(iconId);
            wearTextViewTitleIcon.setVisibility(View.VISIBLE);
        }
        if (subTitle != null) {
            TextView wearTextViewSubTitle = (TextView) findViewById(R.id.wearTextViewSubTitle);
            wearTextViewSubTitle.setVisibility(View.VISIBLE);
            wearTextViewSubTitle.setText(subTitle);
            wearTextViewSubTitle.setTextColor(0xffffffff);
        }
        AndroidHelper.setPaddingBottomDp(layout, 10);
        // Sets the background of the whole form, not only the header layout.
        setFormBackgroundColor(backColor);
    }

    public void setTitle(String title) {
        // Resolves to the (String, int, String) overload, so no colour, padding or background is
        // changed.
        setTitle(title, 0, null);
    }
    public void setTitle(String title, int iconId, String subTitle) {
        // An iconColor of 0 means the icon is not tinted.
        setTitle(title, iconId, 0, subTitle);
    }
    public void setTitle(String title, int iconId, int iconColor, String subTitle) {
        // A null title leaves the title row as it was, but the subtitle is still applied below.
        if (title != null) {
            findViewById(R.id.wearTextViewTitleLayout).setVisibility(View.VISIBLE);
            TextView textView = (TextView) findViewById(R.id.wearTextViewTitle);
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
            if (iconId != 0) {
                ImageView wearTextViewTitleIcon = (ImageView) findViewById(R.id.wearTextViewTitleIcon);
                wearTextViewTitleIcon.setImageResource(iconId);
                wearTextViewTitleIcon.setVisibility(View.VISIBLE);
                if (iconColor != 0) {
                    // MULTIPLY scales each icon pixel by iconColor: white areas take iconColor,
                    // and black areas stay black.
                    wearTextViewTitleIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
        // The subtitle keeps whatever text colour it already had; only the other overload forces
        // it to white.
        if (subTitle != null) {
            TextView wearTextViewSubTitle = (TextView) findViewById(R.id.wearTextViewSubTitle);
            wearTextViewSubTitle.setVisibility(View.VISIBLE);
            wearTextViewSubTitle.setText(subTitle);
        }
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {

    }

    @Override
    public void onExitAmbient() {

    }

    @Override
    public void onUpdateAmbient() {

    }
}
