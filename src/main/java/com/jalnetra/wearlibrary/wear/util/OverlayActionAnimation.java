/*
 * Shows a full-screen overlay activity on the watch, either as a countdown confirmation that runs
 * a callback when it completes or as a processing indicator with an icon. The static launchers set
 * a shown flag and store the pending callback, then start the activity with the icon, text, mode
 * and duration as extras. onCreate reads those extras and drives a private overlay view. Static
 * fields are shared between the launchers and the live activity, so hide can finish whichever
 * overlay is showing, and every new show request hides the previous overlay first.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

public class OverlayActionAnimation extends Activity {

    /**
     * Set by the launchers and cleared by hide; onCreate checks it so that an overlay hidden
     * before its activity was created closes at once instead of appearing.
     */
    private static boolean shown;
    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_DELAY = "EXTRA_DELAY";
    private static final String EXTRA_TIME = "EXTRA_TIME";
    /**
     * Callback for the delayed mode, kept in a static field because a Runnable cannot travel in
     * intent extras; onCreate hands it to the view and then clears it.
     */
    private static Runnable done;
    /**
     * The overlay activity currently showing, set in onCreate and cleared by hide.
     */
    private static Activity current;

    public static void showDelayedAction(Context context, int icon, int description, int time, Runnable doneRunnable) {
        hide(context);
        shown = true;
        done = doneRunnable;
        Intent i = new Intent(context, OverlayActionAnimation.class);
        i.putExtra(EXTRA_ICON, icon);
        i.putExtra(EXTRA_TEXT, description);
        i.putExtra(EXTRA_DELAY, true);
        i.putExtra(EXTRA_TIME, time);
        // Needed because the caller's context may not be an activity, for example a service.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void showProcessing(Context context, int icon, int description) {
        hide(context);
        shown = true;
        Intent i = new Intent(context, OverlayActionAnimation.class);
        i.putExtra(EXTRA_ICON, icon);
        i.putExtra(EXTRA_TEXT, description);
        i.putExtra(EXTRA_DELAY, false);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Finishes the stored overlay activity only if it is not already destroyed. It also clears the
     * flag, so an overlay whose onCreate has not run yet will close itself.
     */
    public static void hide(Context context) {
        shown = false;
        if (current != null) {
            if (!current.isDestroyed()) {
                current.finish();
            }
        }
        current = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers hide being called between startActivity and this onCreate.
        if (!shown) {
            finish();
            return;
        }
        current = this;

        ActionMenuButtonOverlay view = new ActionMenuButtonOverlay(this);
        setContentView(view);

        int icon = getIntent().getIntExtra(EXTRA_ICON, 0);
        int text = getIntent().getIntExtra(EXTRA_TEXT, 0);
        if (getIntent().getBooleanExtra(EXTRA_DELAY, false)) {
            // The requested duration comes from the intent, with 2000 ms if it is missing.
            view.showDelayAnimation(icon, text, getIntent().getIntExtra(EXTRA_TIME, 2000), done);
            // The static reference is dropped once the listener holds the callback, so a later
            // launch cannot pick up this one.
            done = null;
        } else {
            view.showProcessingAnimation(icon, text);
        }
    }

    /**
     * A layout that inflates the overlay content and switches between the confirmation layout and
     * the progress-and-icon layout. It starts hidden until one of the show methods makes it
     * visible.
     */
    private static class ActionMenuButtonOverlay extends WearLinearLayout {
        private boolean canceled;

        public ActionMenuButtonOverlay(Context context) {
            super(context);
            init();
        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();

        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(R.layout.action_overlay, null);
            addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setVisibility(GONE);
            // ARGB colour with partial alpha over black, so whatever lies underneath shows through
            // dimmed.
            setBackgroundColor(0x88000000);
        }

        /**
         * Counts down for time milliseconds; with time 3000 and no tap, the overlay closes and the
         * action runs about three seconds after start. A tap on the countdown closes the overlay
         * without running the action.
         */
        public void showDelayAnimation(int icon, int textRes, int time, final Runnable action) {
            setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.actionOverlayText)).setText(textRes);
            findViewById(R.id.actionOverlayProgress).setVisibility(GONE);
            findViewById(R.id.actionOverlayButton).setVisibility(GONE);
            findViewById(R.id.actionOverlayConfirmLayout).setVisibility(VISIBLE);
            ((ImageView) findViewById(R.id.actionOverlayConfirmIcon)).setImageResource(icon);
            DelayedConfirmationView confirmationView = (DelayedConfirmationView) findViewById(R.id.actionOverlayConfirmView);
            confirmationView.setTotalTimeMs(time);
            // Reset on every call so a cancel from an earlier use of the view does not suppress
            // this action.
            canceled = false;
            confirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                @Override
                public void onTimerFinished(View view) {
                    if (!canceled) {
                        hide();
                        action.run();
                    }
                }

                @Override
                public void onTimerSelected(View view) {
                    // Set before the delayed close so a timer that finishes during the 100 ms gap
                    // still skips the action.
                    canceled = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100);
                }
            });
            confirmationView.start();
        }

        public void showProcessingAnimation(int icon, int description) {
            setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.actionOverlayText)).setText(description);
            findViewById(R.id.actionOverlayProgress).setVisibility(VISIBLE);
            ImageView iconView = ((ImageView) findViewById(R.id.actionOverlayButton));
            iconView.setImageResource(icon);
            iconView.setVisibility(VISIBLE);
            findViewById(R.id.actionOverlayConfirmLayout).setVisibility(GONE);

        }

        /**
         * The cast holds because onCreate builds this view with the activity as its context. This
         * finishes the activity without touching the outer class's static fields.
         */
        public void hide() {
            ((Activity) getContext()).finish();
        }

        @Override
        protected void onApplyWatchLayout() {
            super.onApplyWatchLayout();
            // Round screens get a negative top margin on the text and extra top padding on the
            // layout, both in dp.
            if (isRoundWatch()) {
                AndroidHelper.setLayoutMarginTopDp((TextView) findViewById(R.id.actionOverlayText), -10);
                AndroidHelper.setPaddingTopDp((LinearLayout) findViewById(R.id.actionOverlayLayout), 28);
            }
        }
    }

}
