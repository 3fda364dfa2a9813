/*
 * Holds two static Google Analytics trackers with advertising-ID collection turned on: one for the
 * caller's tracking ID and one with a fixed ID. init must run before getTracker returns any
 * trackers.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsService {
	private static Tracker appTracker;
	private static Tracker mainTracker;

	public static void init(Context context, String appTrackerId) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		appTracker = analytics.newTracker(appTrackerId);
		appTracker.enableAdvertisingIdCollection(true);
		mainTracker = analytics.newTracker("UA-00000000-0");
		mainTracker.enableAdvertisingIdCollection(true);
	}

	public static List<Tracker> getTracker() {
		// Before init, an empty list is returned. After init, the fixed-ID tracker comes first,
		// followed by the app tracker.
		if (mainTracker == null)
			return Collections.emptyList();
		return Arrays.asList(mainTracker, appTracker);
	}
}
