/*
 * Registers this library's remote APIs on the shared Connection. It first records protocol version
 * "1.0" under this class, then adds each feature class in turn, then hands off to the features
 * package's own ApiFactory, and finally initializes the audio manager and clipboard APIs. It is a
 * single static entry point that needs only a Context and keeps no state of its own.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import com.jalnetra.wearlibrary.apis.AudioManagerApi;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.CompanionAppAnalytics;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneDataStream;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearActions;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

public class ApiFactory {
	public static void addApi(Context context) {
		Connection.addProtocolVersion(context, ApiFactory.class, "1.0");

		Connection.add(context, HttpBridge.class);
		Connection.add(context, PhoneIntents.class);
		Connection.add(context, InstallStatus.class);
		Connection.add(context, ConnectivityStatus.class);
		Connection.add(context, ApplicationSettings.class);
		Connection.add(context, LicenseState.class);
		Connection.add(context, AssetLoader.class);
		Connection.add(context, CompanionAppAnalytics.class);
		Connection.add(context, WearIntents.class);
		Connection.add(context, PhoneActions.class);
		Connection.add(context, WearActions.class);
		Connection.add(context, PhoneData.class);
		Connection.add(context, PhoneDataStream.class);
		Connection.add(context, CompanionApp.class);
		// This class has the same simple name in a different package, so the name is written out
		// in full.
		com.jalnetra.wearlibrary.wear.features.ApiFactory.addApi(context);
		AudioManagerApi.init(context);
		ClipboardApi.init(context);
	}

}
