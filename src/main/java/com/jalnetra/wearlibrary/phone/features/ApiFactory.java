/*
 * Registers the phone's feature protocol classes with Connection, recording protocol version "1.0"
 * under ApiFactory before adding them.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

/**
 * Registers all phone-side features with the connection.
 */
public class ApiFactory {

	/**
	 * A feature must be added here to be registered by this call; ApplicationSettings,
	 * InstallStatus and Analytics, which other code fetches through Connection.get, are among
	 * those added.
	 */
	public static void addApi(Context context) {
		Connection.addProtocolVersion(context, ApiFactory.class, "1.0");
		Connection.add( context, HttpBridge.class );
		Connection.add( context, PhoneIntents.class );
		Connection.add( context, InstallStatus.class );
		Connection.add( context, ConnectivityStatus.class );
		Connection.add( context, ApplicationSettings.class );
		Connection.add( context, LicenseState.class );
		Connection.add( context, Analytics.class );
		Connection.add( context, AssetLoader.class );
		Connection.add( context, WearIntents.class );
		Connection.add( context, WearActions.class );
		Connection.add( context, PhoneActions.class );
		Connection.add( context, PhoneData.class );
		Connection.add( context, PhoneDataStream.class );
		Connection.add( context, CompanionApp.class );
	}
}
