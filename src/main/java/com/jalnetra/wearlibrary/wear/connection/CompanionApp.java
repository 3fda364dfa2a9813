/*
 * Records two flags in a private SharedPreferences file: whether the user skipped installing the
 * companion phone app, and whether the watch has ever connected to it. On watches that are not
 * Wear 2, hasEverConnected and isInstalled return true without reading preferences. The code here
 * only ever sets the flags to true and never clears them.
 */
package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class CompanionApp {

	private static final String SHARED_PREF_NAME = "InstallCompanionAppActivity";

	public static boolean installHasBeenSkipped(Context appContext) {
		SharedPreferences sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("hasBeenSkipped", false);
	}

	public static void setInstallHasBeenSkipped(Context appContext) {
		SharedPreferences sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the caller waits until the flag is stored.
		sharedPrefs.edit()
				.putBoolean("hasBeenSkipped", true)
				.commit();
	}

	static boolean hasEverConnected(Context appContext) {
		if (!VersionHelper.isAndroidWear2(appContext)) return true;

		SharedPreferences sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("hasEverConnected", false);
	}

	/**
	 * In-memory guard, so repeated calls within one process write preferences at most once. It
	 * starts false in each new process, so the first call after a restart writes again.
	 */
	private static boolean hasEverConnected = false;
	static void setHasEverConnected(Context appContext) {
		if (!hasEverConnected) {
			hasEverConnected = true;
			SharedPreferences sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			sharedPrefs.edit()
					.putBoolean("hasEverConnected", true)
					.commit();
		}
	}

	/**
	 * Installation is inferred from a past connection, not checked on the phone.
	 */
	public static boolean isInstalled(Context context) {
		return CompanionApp.hasEverConnected(context);
	}

}
