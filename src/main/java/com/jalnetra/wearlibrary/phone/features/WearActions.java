/*
 * Registers as a Connection.Protocol but does nothing with what arrives. init only stores the
 * context, and the connection, message and channel callbacks are empty, so every message or
 * channel is ignored.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class WearActions implements Connection.Protocol {
	private Context context;

	public void init(Context context, Connection connection) {
		this.context = context;
	}

	public void onConnected() {
	}

	public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream stream) throws Exception {
	}

	public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
	}
}
