package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Google Analytics Service.
 */
public class GoogleAnalyticsService {

	private static Tracker appTracker = null;
	private static Tracker mainTracker = null;

	/**
	 * Sets up Google Analytics.
	 * 
	 * @param trackingId
	 *            Tracking Id provided by Google Analytics.
	 */
	public static void init(Context context, String trackingId) {
		// On anything other than Wear 2 nothing is set up and getTracker returns an empty list.
		if (!VersionHelper.isAndroidWear2(context)) {
			return;
		}

		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		appTracker = ga.newTracker(trackingId);
		appTracker.enableAdvertisingIdCollection(true);
		mainTracker = ga.newTracker("UA-00000000-0");
		mainTracker.enableAdvertisingIdCollection(true);
		// Wraps the previous default handler, so crashes still reach it after being reported.
		// Repeated init calls stack another reporter each time.
		ExceptionReporter reporter = new ExceptionReporter(mainTracker, Thread.getDefaultUncaughtExceptionHandler(), context);
		reporter.setExceptionParser(new StandardExceptionParser(context, null) {
			@Override
			public String getDescription(String thread, Throwable t) {
				StringBuilder sb = new StringBuilder();
				sb.append("[").append(thread).append("] ").append(Log.getStackTraceString(t));
				return sb.toString();
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(reporter);

		Analytics.logAppInstalledProperties(context);
	}

	/**
	 * Gets a list of trackers to send the params to
	 * 
	 * @return A list of trackers. The list is empty if {@link #init} was not called before.
	 */
	public static List<Tracker> getTracker() {
		// appTracker is only set together with mainTracker, so checking one is enough.
		if (mainTracker == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(mainTracker, appTracker);
	}

}
