// Stand-in for Play Services' cast RemoteMediaPlayer: the media channel to a receiver; no cast
// device is ever reached here, so every command fails with a "no cast device" status.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:media";

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public String getNamespace() {
        return NAMESPACE;
    }

    /** The last status the receiver sent: none, as no receiver is ever reached. */
    public MediaStatus getMediaStatus() {
        return null;
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    public long getStreamDuration() {
        return 0;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    /** Receives the media channel's messages; no receiver exists here to send any. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        return failed();
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return failed();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return failed();
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return failed();
    }

    public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient client, double volume) {
        return failed();
    }

    private static PendingResult<MediaChannelResult> failed() {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return Cast.NO_DEVICE;
            }
        });
    }

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }
}
