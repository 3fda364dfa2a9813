package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.ChromecastDeviceChooserActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ChromecastMediaPlayer;
import com.jalnetra.util.AndroidHelper;

/**
 * Shows a video thumbnail with a video controller and plays the video on a Chromecast device
 * through ChromecastMediaPlayer.
 */
public class ChromecastVideoView extends WearLinearLayout {
    // video
    private String videoTitle;
    private Callback callback;
    private String videoContent;
    /**
     * Content type passed to the cast player alongside videoContent.
     */
    private String cideoContentType;
    /**
     * True while startVideo's cast is pending; decides whether an already playing cast is kept and
     * whether a failed start is reported.
     */
    private boolean isActivityStart;

    public ChromecastVideoView(Context context) {
        super(context);
        init();
    }

    public ChromecastVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChromecastVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.video_cast_view, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // initialize the controller with our player
        getController().setPlayer(new VideoControllerView.Player() {
            @Override
            public int getVolume() {
                return getCastPlayer().getVolume();
            }

            @Override
            public void setVolume(int volume) {
                getCastPlayer().setVolume(volume);
            }

            @Override
            public boolean isPlaying() {
                return getCastPlayer().isPlaying();
            }

            @Override
            public boolean isPaused() {
                return getCastPlayer().isPaused();
            }

            @Override
            public boolean isFinished() {
                return getCastPlayer().isFinished();
            }

            @Override
            public long getCurrentTime() {
                return getCastPlayer().getCurrentTime();
            }

            @Override
            public long getDuration() {
                return getCastPlayer().getDuration();
            }

            @Override
            public boolean canSeek() {
                return true;
            }

            @Override
            public void seek(long ms) {
                getCastPlayer().seekInVideo(ms);
            }

            @Override
            public void resume() {
                getCastPlayer().resumeVideo();
            }

            @Override
            public void pause() {
                getCastPlayer().pauseVideo();
            }

            // Replay restarts the last video given to startVideo.
            @Override
            public void replay() {
                getCastPlayer().playVideo(videoContent, cideoContentType, videoTitle);
            }
        }, false);
    }

    /**
     * This method stops casting the current content, if it exists.
     */
    public void stopCasting() {
        getCastPlayer().stopCasting();
    }

    /**
     * Listens for cast events and shows the device chooser. Once casting starts, the video
     * given to startVideo is played.
     */
    public void startCasting() {
        // Passing false means the video is played once any device connects, even if it already
        // plays there.
        castVideo(false);

        // show chrome cast designed activity
        ChromecastDeviceChooserActivity.show(getContext());
    }

    /**
     * Stops the listener events for the cast player.
     */
    public void stopEvents() {
        getCastPlayer().stopEvents();
    }

    /**
     * This method shows the string info on this view.
     */
    public void showInfo(String msg) {
        TextView tv = (TextView) findViewById(R.id.videoViewTextView);
        tv.setText(msg);
    }

    /**
     * Shows the thumbnail and starts casting the given video.
     * If no thumbnail is provided, no thumbnail will be shown.
     *
     * @param thumbnail The encoded thumbnail image, may be null
     * @param content   The content to cast
     */
    public void startVideo(String title, byte[] thumbnail, String content, String contentType, Callback callback) {
        videoTitle = title;
        this.callback = callback;
        videoContent = content;
        cideoContentType = contentType;

        // the thumbnail may be null
        final Bitmap bitmap = thumbnail == null ? null : BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        ImageView image = (ImageView) findViewById(R.id.videoViewImageView);
        image.setImageBitmap(bitmap);

        // prepare view
        showInfo("");

        // cast this video
        castVideo(true);
    }

    private void castVideo(boolean isStart) {
        this.isActivityStart = isStart;
        final ChromecastMediaPlayer player = getCastPlayer();

        // Callbacks use the callback from startVideo, so startVideo must run before events arrive
        // or they throw.
        player.startEvents(new ChromecastMediaPlayer.Callback() {
            @Override
            public void onPlayCompleted() {
                getController().showControls();
                callback.onCompleted();
            }

            @Override
            public void onCastStarted(ChromecastMediaPlayer.Device device) {
                callback.onCastingChanged(true, device.name);

                // On a start, the video is played only if the device is not already playing this
                // content, avoiding a restart.
                if (!isActivityStart || !videoContent.equals(player.getCurrentContent())) {
                    // play the video
                    player.playVideo(videoContent, cideoContentType, videoTitle);
                }

                isActivityStart = false;
            }

            @Override
            public void onCastStopped() {
                callback.onCastingChanged(false, null);
                getController().hideControls();

                // Reports onNotCasting only when casting stops before the started video got under
                // way.
                if (isActivityStart) {
                    isActivityStart = false;
                    callback.onNotCasting();
                }
            }
        });
    }

    private ChromecastMediaPlayer getCastPlayer() {
        // The player is looked up each time, so it always reflects the current connection.
        return Connection.get(getContext(), ChromecastMediaPlayer.class);
    }

    private VideoControllerView getController() {
        return findViewById(R.id.videoViewController);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // inset the video text on round watches
        if (isRoundWatch()) {
            AndroidHelper.setLayoutMarginsDp((TextView) findViewById(R.id.videoViewTextView), 50, 10, 50, 0);
        }
    }

    /**
     * Implements UI callbacks for this class.
     */
    public interface Callback {
        void onNotCasting();

        void onCastingChanged(boolean casting, String deviceName);

        void onCompleted();
    }
}
