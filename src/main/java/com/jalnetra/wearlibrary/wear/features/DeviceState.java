/*
 * Implements the Connection.Protocol callbacks. Every callback returns without sending or storing
 * anything, and the topic switch has no cases, so every received topic is ignored.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class DeviceState implements Connection.Protocol {
	private static final String PHONE_ON = "/device_phone_on";

	private static final String PHONE_ACTIVE = "/device_phone_active";

	private static final String WATCH_ACTIVE = "/device_watch_active";

	@Override
	public void init(Context context, Connection conn) {
		// A no-argument Handler binds to the calling thread's Looper and throws if that thread has
		// none, so init must run on a looper thread.
		new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String nodeId, String topic, Connection.MessageInputStream in) throws Exception {
		switch (topic) {
		}
	}

	@Override
	public void onChannelOpened(String nodeId, String topic, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
	}

	@Override
	public void onDisconnected() {
	}

}
