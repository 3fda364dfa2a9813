/*
 * Answers ping messages and shows toasts about the watch link. Each PING received is sent straight
 * back. showToast checks the connection: if it is down, it reports a disconnection unless that
 * check is turned off or the app runs standalone; if it is up, it reports incompatible versions,
 * or otherwise sends a PING and checks the versions again 2000 ms later.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class InstallStatus implements Connection.Protocol {
	private static final String PING = "/ping";

	private Context context;

	public void init(Context context, Connection connection) {
		this.context = context;
	}

	public void onConnected() {
	}

	public void onMessageReceived(String nodeId, String path,
								  Connection.MessageInputStream dataInput) throws Exception {
		switch (path) {
			case PING:
				// Echoes the ping back with Connection.send and does not read any payload.
				Connection.send(context, PING);
		}
	}

	public void onChannelOpened(String path, String nodeId,
								Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream)
			throws Exception {
	}

	public void onDisconnected() {
	}

	public static void showToast(Activity activity) {
		showToast(activity, true);
	}

	public static void showToast(final Activity activity, final boolean checkPhoneOffline) {
		Connection.checkConnection(activity, new Connection.ConnectionCallback() {
			@Override
			public void isConnected(boolean isConnected) {
				// The connection check answers later, so the activity may already be destroyed by
				// then; in that case no toast is shown.
				if (!activity.isDestroyed()) {
					if (!isConnected) {
						// With checkPhoneOffline false, or when the app runs standalone, a missing
						// connection stays silent.
						if (checkPhoneOffline && !WatchApp.runStandalone(activity)) {
							Toast.makeText(activity, R.string.watch_disconnected, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						if (Connection.areIncompatibleVersions(activity)) {
							if (VersionHelper.isAndroidWear2(activity)) {
								Toast.makeText(activity, R.string.watch_version_incompatible_aw2, Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG)
										.show();

							}
						} else {
							Connection.send(activity, PING);
							// new Handler() binds to the calling thread's looper, and the versions
							// are checked again after 2000 milliseconds.
							new Handler()
									.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (Connection.areIncompatibleVersions(activity)) {
												if (VersionHelper.isAndroidWear2(activity)) {
													Toast.makeText(activity, R.string.watch_version_incompatible_aw2, Toast.LENGTH_LONG)
															.show();
												} else {
													Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG)
															.show();
												}
											}

										}
									}, 2000);
						}
					}
				}
			}
		});
	}
}
