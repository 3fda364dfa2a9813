/*
 * Registers the thirteen feature classes with Connection for the given context, in a fixed order.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class ApiFactory {

	/**
	 * Analytics, ChromecastMediaPlayer, Suggestions and UserContacts, which are shown here,
	 * implement Connection.Protocol, and Connection calls their init, connection and message
	 * callbacks.
	 */
	public static void addApi(Context context) {
		Connection.add(context, HttpBridge.class);
		Connection.add(context, Suggestions.class);
		Connection.add(context, PhoneIntents.class);
		Connection.add(context, InstallStatus.class);
		Connection.add(context, ChromecastMediaPlayer.class);
		Connection.add(context, ConnectivityStatus.class);
		Connection.add(context, DeviceState.class);
		Connection.add(context, UserContacts.class);
		Connection.add(context, ApplicationSettings.class);
		Connection.add(context, LicenseState.class);
		Connection.add(context, AssetLoader.class);
		Connection.add(context, Analytics.class);
		Connection.add(context, WearIntents.class);
	}

}
