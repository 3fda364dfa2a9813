/*
 * Fills itself with an inflated layout holding a background view, an overlay image and an
 * ActionViewPager. It offers instant or cross-faded background changes and forwards ambient-mode
 * events to the pager's content view. The overlay image is visible only during a cross-fade, and
 * at rest the background lives on the base view. The background and ambient methods use views
 * looked up in init, so they work only once construction has finished.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;

/**
 * The layout of an action pager activity. It provides a background and an ActionViewPager.
 */
public class ActionPagerActivityLayout extends LinearLayout implements AmbientView {
    private View background;
    private ImageView background2;
    private ActionViewPager pager;

    public ActionPagerActivityLayout(Context context) {
        super(context);
        init();
    }

    public ActionPagerActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionPagerActivityLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With no parent given, the inflated root's own layout params are dropped, and addView
        // gives it match-parent sizes instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.actionpager_layout, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        background = findViewById(R.id.actionPagerBackground);
        background2 = (ImageView) findViewById(R.id.actionPagerBackground2);
        pager = (ActionViewPager) findViewById(R.id.actionPagerLayoutViewPager);
    }

    public void setBackgroundImage(int img) {
        // Hides the overlay so an image left by an earlier cross-fade does not cover the new
        // background.
        background2.setVisibility(GONE);
        background.setBackgroundResource(img);
    }

    public void setBackgroundImage(Bitmap img) {
        // A null bitmap leaves the current background unchanged.
        if (img != null) {
            background2.setVisibility(GONE);
            background.setBackgroundDrawable(new BitmapDrawable(img));
        }
    }

    /**
     * The background will animate changes from previous background, if we provide non null image.
     *
     * @param img image to animate to
     */
    public void setBackgroundImageSmooth(final Bitmap img) {
        if (img != null) {
            // Stops a fade that is still running before the same overlay is reset and reused
            // below.
            background2.animate().cancel();

            // do cross-fade animation
            background2.setVisibility(VISIBLE);
            // The overlay starts fully transparent over the old background and fades in over 500
            // ms, so the new image blends over the old one.
            background2.setAlpha(0.0f);
            background2.setImageBitmap(img);
            background2.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                // Cancel and end both copy the image to the base view and hide the overlay, so the
                // new background stays whether or not the fade completes.
                @Override
                public void onAnimationCancel(Animator animation) {
                    background2.setVisibility(GONE);
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    background2.setVisibility(GONE);
                    background.setBackgroundDrawable(new BitmapDrawable(img));
                }
            });
        }
    }

    public ActionViewPager getPager() {
        return pager;
    }

    /**
     * Ambient calls reach the pager's content view only when it implements AmbientView; otherwise
     * they are dropped. The same holds for exit and update.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // delegate
        if (pager.getContentView() instanceof AmbientView)
            ((AmbientView) pager.getContentView()).onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        // delegate
        if (pager.getContentView() instanceof AmbientView)
            ((AmbientView) pager.getContentView()).onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        // delegate
        if (pager.getContentView() instanceof AmbientView)
            ((AmbientView) pager.getContentView()).onUpdateAmbient();
    }
}
