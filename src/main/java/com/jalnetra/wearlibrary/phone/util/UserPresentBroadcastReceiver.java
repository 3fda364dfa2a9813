/*
 * Runs actions or starts activities at once when the device is interactive, otherwise holds them
 * in a static list until a user-present broadcast arrives, then runs them all in order and clears
 * the list.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared by all receivers and callers in the process and held only in memory.
	 */
	private static List<ContextRunnable> runnables = new ArrayList<ContextRunnable>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			for (ContextRunnable r : runnables) {
				r.run(context);
			}
			runnables.clear();
		}
	}

	public static void startActivityWhenUserIsPresent(Context context, final Intent intent) {
		final Context ac = AndroidHelper.getApplicationContext(context);
		if (isInteractive(ac)) {
			try {
				ac.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// The deferred start uses the receiver's context, not the one passed here.
			runnables.add(new ContextRunnable() {
				@Override
				public void run(Context context) {
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void runWhenUserIsPresent(final Context context, final ContextRunnable runnable) {
		if (isInteractive(context)) {
			runnable.run(context);
		} else {
			runnables.add(runnable);
		}
	}

	@SuppressWarnings("deprecation")
	private static boolean isInteractive(Context context) {
		// API 20 and up asks whether the device is interactive; older versions fall back to
		// whether the screen is on.
		if (Build.VERSION.SDK_INT >= 20) {
		    return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
		} else {
		    return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		}
	}
	
}
