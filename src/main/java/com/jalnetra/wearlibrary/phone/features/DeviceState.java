/*
 * Relays device activity between phone and watch. Local phone events are sent over Connection as
 * "/device_phone_on" or "/device_phone_active" and also passed to the listener. An incoming
 * "/device_watch_active" message notifies the listener. init must run before the other methods,
 * since it stores the context and creates the handler that every listener callback is posted to.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.phone.connection.Connection.ChannelOutputStream;
import com.jalnetra.wearlibrary.phone.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.phone.connection.Connection.Protocol;

public class DeviceState implements Protocol {

	private Context context;
	private Handler handler;
	private DeviceStateListener listener;
	
	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
		// new Handler() binds to the calling thread's Looper, so init must be called on a thread
		// that has one, and listener callbacks run there.
		handler = new Handler();
	}

	@Override
	public void onConnected() {}

	@Override
	public void onMessageReceived(String nodeId, String path,
			MessageInputStream inputStream) throws Exception {
		// Any path other than "/device_watch_active" is ignored, and the message body is never
		// read.
		switch (path) {
		default:
			break;
		case "/device_watch_active":
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("DeviceState", "onWatchActive");
						listener.onWatchActive();
					}
				});
			}
			break;
		}
	}

	@Override
	public void onChannelOpened(String nodeId, String path,
			ChannelInputStream inputStream, ChannelOutputStream outputStream)
			throws Exception {}

	public void setListener(DeviceStateListener listener) {
		this.listener = listener;
	}

	public interface DeviceStateListener {
		public void onPhoneOn();
		public void onPhoneActive();
		public void onWatchActive();
	}

	/**
	 * While no listener is set, this does nothing, not even the send.
	 */
	public void onAlaram() {
		if (listener != null) {
			Connection.send(context, "/device_phone_on");
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("DeviceState", "onPhoneOn");
					listener.onPhoneOn();
				}
			});
		}
	}

	public void onUserPresent() {
		if (listener != null) {
			Connection.send(context, "/device_phone_active");
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("DeviceState", "onPhoneActive");
					listener.onPhoneActive();
				}
			});
		}
	}
	
}
