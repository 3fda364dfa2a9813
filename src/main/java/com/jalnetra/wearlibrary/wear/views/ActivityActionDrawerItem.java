/*
 * Wraps one MenuItem of an ActivityDrawer's action drawer and turns it into a tinted, clickable
 * action. Every public setter funnels into setAction0, which stores the listener and delay text
 * (the last call wins), tints the icon and hooks the menu click to click(). A click asks the
 * listener whether to intercept, then either runs at once or through a cancellable delayed
 * overlay, and closes the drawer before onClick. Phone actions wrap an OnPhoneActionListener so
 * that a processing overlay shows while onExecute runs, and results are shown as a confirm
 * animation or a toast before they reach the listener.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

public class ActivityActionDrawerItem {
    private final Context context;
    private final MenuItem menuItem;
    private final ActivityDrawer activityDrawer;
    /**
     * Null until a setter runs, and null for disabled actions, so click() ignores such items.
     */
    private OnActionListener listener;
    /**
     * A string resource id, or 0 for no delay; startClick uses it to pick the immediate or the
     * delayed path.
     */
    private int delayText;

    public ActivityActionDrawerItem(Context context, ActivityDrawer activityDrawer, MenuItem menuItem) {
        this.activityDrawer = activityDrawer;
        this.menuItem = menuItem;
        this.context = context;
    }
    public void setDisabledAction(final @DrawableRes int icon, final @StringRes int text) {
        // A null listener keeps click() from doing anything, and true selects the disabled tint.
        setAction0(icon, context.getResources().getString(text), 0, true, null);
    }
    public void setPhoneAction(final @DrawableRes int icon, final @StringRes int text, final @StringRes int processingText, final OnPhoneActionListener listener) {
        setPhoneAction0(icon, text, 0, processingText, false, listener);
    }
    public void setConfirmPhoneAction(final @DrawableRes int icon, final @StringRes int text, final @StringRes int processingText, final OnPhoneActionListener listener) {
        setPhoneAction0(icon, text, 0, processingText, true, listener);
    }
    public void setDelayedConfirmPhoneAction(final @DrawableRes int icon, final @StringRes int text, final @StringRes int delayText, final OnPhoneActionListener listener) {
        // The delay text also serves as the processing text shown while the phone action runs.
        setPhoneAction0(icon, text, delayText, delayText, true, listener);
    }
    public void setDelayedPhoneAction(final @DrawableRes int icon, final @StringRes int text, final @StringRes int delayText, final OnPhoneActionListener listener) {
        setPhoneAction0(icon, text, delayText, delayText, false, listener);
    }
    /**
     * Adapts the phone listener to OnActionListener, so phone actions share the delay and
     * intercept handling of plain actions.
     */
    private void setPhoneAction0(final @DrawableRes int icon, final @StringRes int text, final @StringRes int delayText, final @StringRes int processingText, final boolean confirm, final OnPhoneActionListener listener) {
        setAction0(icon, context.getResources().getString(text), delayText, false, new OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return listener.onInterceptDelay();
            }

            @Override
            public void onClick() {
                // Processing overlay stays up until one of the callbacks below hides it.
                OverlayActionAnimation.showProcessing(context, icon, processingText);
                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        // Results may arrive after the hosting Activity is destroyed, and then all
                        // UI work and listener calls are skipped; a non-Activity context always
                        // proceeds.
                        if(!(context instanceof Activity) || !((Activity)context).isDestroyed()) {
                            setEnabled();
                            if (confirm) {
                                // With confirm set, the listener's onSuccess runs only from the
                                // success animation's runnable, not right away.
                                ConfirmAnimation.showSuccess(context, new Runnable() {
                                    @Override
                                    public void run () {
                                        listener.onSuccess();
                                    }
                                });
                            } else {
                                listener.onSuccess();
                            }
                        }
                    }

                    private void setEnabled() {
                        OverlayActionAnimation.hide(context);
                    }

                    @Override
                    public void onTimeout() {
                        if(!(context instanceof Activity) || !((Activity)context).isDestroyed()) {
                            setEnabled();
                            Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
                            listener.onTimeout();
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        if(!(context instanceof Activity) || !((Activity)context).isDestroyed()) {
                            setEnabled();
                            // A null message falls back to the formatted failed string with the
                            // action title, and the listener still gets the original null.
                            Toast.makeText(context, message != null ? message : context.getResources().getString(R.string.failed, context.getResources().getString(text)), Toast.LENGTH_SHORT).show();
                            listener.onFail(message);
                        }
                    }
                });
            }
        });
    }
    public void setAction(final @DrawableRes int icon, final String text, final OnActionListener listener) {
        setAction0(icon, text, 0, false, listener);
    }
    public void setAction(final @DrawableRes int icon, final @StringRes int text, final OnActionListener listener) {
        setAction0(icon, context.getResources().getString(text), 0, false, listener);
    }
    public void setDelayedAction(final @DrawableRes int icon, final @StringRes int text, final @StringRes int delayText, final OnActionListener listener) {
        setAction0(icon, context.getResources().getString(text), delayText, false, listener);
    }
    private void setAction0(final @DrawableRes int icon, final String text, final @StringRes int delayText, boolean disabled, final OnActionListener listener) {
        this.listener = listener;
        this.delayText = delayText;
        // Tint color: the theme's disabled action color for disabled items, else the drawer's
        // current color, read once at setup, so a later setDrawerColor does not retint existing
        // icons.
        activityDrawer.setFavoriteIcon(this, icon, disabled);
        Drawable drawable = getTintedDrawable(context, icon, disabled ? AndroidHelper.getThemeColor(context, R.attr.app_theme_action_disabled) : activityDrawer.getDrawerColor());
        menuItem.setTitle(text).setIcon(drawable).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item) {
                ActivityActionDrawerItem.this.click();
                // Returning true marks the click as consumed.
                return true;
            }
        });
    }
    /**
     * SRC_IN keeps the icon's alpha shape and paints it in the given color. Bitmap icons are
     * wrapped in a new BitmapDrawable that carries the filter; vector icons are first drawn into
     * an ARGB bitmap at their intrinsic size, for example 48x48, then tinted the same way. Any
     * other drawable type is returned untinted.
     */
    private static Drawable getTintedDrawable(Context context, @DrawableRes int id, int color) {
        Drawable drawable = context.getResources().getDrawable(id);
        if( drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(((BitmapDrawable)drawable).getBitmap());
            bitmapDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return bitmapDrawable;
        } else if (drawable instanceof VectorDrawable) {
            VectorDrawable vector = (VectorDrawable)drawable;
            Bitmap bm = Bitmap.createBitmap(vector.getIntrinsicWidth(), vector.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vector.draw(canvas);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(bm);
            bitmapDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return bitmapDrawable;
        }
        return drawable;
    }
    public void click() {
        if(listener != null) {
            startClick();
        }
    }

    private void startClick() {
        if(delayText != 0) {
            // onInterceptDelay is asked on both paths; returning true drops the click entirely,
            // with no overlay and no onClick.
            if(!listener.onInterceptDelay()) {
                // The cancel icon and delay text go to the overlay; the runnable given to it
                // closes the drawer and then runs onClick.
                OverlayActionAnimation.showDelayedAction(context, R.drawable.action_cancel, delayText, 2000, new Runnable() {
                    @Override
                    public void run() {
                        activityDrawer.closeActionMenu();
                        listener.onClick();
                    }
                });
            }
        } else {
            if(!listener.onInterceptDelay()) {
                // Drawer is closed before onClick so the action starts with the menu out of the
                // way.
                activityDrawer.closeActionMenu();
                listener.onClick();
            }
        }
    }

    public static interface OnActionListener {
        boolean onInterceptDelay();
        void onClick();
    }
    /**
     * Also receives the PhoneActionCallback results, each after the wrapper has hidden the overlay
     * and shown its own feedback.
     */
    public static interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        boolean onInterceptDelay();
        void onExecute(PhoneActions.PhoneActionCallback callback);
    }
}
