/*
 * Overlays a tap-to-show playback controller on a video view and drives playback only through the
 * Player interface. A tap toggles the control panel, which hides itself after two seconds. While
 * the panel is visible, a task repeating every 500 ms copies the player's state into the buttons,
 * seek bar and time labels. The volume button swaps the control panel for a separate volume panel.
 * setPlayer must be called before the seek bar or volume bar is touched, because those listeners
 * call the player without a null check.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoControllerView extends WearLinearLayout {

    /**
     * Contract that the controller polls and drives. toTimeString reads every time value as
     * milliseconds, and updateState treats a getDuration of 0 as an unknown length.
     */
    public static interface Player {
        void setVolume(int volume);

        int getVolume();

        void pause();

        void resume();

        void replay();

        long getCurrentTime();

        boolean canSeek();

        void seek(long time);

        long getDuration();

        boolean isPlaying();

        boolean isPaused();

        boolean isFinished();
    }

    /**
     * Null until setPlayer is called. The play, pause and restart buttons and updateState skip the
     * player while it is null.
     */
    private Player player;
    /**
     * The control panel holding play, pause, restart and the seek row. Each listener that shows it
     * or the volume panel hides the other one.
     */
    private View controllsView;
    private View volumeView;
    /**
     * Kept in a field so the runnable can repost itself by name.
     */
    private Runnable updateStateRunnable;

    public VideoControllerView(Context context) {
        super(context);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Exactly one of the real settings button and its placeholder is visible, chosen by
     * allowBluetoothSettings.
     */
    public void setPlayer(Player player, boolean allowBluetoothSettings) {
        this.player = player;
        findViewById(R.id.videoControllerVolumeSettingsButton).setVisibility(allowBluetoothSettings ? VISIBLE : GONE);
        findViewById(R.id.videoControllerVolumeSettingsDummyButton).setVisibility(allowBluetoothSettings ? GONE : VISIBLE);
    }

    private void init() {
        // Inflated with no parent, so the layout's root params are not applied. addView then gives
        // the root explicit full-size params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, null);
        addView(root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        controllsView = root.findViewById(R.id.videoControllerPanel);
        // Looked up on this view rather than on root. That works because root has just been added
        // as a child, so the search reaches it.
        volumeView = findViewById(R.id.videoControllerVolumePanel);

        controllsView.setVisibility(GONE);
        // Auto-hide task. Pause and the start of a seek-bar drag cancel it so the panel stays up.
        final Runnable hideControllerRunnable = new Runnable() {
            @Override
            public void run() {
                controllsView.setVisibility(GONE);
            }
        };
        updateStateRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops reposting once the panel is hidden, so the polling loop ends by itself.
                if (controllsView.getVisibility() == VISIBLE) {
                    updateState();
                    postDelayed(updateStateRunnable, 500);
                }
            }
        };
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controllsView.getVisibility() == VISIBLE) {
                    controllsView.setVisibility(GONE);
                } else {
                    updateState();
                    controllsView.setVisibility(VISIBLE);
                    // Cancelling first means repeated taps restart the two-second timer instead of
                    // stacking hide tasks.
                    removeCallbacks(hideControllerRunnable);
                    postDelayed(hideControllerRunnable, 2000);
                    postDelayed(updateStateRunnable, 500);
                }
            }
        });

        volumeView.setVisibility(GONE);
        final SeekBar volumeBar = (SeekBar) findViewById(R.id.videoControllerVolumeBar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags change the volume. The setProgress call in the volume button arrives
                // here with fromUser false, so it is not sent back to the player.
                if (fromUser) {
                    player.setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeView.setVisibility(GONE);
            }
        });
        findViewById(R.id.videoControllerVolumeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationAndSound.playTouchFeedback(getContext());

                controllsView.setVisibility(GONE);
                volumeView.setVisibility(VISIBLE);
                volumeBar.setProgress(player.getVolume());
            }
        });
        findViewById(R.id.videoControllerVolumeSettingsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationAndSound.playTouchFeedback(getContext());

                // FLAG_ACTIVITY_NEW_TASK is required because getContext() may not be an Activity.
                Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        });
        findViewById(R.id.videoControllerPlayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationAndSound.playTouchFeedback(getContext());

                controllsView.setVisibility(GONE);
                if (player!=null) {
                    player.resume();
                }
            }
        });
        findViewById(R.id.videoControllerPauseButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationAndSound.playTouchFeedback(getContext());

                // The play and pause buttons are swapped at once rather than waiting for the next
                // poll, and the panel stays open while paused.
                removeCallbacks(hideControllerRunnable);
                findViewById(R.id.videoControllerPlayButton).setVisibility(VISIBLE);
                findViewById(R.id.videoControllerPauseButton).setVisibility(GONE);
                if (player!=null) {
                    player.pause();
                }
            }
        });
        findViewById(R.id.videoControllerRestartButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationAndSound.playTouchFeedback(getContext());

                controllsView.setVisibility(GONE);
                if (player!=null) {
                    player.replay();
                }
            }
        });
        final SeekBar sb;
        sb = (SeekBar) findViewById(R.id.videoControllerSeekBar);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Treats progress as a percentage of the duration. For example, 25 of a 200000 ms
                // clip gives 50000 ms, shown as 00:50 while dragging.
                long time = progress * player.getDuration() / 100;
                TextView tv = (TextView) findViewById(R.id.videoControllerTimeTextView);
                tv.setText(toTimeString(time));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the panel open for the whole drag.
                removeCallbacks(hideControllerRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                controllsView.setVisibility(GONE);
                // Seeks to the same percentage of the duration, then always resumes, even if
                // playback was paused before the drag.
                player.seek(player.getDuration() * sb.getProgress() / 100);
                player.resume();
            }
        });
    }

    /**
     * Unlike a tap, this schedules neither the auto-hide nor the polling task, so the panel shows
     * the state as of this call.
     */
    public void showControls() {
        updateState();
        controllsView.setVisibility(VISIBLE);
        volumeView.setVisibility(GONE);
    }

    public void hideControls() {
        controllsView.setVisibility(GONE);
        volumeView.setVisibility(GONE);
    }

    private void updateState() {
        if (player != null) {
            // Play shows only when paused and not finished. When playback has finished, restart
            // takes its place.
            findViewById(R.id.videoControllerPlayButton).setVisibility(player.isPaused() && !player.isFinished() ? VISIBLE : GONE);
            findViewById(R.id.videoControllerPauseButton).setVisibility(player.isPlaying() ? VISIBLE : GONE);
            findViewById(R.id.videoControllerRestartButton).setVisibility(player.isFinished() ? VISIBLE : GONE);
            findViewById(R.id.videoControllerVolumeButton).setVisibility(player.isFinished() ? GONE : VISIBLE);
            // The seek row shows only while the player is paused or playing.
            findViewById(R.id.videoControllerSeekbarLayout).setVisibility((player.isPaused() || player.isPlaying()) ? VISIBLE : GONE);

            {
                SeekBar sb = (SeekBar) findViewById(R.id.videoControllerSeekBar);
                // The zero check avoids dividing by zero. INVISIBLE rather than GONE keeps the
                // bar's space in the row. For example, 30000 of 120000 ms gives progress 25.
                if (player.getDuration() != 0) {
                    sb.setProgress((int) ((player.getCurrentTime() * 100) / player.getDuration()));
                    sb.setVisibility(VISIBLE);
                    sb.setEnabled(player.canSeek());
                } else {
                    sb.setVisibility(INVISIBLE);
                }
            }

            {
                TextView tv = (TextView) findViewById(R.id.videoControllerTimeTextView);
                tv.setText(toTimeString(player.getCurrentTime()));
            }

            {
                TextView tv = (TextView) findViewById(R.id.videoControllerDurationTextView);
                // An unknown duration leaves the label empty instead of showing 00:00.
                tv.setText(player.getDuration() == 0 ? "" : toTimeString(player.getDuration()));
            }
        }
    }

    /**
     * Formats milliseconds as a clock by treating them as an offset from the epoch in UTC, so no
     * local offset is added. The hours field appears from 3600000 ms (one hour) up. For example,
     * 75000 gives 01:15.
     */
    private CharSequence toTimeString(long duration) {
        SimpleDateFormat df;
        if (duration >= 3600000) {
            df = new SimpleDateFormat("hh:mm:ss");
        } else {
            df = new SimpleDateFormat("mm:ss");
        }
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(duration));
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // On round screens the seek row gets extra margins.
        if (isRoundWatch()) {
            AndroidHelper.setLayoutMarginsDp(findViewById(R.id.videoControllerSeekbarLayout), 20, 55, 20, 0);
        }
    }
}
