// Stand-in for Play Services' CastDevice: a cast device named in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.DEVICE_ID";
    private final String deviceId;

    private CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The device a route's extras name, or null if they name none. */
    public static CastDevice getFromBundle(Bundle extras) {
        String id = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        return id == null ? null : new CastDevice(id);
    }
}
