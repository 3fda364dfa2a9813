/*
 * Connects a peer that sends path-named messages over Connection to Cast devices found through
 * MediaRouter. Each incoming command is posted to a Handler and drives one of three things: device
 * discovery, route selection, or a GoogleApiClient connection that launches a receiver
 * application. Device lists, play state, volume and play time go back to the peer as messages. A
 * PlayerHandler does the receiver-specific work: one implementation drives RemoteMediaPlayer on
 * the default media receiver, and the other exchanges JSON strings on a custom namespace. The
 * order is configure, then init, then START_EVENTS or START_SEARCHING_DEVICES to build the router,
 * then START_CAST. Playback commands take effect only while castStarted is true.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.phone.util.ChromecastService;
import com.jalnetra.wearlibrary.phone.util.WakeLocker;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection calls init once and then onMessageReceived for each incoming message; onConnected,
 * onDisconnected and onChannelOpened do nothing here.
 */
public class ChromecastMediaPlayer implements Connection.Protocol {

    /**
     * These four paths, and those from STOP_CAST through SET_VOLUME, are commands handled in
     * onMessageReceived.
     */
    private static final String STOP_EVENTS = "/cast_stop_events";
    private static final String START_EVENTS = "/cast_start_events";
    private static final String STOP_SEARCHING_DEVICES = "/cast_stop_devices";
    private static final String START_SEARCHING_DEVICES = "/cast_start_devices";
    /**
     * These six paths are sent to the peer, each with the payload layout written by the method
     * that sends it.
     */
    private static final String CAST_DEVICES_CHANGED = "/cast_devices_changed";
    private static final String VOLUME_CHANGED = "/cast_volume_changed";
    private static final String CAST_STARTED = "/cast_started";
    private static final String CAST_STOPPED = "/cast_stopped";
    private static final String PLAY_TIME_CHANGED = "/cast_play_time_changed";
    private static final String PLAY_STATE_CHANGED = "/cast_play_state_changed";
    private static final String STOP_CAST = "/cast_stop";
    private static final String START_CAST = "/cast_start";
    private static final String PLAY_VIDEO = "/cast_play_video";
    private static final String PAUSE_VIDEO = "/cast_pause_video";
    private static final String RESUME_VIDEO = "/cast_resume_video";
    private static final String SEEK_VIDEO = "/cast_seek_video";
    private static final String SET_VOLUME = "/cast_set_volume";

    private Context context;
    /**
     * Command Runnables and the play-time timer are posted to this handler, so they run one at a
     * time on the thread that called init.
     */
    private Handler handler;

    /**
     * Set only by setPlayState; the timer sends play time only while this and castStarted are both
     * true.
     */
    private boolean isPlaying;
    /**
     * Becomes true only after launchApplication succeeds and false in teardownConnection; every
     * playback command is dropped while it is false.
     */
    private boolean castStarted;

    private MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouter.Callback mediaRouterCallbackRoute;
    private MediaRouter.Callback mediaRouterCallbackDevices;
    private GoogleApiClient apiClient;
    /**
     * Set when the API client connection is suspended, so the next onConnected skips launching the
     * receiver application again.
     */
    private boolean waitingForReconnect;
    /**
     * Session of the launched application, needed by stopApplication in teardownConnection.
     */
    private String sessionId;
    private PlayerHandler playerHandler;
    /**
     * Set in connect before the API client connects, so CAST_STARTED can carry it; cleared in
     * teardownConnection.
     */
    private String selectedRouteId;
    private Class castActivity;

    /**
     * Contract for receiver-specific playback. getAppId feeds both the route selector and
     * launchApplication, setup is called once from ChromecastMediaPlayer.setup, and connect runs
     * after a successful launch. disconnect runs during teardown while still connected. Volume
     * uses a 0 to 100 scale, and getCurrentTime is polled every 2 seconds while playing.
     */
    private interface PlayerHandler {
        String getAppId();

        void setup(ChromecastMediaPlayer player);

        void connect(GoogleApiClient apiClient);

        void disconnect();

        void playVideo(String content, String contentType, String title);

        void pauseVideo();

        void resumeVideo();

        long getCurrentTime();

