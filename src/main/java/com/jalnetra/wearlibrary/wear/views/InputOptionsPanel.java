/*
 * Shows a row of round action buttons: either speech and keyboard, or a single search button in
 * their place. showSearchIcon switches between the two modes, using GONE so the hidden buttons
 * free their space, and records the mode in a field. The ambient callbacks use that field to hide
 * only the current mode's buttons with INVISIBLE and to restore them on exit. Tapping search
 * returns the panel to speech and keyboard. Callers attach the keyboard and voice listeners; no
 * search listener is exposed.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class InputOptionsPanel extends LinearLayout implements AmbientView {

    private ImageView speechBulletView;
    private ImageView keyboardBulletView;
    private ImageView searchBulletView;
    /**
     * The mode flag that the ambient callbacks read. It starts as false, so until showSearchIcon
     * is called, ambient mode hides and restores the speech and keyboard buttons.
     */
    private boolean showSearchIcon;

    public InputOptionsPanel(Context context) {
        super(context);
        init();
    }

    public InputOptionsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputOptionsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The four-argument LinearLayout constructor only exists from API 21, so this constructor is
     * only usable there.
     */
    public InputOptionsPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        // The layout is inflated without a parent and added with the LinearLayout's default layout
        // params.
        View rootLayout = LayoutInflater.from(getContext()).inflate(R.layout.input_options_panel, null);
        addView(rootLayout);
        searchBulletView = (ImageView) findViewById(R.id.inputOptionsSearchIcon);
        speechBulletView = (ImageView) findViewById(R.id.inputOptionsSpeechIcon);
        keyboardBulletView = (ImageView) findViewById(R.id.inputOptionsKeyboardIcon);
        // Uses a different microphone drawable on devices that VersionHelper reports as Android
        // Wear 2; otherwise the layout's drawable stays.
        if (VersionHelper.isAndroidWear2(getContext()))
            speechBulletView.setImageResource(R.drawable.action_microphone_more);
        // Each background comes from a separate getMaterialAction call with the default colour;
        // setButtonColor replaces all three.
        speechBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        keyboardBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        searchBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        // A search tap only switches the panel back to speech and keyboard; nothing outside the
        // panel is notified.
        searchBulletView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchIcon(false);
            }
        });

    }

    public void showSearchIcon(boolean show)
    {
        showSearchIcon = show;
        if (show) {
            searchBulletView.setVisibility(View.VISIBLE);
            speechBulletView.setVisibility(View.GONE);
            keyboardBulletView.setVisibility(View.GONE);
        } else {
            searchBulletView.setVisibility(View.GONE);
            speechBulletView.setVisibility(View.VISIBLE);
            keyboardBulletView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier keyboard listener; a hidden button receives no taps.
     */
    public void setOnKeyboardClickListener(OnClickListener listener)
    {
        keyboardBulletView.setOnClickListener(listener);
    }

    public void setOnVoiceClickListener(OnClickListener listener)
    {
        speechBulletView.setOnClickListener(listener);
    }

    /**
     * INVISIBLE keeps the buttons' space, so the row does not shift when ambient mode ends.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        if (showSearchIcon) {
            searchBulletView.setVisibility(View.INVISIBLE);
        } else {
            keyboardBulletView.setVisibility(View.INVISIBLE);
            speechBulletView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores only the buttons of the recorded mode. If showSearchIcon runs during ambient mode,
     * it has already set GONE and VISIBLE, and this repeats its VISIBLE part.
     */
    @Override
    public void onExitAmbient() {
        if (showSearchIcon) {
            searchBulletView.setVisibility(View.VISIBLE);
        } else {
            keyboardBulletView.setVisibility(View.VISIBLE);
            speechBulletView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateAmbient() {

    }

    /**
     * Rebuilds all three backgrounds with the given colour, including search while it is hidden,
     * so the colour is ready when the mode changes.
     */
    public void setButtonColor(int color)
    {
        speechBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext(), color));
        keyboardBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext(), color));
        searchBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext(), color));
    }
}
