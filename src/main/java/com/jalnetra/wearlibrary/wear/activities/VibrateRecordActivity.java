/*
 * Records a vibration pattern from the user's taps on an image and returns it as a comma-separated
 * string of millisecond intervals. A touch listener turns each press and release into a time gap
 * and vibrates while the finger is down. After three seconds with no touch, it hands the finished
 * pattern to `onPatternRecorded`. That callback plays the pattern back and enables the save
 * button. The `canSave` flag lets any new touch disable the button again until the next pattern is
 * finished. Saving requires the full version; otherwise the shop opens.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;

import java.util.ArrayList;
import java.util.List;

public class VibrateRecordActivity extends WearActivityBase {
    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";

    /**
     * True only while the button is set to save the most recently finished pattern.
     */
    private boolean canSave;

    public static void show(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, VibrateRecordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidePurchaseButton();
        final FormActivityLayout layout = new FormActivityLayout(this);
        setContentView(layout);
        FormTitleView title = new FormTitleView(this);
        title.setTitle(getString(R.string.settings_vibrate_tap_to_record));
        layout.appendView(title);
        final FormImageView image = new FormImageView(this);
        image.setImage(R.drawable.vibrate_off, 80, 0);
        layout.appendView(image);
        final FormButton button;
        button = new FormButton(this);
        // The button starts disabled, because there is nothing to save until the first pattern is
        // finished.
        button.setDisabledAction(R.drawable.action_check, R.string.settings_vibrate_save);
        canSave = false;
        layout.appendView(button);

        image.setOnTouchListener(new VibrationPatternTouchListener(this) {
            @Override protected void onVibrateChanged(boolean vibrate) {
                // A new press or release means a new recording has started, so the save action
                // tied to the old pattern is removed.
                if (canSave) {
                    button.setDisabledAction(R.drawable.action_check, R.string.settings_vibrate_save);
                    canSave = false;
                }
                image.setImage(vibrate ? R.drawable.vibrate_on : R.drawable.vibrate_off, 80, 0);
            }

            // Runs from a delayed handler callback about three seconds after the last release, so
            // the activity may already be gone.
            @Override protected void onPatternRecorded(final long[] pattern) {
                if (isDestroyed()) return;
                // Plays the recorded pattern back once; a repeat index of -1 means no repeat in
                // the `Vibrator` API.
                vibrator.vibrate(pattern, -1);
                button.setAction(R.drawable.action_check, R.string.settings_vibrate_save, new FormButton.OnActionListener() {
                    @Override public void onClick() {
                        if (!LicenseState.isFullVersion(VibrateRecordActivity.this)) {
                            InAppShop.getInstance().showShop(VibrateRecordActivity.this, "vibrate_setting");
                        } else {
                            Intent data = new Intent();
                            // The listener captures this recording's array, so a later recording
                            // needs a fresh `setAction` call to be saved.
                            data.putExtra(EXTRA_PATTERN, toPatternString(pattern));
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }

                    @Override public boolean onInterceptDelay() {
                        return false;
                    }
                });
                canSave = true;
            }
        });
    }

    /**
     * Joins the values with commas and no spaces, e.g. {0, 200, 150, 400} becomes "0,200,150,400";
     * an empty array gives "".
     */
    private static String toPatternString(long[] times) {
        String s = "";
        for (int i = 0; i < times.length; i++) {
            if (s.length() != 0) s += ",";
            s += times[i];
        }
        return s;
    }

    private static class VibrationPatternTouchListener implements View.OnTouchListener {
        private Handler handler = new Handler();

        protected Vibrator vibrator;
        private List<Long> patternTimes = new ArrayList<Long>();
        private long lastTime;
        private Runnable finishRunnable;
        private boolean vibrate;

        public VibrationPatternTouchListener(Context context) {
            this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            // Copies the collected intervals into an array, reports them, then clears the list and
            // sets `lastTime` back to zero so the next press starts a new pattern.
            this.finishRunnable = new Runnable() {
                @Override public void run() {
                    long[] times = new long[patternTimes.size()];
                    for (int i = 0; i < times.length; i++) {
                        times[i] = patternTimes.get(i);
                    }
                    onPatternRecorded(times);
                    patternTimes.clear();
                    lastTime = 0;
                }
            };
        }

        /**
         * Returning true consumes the touch stream, so the UP or CANCEL that ends a press still
         * reaches this listener.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setVibrating(true);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                setVibrating(false);
            }
            return true;
        }

        /**
         * Repeated calls with the same state are ignored, so only real press/release changes are
         * recorded. Example: a press at 1000 ms adds 0, because `lastTime` is still 0. A release
         * at 1200 adds 200, a press at 1350 adds 150, and a release at 1750 adds 400. The result
         * is {0, 200, 150, 400}: a zero start delay, then alternating on and off durations.
         */
        private void setVibrating(boolean vibrate) {
            if (this.vibrate != vibrate) {
                this.vibrate = vibrate;
                onVibrateChanged(vibrate);
                // record the time elapsed since the previous state change
                long time = System.currentTimeMillis();
                patternTimes.add(lastTime != 0 ? time - lastTime : 0);
                lastTime = time;
                if (vibrate) {
                    // Vibrates for up to 100 seconds; the release branch cancels it.
                    vibrator.vibrate(100 * 1000);
                } else {
                    vibrator.cancel();
                }
                // The finish timer is rearmed only on release, so a pattern ends three seconds
                // after the last release, and holding a press never ends it.
                handler.removeCallbacks(finishRunnable);
                if (!vibrate) handler.postDelayed(finishRunnable, /*resultTimeout*/3 * 1000);
            }
        }

        protected void onVibrateChanged(boolean vibrate) {
        }

        protected void onPatternRecorded(long[] pattern) {
        }
    }
}
