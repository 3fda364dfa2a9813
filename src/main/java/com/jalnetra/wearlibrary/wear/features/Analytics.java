/*
 * Reports the watch model, device name and SDK level to the phone as analytics events, once for
 * each installed version code. init keeps the context. On each connection, a flag in the private
 * "WatchAnalytics" preferences decides whether the report still has to be sent. logEvent is static
 * and sends any category and event pair on the analytics path through Connection.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class Analytics implements Connection.Protocol {

	private static final String LOG_EVENT = "/analytics_log_event";

	private Context context;
	
	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
		
	}

	@Override
	public void onConnected() {
		// The key includes the version code, e.g. "Reported12", so a new version reports again. If
		// the package lookup fails, every report shares the key "Reported0".
		String key = "Reported" + getVersionCode(context);
		SharedPreferences prefs = context.getSharedPreferences("WatchAnalytics", Context.MODE_PRIVATE);
		if(!prefs.getBoolean(key, false)){
			// The flag is committed before the events are sent, so later connections for this
			// version skip the report whatever happens to the sends.
			prefs.edit().putBoolean(key, true).commit();
			
			logEvent(context, "Watch_Model", Build.MODEL);
			logEvent(context, "Watch_Device", Build.DEVICE);
			logEvent(context, "Watch_SDK", "" + Build.VERSION.SDK_INT);
		}
	}
	
	/**
	 * Returns 0 when the package manager cannot find this app's own package.
	 */
	private static int getVersionCode(Context context) {
		int currentVersion = 0;
		try {
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return currentVersion;
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {

	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in,
			Connection.ChannelOutputStream out) throws Exception {

	}
	
	public static void logEvent(Context context, String category, String event){
		Connection.send(context, LOG_EVENT, category, event);
	}



}
