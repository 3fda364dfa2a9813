// Stand-in for Play Services' cast MediaStatus: a receiver's player state (none is ever reported
// here, as no cast device is reached).
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int IDLE_REASON_FINISHED = 1;

    private int playerState = PLAYER_STATE_IDLE;
    private int idleReason;
    private double streamVolume;

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public double getStreamVolume() {
        return streamVolume;
    }
}
