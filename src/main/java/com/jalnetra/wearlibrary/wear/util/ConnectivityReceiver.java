package com.jalnetra.wearlibrary.wear.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;

/**
 * Listens to connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Every connectivity broadcast is forwarded, including repeats with no real change, so
	 * ConnectivityStatus must tolerate duplicate calls.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Connection.get(context, ConnectivityStatus.class).onConnectivityChange();
	}

	/**
	 * Adds the receiver to the given Context.
	 */
	public static void init(Context context) {
		// A new receiver is registered on each call and is never unregistered here, so calling
		// init twice delivers every change twice.
		context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

}
