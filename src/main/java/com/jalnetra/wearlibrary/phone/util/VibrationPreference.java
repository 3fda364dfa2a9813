/*
 * A list preference for vibration settings whose special "record" value opens a dialog where the
 * user taps out a custom pattern. setValue intercepts "record", shows VibrationPatternDialog, and
 * stores the recorded pattern as a comma-separated string of millisecond timings; other values are
 * stored directly. Every stored value is also reported to a SettingsActivityBase host, which can
 * veto positive dialog results before they are applied.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;

import java.util.ArrayList;
import java.util.List;

public class VibrationPreference extends ListPreference {
    /**
     * Builds the recording dialog on ModalDialog and hands the chosen pattern to
     * onPatternSelected, which callers override.
     */
    private static class VibrationPatternDialog {
        public void show(final Activity activity) {
            new ModalDialog() {
                // Holds the last recorded pattern and stays null until the touch listener finishes
                // a recording.
                private long[] pattern;

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_record_vibrate, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.vibratePatternImageView);
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.tap_to_record)
                            .setView(view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    onPatternSelected(toPatternString(pattern));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // OK starts disabled and is enabled only from onPatternRecorded, so pattern is
                    // set whenever the positive listener runs.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    });
                    // Touching anywhere in the inflated view records, and the listener consumes
                    // every event it gets.
                    view.setOnTouchListener(new VibrationPatternTouchListener(activity) {
                        @Override
                        protected void onPatternRecorded(long[] recordedPattern) {
                            pattern = recordedPattern;
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                            // Plays the recording back once, with no repeat (-1), so the user can
                            // check it.
                            vibrator.vibrate(recordedPattern, -1);
                        }

                        @Override
                        protected void onVibrateChanged(boolean isVibrate) {
                            // Any new press or release disables OK until the recording finishes
                            // again.
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                            imageView.setImageResource(isVibrate ? R.drawable.vibrate_on : R.drawable.vibrate_off);
                        }
                    });
                    return dialog;
                }

            }.show(activity);
        }

        /**
         * Joins the timings with commas, so {0, 300, 200, 400} becomes "0,300,200,400".
         */
        private static String toPatternString(final long[] pattern) {
            String string = "";
            for (int n = 0; n < pattern.length; n++) {
                if (string.length() > 0) string += ",";
                string += pattern[n];
            }
            return string;
        }

        protected void onPatternSelected(final String patternString) {
        }

        /**
         * Turns press and release times into a vibration pattern. Each state change appends the
         * milliseconds since the previous change, or 0 for the first one, so the entries start
         * with the initial delay and then alternate on and off durations. Three seconds after a
         * release with no new press, the collected timings go to onPatternRecorded and the state
         * resets.
         */
        private static class VibrationPatternTouchListener implements View.OnTouchListener {
            protected Vibrator vibrator;
            private List<Long> patternTimes = new ArrayList<Long>();
            private boolean vibrate;
            /**
             * The Handler is created on the thread that builds the dialog, so finishRunnable runs
             * on that thread's looper.
             */
            private Handler handler = new Handler();
            private Runnable finishRunnable;
            /**
             * Records the time of the previous press or release; 0 means no recording is in
             * progress.
             */
            private long lastTime;

            public VibrationPatternTouchListener(Context context) {
                this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Finishes the recording once no touch happened for a while
                this.finishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        long[] pattern = new long[patternTimes.size()];
                        for (int n = 0; n < pattern.length; n++) pattern[n] = patternTimes.get(n);
                        onPatternRecorded(pattern);
                        patternTimes.clear();
                        lastTime = 0;
                    }
                };
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) setVibrating(true);
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) setVibrating(false);
                return true;
            }

            private void setVibrating(boolean vibrate) {
                if (this.vibrate != vibrate) {
                    this.vibrate = vibrate;
                    onVibrateChanged(vibrate);
                    long time = System.currentTimeMillis();
                    // For example, a press at 1000, a release at 1300, a press at 1500 and a
                    // release at 1900 record [0, 300, 200, 400].
                    patternTimes.add((lastTime != 0) ? (time - lastTime) : 0);
                    lastTime = time;

                    if (vibrate) {
                        // Asks for a 100-second vibration so the motor keeps running while the
                        // finger stays down; the release cancels it.
                        vibrator.vibrate(100000);
                    } else {
                        vibrator.cancel();
                    }
                    // Every change cancels a pending finish, so a press within three seconds
                    // continues the same recording.
                    handler.removeCallbacks(finishRunnable);
                    if (!vibrate) handler.postDelayed(finishRunnable, 3000);
                }
            }

            protected void onPatternRecorded(long[] pattern) {
            }

            protected void onVibrateChanged(boolean isVibrate) {
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A host that returns true from onInterceptChangePreference stops the positive choice from
        // being applied; negative results always go on to super.
        if (positiveResult && (getContext() instanceof SettingsActivityBase) && ((SettingsActivityBase) getContext()).onInterceptChangePreference(getKey())) {
            return;
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void setValue(String value) {
        // ListPreference applies a picked entry through setValue, so choosing "record" lands here
        // and the literal value is never stored. Cancelling the recorder leaves the old value in
        // place.
        if ("record".equals(value)) {
            // Without an Activity context nothing is shown and the value stays unchanged.
            if (getContext() instanceof Activity) {
                new VibrationPatternDialog() {
                    @Override
                    protected void onPatternSelected(String patternString) {
                        setSuperValue(patternString);
                    }
                }.show((Activity) getContext());
            }
        } else {
            setSuperValue(value);
        }
    }

    /**
     * Skips the "record" check, so recorded pattern strings are stored exactly as given.
     */
    private void setSuperValue(final String value) {
        super.setValue(value);
        if (getContext() instanceof SettingsActivityBase) {
            ((SettingsActivityBase) getContext()).onVibrationSettingChanged(value);
        }
    }

    protected VibrationPreference() {
        super(null);
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
