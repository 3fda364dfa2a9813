/*
 * Stores two license flags in the "Licenses" SharedPreferences and keeps them in step with the
 * connected node. A QUERY_LICENSE message is answered by sending the local flags to the node that
 * asked, and an UPDATE_LICENSE message merges the received flags into storage on the handler
 * thread. updateLicenseState only ever turns flags on, by ORing them with the stored values, and
 * it notifies every registered listener after each write. init must run first so that context and
 * handler are set.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LicenseState implements Connection.Protocol {
	private static final String QUERY_LICENSE = "/license_query";
	private static final String UPDATE_LICENSE = "/license_update";

	private Context context;
	private Handler handler;
	/**
	 * Listeners are notified in insertion order. A listener added twice is called twice, and
	 * remove drops one entry each time.
	 */
	private List<OnUpdateLicensedListener> listeners = new ArrayList<>();

	public static void removeOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener listener) {
		Connection.get(context, LicenseState.class).listeners.remove(listener);
	}

	public static void addOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener onUpdateLicensedListener) {
		Connection.get(context, LicenseState.class).listeners.add(onUpdateLicensedListener);
	}

	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
		this.handler = new Handler();
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream dataInput) throws Exception {
		switch (path) {
			case QUERY_LICENSE: {
				sendLicenseInfo(context, nodeId);
			}
			break;
			case UPDATE_LICENSE: {
				final boolean fullVersion = dataInput.readBoolean();
				final boolean flatBundle = dataInput.readBoolean();
				// A message with both flags false is ignored. Any true flag stores Licensed as
				// true; for example, (false, true) sets both Licensed and FlatBundle.
				if (fullVersion || flatBundle) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// fromWear is true here, so this update is not sent back out.
							updateLicenseState(context, true, flatBundle, true);
						}
					});
				}
			}
			break;
		}
	}

	public static boolean isSingleFullVersion(Context context) {
		// True only when Licensed is set and FlatBundle is not.
		return isFullVersion(context) && !isFlatBundle(context);
	}

	public static boolean isFullVersion(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("Licenses", 0);
		return prefs.getBoolean("Licensed", false);
	}

	public static boolean isFlatBundle(Context context) {
		return context.getSharedPreferences("Licenses", 0).getBoolean("FlatBundle", false);
	}

	public static void updateLicenseState(Context context, boolean fullVersion, boolean flatBundle) {
		updateLicenseState(context, fullVersion, flatBundle, false);
	}

	public static void queryLicenseState(Context context) {
		Connection.send(context, QUERY_LICENSE);
	}

	private static void sendLicenseInfo(final Context context, String nodeId) {
		Connection.sendTo(context, nodeId, UPDATE_LICENSE, new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream dataOutput)
					throws IOException {
				// The flags are read when the message is filled, so the latest stored values are
				// sent.
				boolean licensed = isFullVersion(context);
				dataOutput.writeBoolean(licensed);
				boolean flatBundle = isFlatBundle(context);
				dataOutput.writeBoolean(flatBundle);
			}
		});
	}

	private static void updateLicenseState(Context context, boolean fullVersion, boolean flatBundle, boolean fromWear) {
		SharedPreferences prefs = context.getSharedPreferences("Licenses", 0);
		boolean prevFullVersion = prefs.getBoolean("Licensed",
				false);
		SharedPreferences.Editor editor = prefs.edit();
		// ORing with the stored value means a false can never revoke a license that was already
		// granted.
		editor.putBoolean("Licensed", fullVersion || prevFullVersion);
		editor.putBoolean("FlatBundle", flatBundle || prefs
				.getBoolean("FlatBundle", false));
		// commit writes synchronously, so listeners called just below read the new values.
		editor.commit();
		LicenseState licenseState = Connection.get(context, LicenseState.class);
		if (licenseState != null) {
			for (OnUpdateLicensedListener onUpdateLicensedListener : licenseState.listeners) {
				onUpdateLicensedListener.onUpdateLicensed();
			}
			// Sends only when a local call newly grants the full version. For example, the first
			// local update(true, false) sends with a null node id, while a repeat call sees
			// prevFullVersion true and sends nothing.
			if (!fromWear && fullVersion && !prevFullVersion) {
				sendLicenseInfo(context, null);
			}
		}
	}

	@Override
	public void onChannelOpened(String path, String nodeId, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
	}

	@Override
	public void onDisconnected() {
	}

	public interface OnUpdateLicensedListener {
		void onUpdateLicensed();
	}
}
