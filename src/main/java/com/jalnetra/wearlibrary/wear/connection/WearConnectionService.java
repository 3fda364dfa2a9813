/*
 * Receives Wearable data-layer events and hands each one to the shared Connection instance, so the
 * listener service keeps no state of its own. Messages and channels are passed through as they
 * are; peer connect and disconnect are reduced to argument-free calls.
 */
package com.jalnetra.wearlibrary.wear.connection;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearConnectionService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent message) {
        Connection.instance(this).onMessageReceived(message);
    }

    @Override
    public void onChannelOpened(Channel channel) {
        Connection.instance(this).onChannelOpened(channel);
    }

    @Override
    public void onPeerConnected(Node node) {
        // The Node argument is dropped here, so Connection learns only that some peer connected,
        // not which one.
        Connection.instance(this).onConnected();
    }

    @Override
    public void onPeerDisconnected(Node node) {
        // As with connect, the disconnected node's identity is not forwarded.
        Connection.instance(this).onDisconnected();
    }
}