        void seekInVideo(long time);

        void setVolume(int volume);
    }

    /**
     * Must be called before the first START_EVENTS or START_SEARCHING_DEVICES, because setup reads
     * playerHandler.getAppId and calls playerHandler.setup. castActivity is handed to
     * ChromecastService.start when a cast begins.
     */
    public void configure(Class castActivity, PlayerHandler playerHandler) {
        this.castActivity = castActivity;
        this.playerHandler = playerHandler;
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        handler = new Handler();
        // The timer starts at once but reports nothing until a cast is started and playing.
        scheduleSendCurrentTime();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String node, String action, Connection.MessageInputStream ds) throws Exception {
        // Each case reads its payload from ds right away, in the order it was written, and only
        // then posts a Runnable. For PLAY_VIDEO the order is content, contentType, title. The
        // Runnable captures plain values instead of the stream. An unknown action matches no case
        // and does nothing. Each Runnable prints and swallows its own exception, so a failing
        // command does not stop later ones.
        switch (action) {
            case START_EVENTS:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startEvents();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
            case START_SEARCHING_DEVICES:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startSearchingDevices();
                            // The wake lock taken here is released in the STOP_SEARCHING_DEVICES
                            // case.
                            WakeLocker.acquire(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
            case STOP_EVENTS:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The null check covers a STOP that arrives before any START has run
                            // setup and created the router.
                            if (mediaRouter != null) {
                                mediaRouter.removeCallback(mediaRouterCallbackRoute);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case STOP_SEARCHING_DEVICES:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same guard as STOP_EVENTS, but WakeLocker.release still runs without
                            // a router.
                            if (mediaRouter != null) {
                                mediaRouter.removeCallback(mediaRouterCallbackDevices);
                            }
                            WakeLocker.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case START_CAST:
                // The route id must match a RouteInfo id previously sent in CAST_DEVICES_CHANGED.
                final String routeId = ds.readUTF();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startCast(routeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case STOP_CAST:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopCast();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case PLAY_VIDEO:
                final String content = ds.readUTF();
                final String contentType = ds.readUTF();
                final String title = ds.readUTF();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Until launchApplication has succeeded, this and the other playback
                            // commands are dropped without a reply.
                            if (castStarted) {
                                playerHandler.playVideo(content, contentType, title);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case PAUSE_VIDEO:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (castStarted) {
                                playerHandler.pauseVideo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case RESUME_VIDEO:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (castStarted) {
                                playerHandler.resumeVideo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case SEEK_VIDEO:
                final long time = ds.readLong();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (castStarted) {
                                playerHandler.seekInVideo(time);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case SET_VOLUME:
                // The volume is on a 0 to 100 scale; DefaultMediaPlayHandler divides it by 100 for
                // the receiver.
                final int volume = ds.readInt();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (castStarted) {
                                playerHandler.setVolume(volume);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onChannelOpened(String node, String action, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {

    }

    /**
     * Only routes whose control filters match the selector, meaning those supporting the
     * receiver's Cast category, are listed. The message is a count followed by id and name pairs.
     * Two routes give 2, id1, name1, id2, name2, and no match gives just 0.
     */
    private void sendDevices() {
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        List<MediaRouter.RouteInfo> allRoutes = mediaRouter.getRoutes();
        for (MediaRouter.RouteInfo route : allRoutes) {
            if (mediaRouteSelector.matchesControlFilters(route.getControlFilters())) {
                routes.add(route);
            }
        }
        Connection.send(context, CAST_DEVICES_CHANGED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeInt(routes.size());
                for (MediaRouter.RouteInfo route : routes) {
                    ds.writeUTF(route.getId());
                    ds.writeUTF(route.getName());
                }
            }
        });
    }

    /**
     * Reports the current status first, so a peer that subscribes mid-cast learns the selected
     * route right away. After that, the route callback reports selection changes.
     */
    private void startEvents() {
        setup();
        // The route comparison is by reference against the default route; a non-null
        // selectedRouteId alone is not enough to report a cast.
        if (selectedRouteId != null && mediaRouter.getSelectedRoute() != mediaRouter.getDefaultRoute()) {
            Connection.send(context, CAST_STARTED, selectedRouteId);
        } else {
            setPlayState(false, false, false, 0, 0);
            Connection.send(context, CAST_STOPPED);
        }
        // REQUEST_DISCOVERY keeps onRouteSelected and onRouteUnselected arriving without the
        // active scan used for device search.
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallbackRoute,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    private void startSearchingDevices() {
        setup();
        // The current list is sent before the callback is added, so the peer gets it at once;
        // later lists follow each route add or remove.
        sendDevices();
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallbackDevices,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    /**
     * Runs every 2000 ms and sends the playerHandler's current position as a long while casting
     * and playing.
     */
    private void scheduleSendCurrentTime() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (castStarted && isPlaying) {
                    try {
                        final long time = playerHandler.getCurrentTime();
                        Connection.send(context, PLAY_TIME_CHANGED, new Connection.MessageDataProvider() {
                            @Override
                            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                                ds.writeLong(time);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rescheduled on every tick whatever the state, so once init has run the polling
                // continues for as long as the handler's looper runs.
                scheduleSendCurrentTime();
            }
        }, 2000);
    }

    /**
     * Lazy one-time setup: the null mediaRouter is the only guard, so the selector, both callbacks
     * and playerHandler.setup are created or called once per instance. It needs context from init
     * and playerHandler from configure.
     */
    private void setup() throws IllegalArgumentException {
        if (mediaRouter == null) {
            mediaRouter = MediaRouter.getInstance(AndroidHelper.getApplicationContext(context));
            mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(playerHandler.getAppId()))
                    .build();
            mediaRouterCallbackRoute = new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    // The CastDevice is recovered from the route's extras bundle and passed to
                    // connect, which starts the API client connection.
                    CastDevice selectedDevice = CastDevice.getFromBundle(route.getExtras());
                    connect(selectedDevice, route);
                }

                @Override
                public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                    // Fires when the route is unselected by stopCast or by
                    // onApplicationDisconnected. The connection is torn down before the peer is
                    // told that playback and the cast have stopped.
                    teardownConnection();
                    setPlayState(false, false, false, 0, 0);
                    Connection.send(context, CAST_STOPPED);
                }
            };
            mediaRouterCallbackDevices = new MediaRouter.Callback() {
                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                    // The whole filtered list is resent on each addition, not just the new route.
                    sendDevices();
                    super.onRouteAdded(router, route);
                }

                @Override
                public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                    // A changed route does not trigger a resend, so renamed routes reach the peer
                    // only with the next add or remove.
                    super.onRouteChanged(router, route);
                }

                @Override
                public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                    sendDevices();
                    super.onRouteRemoved(router, route);
                }
            };
            playerHandler.setup(this);
        }
    }

    /**
     * Only reports a volume to the peer as VOLUME_CHANGED; it does not change the device volume,
     * unlike PlayerHandler.setVolume.
     */
    private void setVolume(final int volume) {
        Connection.send(context, VOLUME_CHANGED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeInt(volume);
            }
        });
    }

    /**
     * Stores isPlaying for the timer, then sends isPlaying, isPaused and isFinished as booleans,
     * followed by time and duration as longs. Reset calls pass all false and zeros.
     */
    private void setPlayState(boolean isPlaying, boolean isPaused, boolean isFinished, long time, long duration) {
        this.isPlaying = isPlaying;
        // Copied into finals so the anonymous provider can read them.
        final boolean _isPlaying = isPlaying;
        final boolean _isPaused = isPaused;
        final boolean _isFinished = isFinished;
        final long _time = time;
        final long _duration = duration;
        Connection.send(context, PLAY_STATE_CHANGED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeBoolean(_isPlaying);
                ds.writeBoolean(_isPaused);
                ds.writeBoolean(_isFinished);
                ds.writeLong(_time);
                ds.writeLong(_duration);
            }
        });
    }

