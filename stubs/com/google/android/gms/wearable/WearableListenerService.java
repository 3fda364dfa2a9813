// Stand-in for Play Services' WearableListenerService: receives the data layer's messages,
// channels and peer changes (called by the in-process data layer on the main looper).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    /**
     * Always null here, since the data layer calls the service directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onChannelOpened(Channel channel) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    /** The data layer's hook to give a service it creates its base context. */
    void attachContext(Context base) {
        attachBaseContext(base);
    }
}
