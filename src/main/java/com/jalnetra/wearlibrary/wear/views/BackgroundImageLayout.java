/*
 * Layers a content view over two background image views and supports an instant swap or a
 * crossfade of the background. background holds the settled image; background2 is only used while
 * a fade runs, and the fade's end or cancel handler moves the image onto background and hides
 * background2 again. Any new image request first cancels a running fade, so at most one fade is in
 * flight. Ambient calls are forwarded to the content view when it implements AmbientView.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;

public class BackgroundImageLayout extends FrameLayout implements AmbientView {
    private ViewGroup container;
    private ImageView background;
    private ImageView background2;

    public BackgroundImageLayout(Context context) {
        super(context);
        init();
    }

    public BackgroundImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    private void init() {
        // Inflated layout must contain the container and both image views looked up below.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.background_image_layout, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        container = (ViewGroup)findViewById(R.id.backgroundImageLayoutContainer);
        background = (ImageView)findViewById(R.id.backgroundImageLayoutBackground);
        background2 = (ImageView)findViewById(R.id.backgroundImageLayoutBackground2);
    }

    public void setContentView(final @LayoutRes int layoutResId) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }
    public void setContentView(View view) {
        contentView = view;
        container.removeAllViews();
        container.addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    /**
     * Last view given to setContentView, used only for ambient forwarding.
     */
    private View contentView;
    public void setBackgroundImage(int resId) {
        // Cancelling fires the cancel handler of a running fade, which writes its bitmap to
        // background; setting the new resource afterwards overwrites that, so the new image wins.
        background2.animate().cancel();
        background2.setVisibility(GONE);
        background.setVisibility(VISIBLE);
        background.setBackgroundResource(resId);
    }
    public void setBackgroundImage(Bitmap image) {
        // A null bitmap is ignored and the current background stays.
        if(image != null) {
            background2.animate().cancel();
            background2.setVisibility(GONE);
            background.setVisibility(VISIBLE);
            background.setBackgroundDrawable(new BitmapDrawable(image));
        }
    }
    /**
     * Cross-fades a new bitmap in over the current one; a null bitmap is ignored.
     */
    public void setBackgroundImageSmooth(final Bitmap img) {
        if(img != null) {
            // A fade already running is cancelled first, its handler settles its image on
            // background, and the new fade starts on top of it.
            background2.animate().cancel();
            background2.setVisibility(VISIBLE);
            background2.setAlpha(0);
            background2.setImageBitmap(img);
            // Alpha rises from 0 to 1 over 500 ms, after which the image is moved onto background.
            background2.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancel settles the image just as a normal end does, so an interrupted fade
                    // still leaves the latest bitmap shown.
                    background2.setVisibility(GONE);
                    background.setVisibility(VISIBLE);
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    background2.setVisibility(GONE);
                    background.setVisibility(VISIBLE);
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }
            });

        }
    }
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        if(contentView instanceof AmbientView) ((AmbientView) contentView).onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        if(contentView instanceof AmbientView) ((AmbientView) contentView).onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        if(contentView instanceof AmbientView) ((AmbientView) contentView).onUpdateAmbient();
    }
}