    /**
     * Builds a GoogleApiClient bound to the chosen device and starts connecting. Launch and
     * hand-off to playerHandler happen later in onConnected.
     */
    private void connect(CastDevice selectedDevice, final MediaRouter.RouteInfo route) {
        this.selectedRouteId = route.getId();
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                .builder(selectedDevice, new Cast.Listener() {
                    @Override
                    public void onApplicationStatusChanged() {
                    }

                    @Override
                    public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {

                    }

                    @Override
                    public void onApplicationDisconnected(int i) {
                        // When the receiver application disconnects, the route is unselected. With
                        // the route callback registered, that leads through onRouteUnselected to
                        // teardown and CAST_STOPPED.
                        mediaRouter.unselect(0);
                    }

                    @Override
                    public void onVolumeChanged() {

                    }
                });
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // After a suspension the application is still running, so reconnecting
                        // only clears the flag and does not launch it again.
                        if (waitingForReconnect) {
                            waitingForReconnect = false;
                        } else {
                            try {
                                // The false argument asks Cast not to relaunch the application if
                                // it is already running.
                                Cast.CastApi.launchApplication(apiClient, playerHandler.getAppId(), false)
                                        .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                                            @Override
                                            public void onResult(Cast.ApplicationConnectionResult result) {
                                                Status status = result.getStatus();
                                                if (status.isSuccess()) {
                                                    ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                                    // Only sessionId is kept from the result; it is used
                                                    // later by stopApplication.
                                                    sessionId = result.getSessionId();
                                                    String applicationStatus = result.getApplicationStatus();
                                                    boolean wasLaunched = result.getWasLaunched();
                                                    // castStarted is set before playerHandler.connect,
                                                    // so commands posted after this point reach the
                                                    // handler.
                                                    castStarted = true;
                                                    // The route's name and the configured castActivity
                                                    // are passed to ChromecastService.
                                                    ChromecastService.start(context, route.getName(), castActivity);
                                                    Connection.send(context, CAST_STARTED, selectedRouteId);
                                                    playerHandler.connect(apiClient);
                                                } else {
                                                    // A failed launch drops the client; castStarted is
                                                    // still false here, so stopApplication is not
                                                    // attempted.
                                                    teardownConnection();
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        waitingForReconnect = true;
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // A failed connection goes through the same teardown, leaving
                        // selectedRouteId and apiClient null.
                        teardownConnection();
                    }
                })
                .build();

        apiClient.connect();
    }

    /**
     * Stopping the application and removing the message callbacks need a connected client, so they
     * come before apiClient.disconnect. A second call finds apiClient null and only clears
     * selectedRouteId, waitingForReconnect and sessionId.
     */
    private void teardownConnection() {
        ChromecastService.stop(context);
        selectedRouteId = null;
        if (apiClient != null) {
            // If the launch never succeeded, nothing was started on the receiver, so the client is
            // just dropped.
            if (castStarted) {
                if (apiClient.isConnected()) {
                    try {
                        Cast.CastApi.stopApplication(apiClient, sessionId);
                        // An exception here is printed, but disconnect and the castStarted reset
                        // still follow.
                        playerHandler.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    apiClient.disconnect();
                }
                // castStarted becomes false even if the client had already lost its connection.
                castStarted = false;
            }
            apiClient = null;
        }
        waitingForReconnect = false;
        sessionId = null;
    }

    /**
     * Linear search by id. No match selects nothing, and a selected route reaches connect through
     * onRouteSelected only if START_EVENTS registered the route callback. mediaRouter must already
     * exist, otherwise the posting Runnable prints the exception.
     */
    private void startCast(String routeId) {
        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
        for (MediaRouter.RouteInfo route : routes) {
            if (routeId.equals(route.getId())) {
                mediaRouter.selectRoute(route);
                break;
            }
        }
    }

    /**
     * The peer is told playback and the cast stopped before the route is unselected. Unselecting
     * can then fire onRouteUnselected, which tears down and sends CAST_STOPPED a second time.
     */
    private void stopCast() {
        setPlayState(false, false, false, 0, 0);
        Connection.send(context, CAST_STOPPED);
        ChromecastService.stop(context);
        if (mediaRouter!=null) {
            mediaRouter.unselect(0);
        }
    }


    /**
     * Plays media through the Cast default media receiver using RemoteMediaPlayer, with each
     * status update from the receiver reported to the peer.
     */
    public static class DefaultMediaPlayHandler implements PlayerHandler {
        private ChromecastMediaPlayer player;
        private RemoteMediaPlayer remoteMediaPlayer;
        private GoogleApiClient apiClient;

        @Override
        public String getAppId() {
            return CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
        }

        @Override
        public void setup(ChromecastMediaPlayer player) {
            this.player = player;
            // A new RemoteMediaPlayer is created on each setup call; setup runs once per
            // ChromecastMediaPlayer.
            remoteMediaPlayer = new RemoteMediaPlayer();
            remoteMediaPlayer.setOnStatusUpdatedListener(
                    new RemoteMediaPlayer.OnStatusUpdatedListener() {
                        @Override
                        public void onStatusUpdated() {
                            // Status can be null before any media has been loaded, in which case
                            // nothing is sent.
                            MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
                            if (mediaStatus != null) {
                                // Buffering or an idle state with another reason leaves all three
                                // flags false. Idle after finishing gives isFinished true.
                                boolean isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
                                boolean isPaused = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
                                boolean isFinished = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED;
                                long time = remoteMediaPlayer.getApproximateStreamPosition();
                                long duration = remoteMediaPlayer.getStreamDuration();
                                // Stream volume is a fraction; 0.456 times 100 truncates to 45.
                                // Volume is reported before play state on every update.
                                int volume = (int) (mediaStatus.getStreamVolume() * 100);
                                player.setVolume(volume);
                                player.setPlayState(isPlaying, isPaused, isFinished, time, duration);
                            }
                        }
                    }
            );
            remoteMediaPlayer.setOnMetadataUpdatedListener(
                    new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                        @Override
                        public void onMetadataUpdated() {

                        }
                    }
            );
        }

        @Override
        public void connect(GoogleApiClient apiClient) {
            this.apiClient = apiClient;
            try {
                // Registers remoteMediaPlayer as the receiver of its own namespace's messages,
                // which is how onStatusUpdated gets called.
                Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                        remoteMediaPlayer.getNamespace(),
                        remoteMediaPlayer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void disconnect() {
            try {
                // Both IllegalArgumentException and IOException are ignored here, so
                // teardownConnection goes on to disconnect the client.
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient,
                        remoteMediaPlayer.getNamespace());
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            }
        }

        @Override
        public void playVideo(String content, String contentType, String title) {
            // The title is the only metadata sent; the media is always described as a buffered
            // movie.
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            MediaInfo mediaInfo = new MediaInfo.Builder(
                    content)
                    .setContentType(contentType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .build();
            // The true argument starts playback as soon as the media loads; later state arrives
            // through onStatusUpdated.
            remoteMediaPlayer.load(apiClient, mediaInfo, true)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            if (mediaChannelResult.getStatus().isSuccess()) {
                            } else {
                            }
                        }
                    });
        }

        @Override
        public void pauseVideo() {
            remoteMediaPlayer.pause(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    Status status = mediaChannelResult.getStatus();
                    if (status.isSuccess()) {
                    } else {
                    }
                }
            });
        }

        @Override
        public void resumeVideo() {
            remoteMediaPlayer.play(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    Status status = mediaChannelResult.getStatus();
                    if (status.isSuccess()) {
                    } else {
                    }
                }
            });
        }

        @Override
        public long getCurrentTime() {
            // Position estimated by RemoteMediaPlayer from the last status, in milliseconds, read
            // by the 2 second timer.
            return remoteMediaPlayer.getApproximateStreamPosition();
        }

        @Override
        public void seekInVideo(long time) {
            remoteMediaPlayer.seek(apiClient, time).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    Status status = mediaChannelResult.getStatus();
                    if (status.isSuccess()) {
                    } else {
                    }
                }
            });
        }

        @Override
        public void setVolume(int volume) {
            // Converts the 0 to 100 scale to a fraction; 45 becomes 0.45.
            remoteMediaPlayer.setStreamVolume(apiClient, ((double) volume) / 100).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    Status status = mediaChannelResult.getStatus();
                    if (status.isSuccess()) {
                    } else {
                    }
                }
            });
        }
    }

    /**
     * Drives a custom receiver by exchanging JSON strings on the given namespace. Commands carry a
     * "command" field, and replies carry an "event" field that updates the cached time or play
     * state.
     */
    public static class YoutubePlayerHandler implements PlayerHandler {
        private final String namespace;
        private final String appId;
        private Context context;
        private ChromecastMediaPlayer player;
        private GoogleApiClient apiClient;
        private int volume;
        private long currentTime;

        public YoutubePlayerHandler(Context context, String appId, String namespace) {
            this.context = context;
            this.namespace = namespace;
            this.appId = appId;
            // The last volume is kept in the private preferences file "YTPlayer" under "Volume",
            // with a default of 100, so it survives restarts.
            this.volume = context.getSharedPreferences("YTPlayer", Context.MODE_PRIVATE).getInt("Volume", 100);
        }

        @Override
        public String getAppId() {
            return appId;
        }

        @Override
        public void setup(ChromecastMediaPlayer player) {
            this.player = player;
        }

        @Override
        public void connect(GoogleApiClient apiClient) {
            this.apiClient = apiClient;
            try {
                Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                        namespace,
                        new Cast.MessageReceivedCallback() {
                            @Override
                            public void onMessageReceived(CastDevice castDevice, String message_namespace, String message) {
                                try {
                                    // Expected replies look like
                                    // {"event":"timeChange","time":1234}, which only updates the
                                    // cached time, or a stateChange event that also carries
                                    // isPlaying, isPaused, isFinished and duration. A missing
                                    // field throws, which is printed and ignored. Other events are
                                    // skipped.
                                    JSONObject obj = new JSONObject(message);
                                    String event = obj.getString("event");
                                    if ("timeChange".equals(event)) {
                                        currentTime =obj.getLong("time");
                                    } else if ("stateChange".equals(event)) {
                                        boolean isPlaying = obj.getBoolean("isPlaying");
                                        boolean isPaused = obj.getBoolean("isPaused");
                                        boolean isFinished = obj.getBoolean("isFinished");
                                        long duration = obj.getLong("duration");
                                        currentTime =obj.getLong("time");
                                        player.setPlayState(isPlaying, isPaused, isFinished, currentTime, duration);
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void disconnect() {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient,
                        namespace);
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            }
        }

        private void sendMessage(String message) {
            // Sends on the client from connect; the result callback is registered but takes no
            // action.
            Cast.CastApi.sendMessage(apiClient, namespace, message).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            Status status = result.getStatus();
                            if (!status.isSuccess()) {

                            }
                        }
                    });
        }

        @Override
        public void playVideo(String content, String contentType, String title) {
            try {
                JSONObject obj = new JSONObject();
                // content is sent as the video id and contentType as the quality, along with the
                // stored volume so playback starts at that level.
                obj.put("command", "startVideo");
                obj.put("videoId", content);
                obj.put("quality", contentType);
                obj.put("volume", volume);
                sendMessage(obj.toString());
            } catch (JSONException e) {
            }
            // Reports the stored volume to the peer even if building the JSON failed.
            player.setVolume(volume);
        }

        @Override
        public void pauseVideo() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("command", "pauseVideo");
                sendMessage(obj.toString());
            } catch (JSONException e) {
            }
        }

        @Override
        public void resumeVideo() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("command", "resumeVideo");
                sendMessage(obj.toString());
            } catch (JSONException e) {
            }
        }

        @Override
        public long getCurrentTime() {
            // Returns the time cached from the last timeChange or stateChange message, not a live
            // position; it is 0 until the first message arrives.
            return currentTime;
        }

        @Override
        public void seekInVideo(long time) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("command", "seekInVideo");
                obj.put("time", time);
                sendMessage(obj.toString());
            } catch (JSONException e) {
            }
        }

        @Override
        public void setVolume(int volume) {
            // The volume is stored and persisted before it is sent, so a later playVideo reuses it
            // even if this message fails.
            this.volume = volume;
            context.getSharedPreferences("YTPlayer", Context.MODE_PRIVATE).edit()
                    .putInt("Volume", volume).commit();
            try {
                JSONObject obj = new JSONObject();
                obj.put("command", "setVolume");
                obj.put("volume", volume);
                sendMessage(obj.toString());
            } catch (JSONException e) {
            }
        }
    }
}
