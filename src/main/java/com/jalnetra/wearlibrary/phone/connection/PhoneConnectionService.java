/*
 * Receives Wearable data-layer callbacks in a background service and hands each one to the
 * Connection instance for this context.
 */
package com.jalnetra.wearlibrary.phone.connection;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class PhoneConnectionService extends WearableListenerService {

	@Override
	public void onMessageReceived(MessageEvent event) {
		Connection.instance(this).onMessageReceived( event );
	}

	@Override
	public void onChannelOpened(Channel channel) {
		Connection.instance( this ).onChannelOpened( channel );
	}

	/**
	 * The peer node is dropped; Connection only learns that a peer connected or disconnected.
	 */
	@Override
	public void onPeerConnected(Node peer) {
		Connection.instance(this).onConnected();
	}

	@Override
	public void onPeerDisconnected(Node peer) {
		Connection.instance(this).onDisconnected();
	}
}
