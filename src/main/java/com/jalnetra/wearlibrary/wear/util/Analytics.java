/*
 * Sends analytics events, page views, timings and purchases either to PlayServicesAnalytics when
 * VersionHelper reports Android Wear 2 or to CompanionAppAnalytics otherwise, and runs persistent
 * split tests. A split test draws a weighted random group once, stores it in the "SplitTests"
 * preferences and logs that assignment; later calls get the stored group back. A conversion is
 * counted once per name and logged against every stored test group. The first logged call in a
 * process also starts a hardware report about the watch, which is sent once per app version code.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.wearlibrary.wear.features.CompanionAppAnalytics;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Analytics {
	/**
	 * Process-wide guard for reportWatchPropertiesOnce. It is set before that method logs
	 * anything, so its own logEvent calls do not start the report again.
	 */
	private static boolean reported;

	// === EVENTS ===

	public static class SplitTest {
		/**
		 * On Wear 2 the "Conversions" preferences keep each conversion name to one count, and it
		 * is then logged against each test the user has been assigned, with that test's stored
		 * group. Other devices pass every call to the companion app without this local once-only
		 * check.
		 */
		public static void logConversion(Context context, String test) {
			if (VersionHelper.isAndroidWear2(context)) {
				SharedPreferences conversions = context.getSharedPreferences("Conversions", Context.MODE_PRIVATE);
				if (!conversions.getBoolean(test, false)) {
					conversions.edit().putBoolean(test, true).commit();
					for (Map.Entry<String, ?> entry : getSplitTests(context).getAll().entrySet()) {
						// The values are read as Integer because setInt stores them with putInt.
						logConversionEvent(context, test, entry.getKey(), (Integer) entry.getValue());
					}
				}
			}
			else {
				CompanionAppAnalytics.logSplitTestConversion(context, test);
			}
		}

		/**
		 * Has no effect if the test already holds a value, because setInt keeps the first one.
		 */
		public static void userInt(Context context, String test, int value) {
			setInt(context, test, value);
		}

		public static void userBoolean(Context context, String test, boolean value) {
			setInt(context, test, value ? 1 : 0);
		}

		/**
		 * Pick one of the given values with equal probability and store the result so that next time
		 * the same result will be used for this test.
		 *
		 * @param test   The name of the test
		 * @param values The possible results
		 * @return The value resulting from our test.
		 */
		public static String testString(Context context, String test, String... values) {
			// Each of n values gets weight 1/n. With three values, a draw of 0.5 passes 0.333 and
			// reaches 0.667 at index 1.
			double[] distribution = getEqualDistribution(values.length);

			int key = getRandomInt(distribution);
			// This returns the existing value or sets and gets the new one.
			return values[SplitTest.setInt(context, test, key)];
		}

		public static boolean testBoolean(Context context, String test, double... values) {
			// The weights are per group: index 0 means false and any later index means true, so
			// {0.9, 0.1} gives true about once in ten first assignments.
			int key = getRandomInt(values);
			// This returns the existing value or sets and gets the new one.
			return SplitTest.setInt(context, test, key) != 0;
		}

		public static boolean testBoolean(Context context, String test) {
			int key = getRandomInt(getEqualDistribution(2));
			// This returns the existing value or sets and gets the new one.
			return SplitTest.setInt(context, test, key) != 0;
		}

		public static int testInt(Context context, String test, double... values) {
			// This returns the existing value or sets and gets the new one.
			return SplitTest.setInt(context, test, getRandomInt(values));
		}

		/**
		 * Callers always draw a value, but it is thrown away if the test is already stored, so the
		 * first stored group is permanent. The assignment event is sent only on that first write.
		 */
		private static int setInt(Context context, String test, int value) {
			// This returns the existing value or sets and gets the new one.
			SharedPreferences splitTests = getSplitTests(context);
			if (!splitTests.contains(test)) {
				SharedPreferences.Editor editor = splitTests.edit();
				editor.putInt(test, value);
				editor.commit();
				if (VersionHelper.isAndroidWear2(context)) {
					logTestEvent(context, test, value);
				}
				else {
					CompanionAppAnalytics.logSplitTestSetInt(context, test, value);
				}
			}
			return splitTests.getInt(test, 0);
		}

		// === CONVERSIONS ===

		private static void logConversionEvent(Context context, String conversion, String test, int group) {
			// For conversion "FullVersion" in test "Theme" with group 1, this sends category
			// "SplitTest_Theme" and action "Conversion_FullVersion_B".
			logEvent(context, "SplitTest_" + test, "Conversion_" + conversion + "_" + getGroupName(group));
		}

		private static void logTestEvent(Context context, String test, int group) {
			logEvent(context, "SplitTest_" + test, "Group_" + getGroupName(group));
		}

		private static String getGroupName(int group) {
			// Turns the index into a letter: 0 gives "A", 1 gives "B".
			return Character.toString((char) (group + (int) 'A'));
		}

		private static SharedPreferences getSplitTests(Context context) {
			return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
		}

		/**
		 * Get a random index, weighted by the values provided.
		 */
		private static int getRandomInt(double... values) {
			// Adds up the weights until the running sum reaches a uniform draw in [0, 1). With
			// {0.2, 0.8} and a draw of 0.5 the sum goes 0.2, then 1.0, so index 1 is returned.
			double random = new Random().nextDouble();
			double total = 0.0d;
			int i = 0;
			for (; i < values.length; ++i) {
				total += values[i];
				if (total >= random) {
					break;
				}
			}
			// If the weights add up to less than the draw, the loop runs out and the last index is
			// used.
			return i == values.length ? values.length - 1 : i;
		}

		private static double[] getEqualDistribution(int length) {
			double[] distribution = new double[length];
			for (int i = 0; i < distribution.length; i++) {
				distribution[i] = 1.0 / (double) length;
			}
			return distribution;
		}
	}

	/**
	 * After sending the event, the one-time watch report is started. That report logs through this
	 * method, and the static flag stops it from running again.
	 */
	public static void logEvent(Context context, String category, String action) {
		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logEvent(context, category, action);
		}
		else {
			CompanionAppAnalytics.logEvent(context, category, action);
		}
		reportWatchPropertiesOnce(context);
	}

	public static void logPageView(Context context, String pageName, String fragmentName) {
		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logPageView(context, pageName, fragmentName);
		}
		else {
			CompanionAppAnalytics.logPageView(context, pageName, fragmentName);
		}
		reportWatchPropertiesOnce(context);
	}

	public static void logScreenEvent(Context context, String screenName, String action) {
		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logScreenEvent(context, screenName, action);
		}
		else {
			CompanionAppAnalytics.logScreenEvent(context, screenName, action);
		}
		reportWatchPropertiesOnce(context);
	}

	public static void logUserTiming(Context context, String category, String name, String screenName, long millis) {
		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logUserTiming(context, category, name, screenName, millis);
		}
		else {
			CompanionAppAnalytics.logUserTiming(context, category, name, screenName, millis);
		}
		reportWatchPropertiesOnce(context);
	}

	public static void logAppInstalledProperties(Context context) {
		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logAppInstalledProperties(context);
		}
	}

	// === PROPERTIES ===

	private static void reportWatchPropertiesOnce(Context context) {
		// The static flag limits this check to once per process. The preference key, for example
		// "Reported42" for version code 42, limits the report to once per installed version. The
		// key is committed before anything is sent, so a failure below is not retried for that
		// version.
		if (reported == false) {
			reported = true;
			String key = "Reported" + getVersionCode(context);
			SharedPreferences prefs = context.getSharedPreferences("WatchAnalytics", Context.MODE_PRIVATE);
			if (prefs.getBoolean(key, false)) {
				return;
			}
			prefs.edit().putBoolean(key, true).commit();

			logEvent(context, "Watch_Model", Build.MODEL);
			logEvent(context, "Watch_Device", Build.DEVICE);
			logEvent(context, "Watch_SDK", "" + Build.VERSION.SDK_INT);
			logEvent(context, "Watch_Android_Codename", "" + Build.VERSION.CODENAME);
			if (VersionHelper.isAndroidWear2(context)) {
				logEvent(context, "Watch_PlayStore_Availability", PlayServicesAnalytics.getPlayStoreAvailabilityString(context));
			}

			try {
				// Builds one space-separated line: device, manufacturer, model, SDK level and
				// screen width x height / density, followed by hardware features.
				String build = Build.DEVICE + " " + Build.MANUFACTURER + " " + Build.MODEL + " SDK" + Build.VERSION.SDK_INT + " ";
				build += context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels + "/" + context.getResources().getDisplayMetrics().density + " ";

				FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
				if (features != null) {
					List<String> featuresList = new ArrayList<String>();
					for (FeatureInfo feature : features) {
						// Only android.hardware.* features are kept. The watch type flag is
						// dropped, and audio output is kept only when VibrationAndSound reports a
						// speaker.
						if (feature.name == null) {
							continue;
						}
						else if (feature.name.startsWith("android.hardware.") == false) {
							continue;
						}
						else if ("android.hardware.audio.output".equals(feature.name)) {
							if (!VibrationAndSound.hasSpeaker(context)) {
								continue;
							}
						}
						else if ("android.hardware.type.watch".equals(feature.name)) {
							continue;
						}

						// The prefix is removed, so android.hardware.sensor.gyroscope becomes
						// gyroscope and android.hardware.wifi becomes wifi.
						if (feature.name.startsWith("android.hardware.sensor.")) {
							featuresList.add(feature.name.substring("android.hardware.sensor.".length(), feature.name.length()));
						}
						else {
							featuresList.add(feature.name.substring("android.hardware.".length(), feature.name.length()));
						}
					}
					// Sorting makes the string the same on every run on one device, whatever order
					// the system returns.
					Collections.sort(featuresList);
					for (String feature : featuresList) {
						build += feature + " ";
					}
				}
				logEvent(context, "Watch_Info2", build);
				// Throws if the Google Play services package is missing. The catch below then
				// swallows the error after Watch_Info2 has already been sent.
				logEvent(context, "Watch_PlayServices_Version", context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Counts the purchase as a "FullVersion" conversion and as a per-product conversion, then logs
	 * the source and the time since install. Integer division truncates each bucket, so 90,000,000
	 * ms gives 1500m, 25h and 1d. Purchase details go to Play Services analytics only on Wear 2.
	 */
	public static void logConversion(Context context, String transactionId, String currentFullProductAppId, String productId, String productName, String productCategory, double productPrice, String productCurrency, String watchshopSource, long timeSinceInstallMillis) {
		SplitTest.logConversion(context, "FullVersion");
		SplitTest.logConversion(context, "Product_" + productId);
		logEvent(context, "Conversion_PurchaseSource", "WatchShop_" + watchshopSource);
		logEvent(context, "Conversion_PurchaseMinutesAfterInstall", (timeSinceInstallMillis / (60 * 1000)) + "m");
		logEvent(context, "Conversion_PurchaseHoursAfterInstall", (timeSinceInstallMillis / (60 * 60 * 1000)) + "h");
		logEvent(context, "Conversion_PurchaseDaysAfterInstall", (timeSinceInstallMillis / (24 * 60 * 60 * 1000)) + "d");

		if (VersionHelper.isAndroidWear2(context)) {
			PlayServicesAnalytics.logPurchase(context, transactionId, currentFullProductAppId, productId, productName, productCategory, productPrice, productCurrency);
		}
	}

	// === DIMENSIONS ===

	private static String getDimension1(Context context) {
		return LicenseState.isFullVersion(context) ? "Full" : "Free";
	}

	private static String getDimension2(Context context) {
		int count = 0;
		// Counts how many of the known app ids are installed; three found gives "3 apps".
		for (String appId : JalnetraWearApps.getAllAppIds()) {
			if (isInstalled(context, appId)) {
				count++;
			}
		}
		return count + " apps";
	}

	private static boolean isInstalled(Context context, String watchshopId) {
		try {
			// A missing package throws NameNotFoundException, which is reported as not installed.
			context.getPackageManager().getPackageInfo(watchshopId, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
