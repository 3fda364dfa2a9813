/*
 * Turns analytics messages from the watch into Google Analytics hits, sending each to every
 * tracker returned by GoogleAnalyticsService.getTracker(). Every hit carries custom dimension 1,
 * the license tier (Full or Free), and dimension 2, how many known apps are installed. Split-test
 * groups and conversions are kept in private preference files so each assignment and each
 * conversion category is reported once. Static helpers let phone code log events, purchases and a
 * once-per-version device report directly.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class Analytics implements Connection.Protocol {

	/**
	 * Set in init and used by every message handler.
	 */
	private Context context;

	@Override
	public void init(Context context, Connection connection) {
		this.context = context;
	}

	@Override
	public void onMessageReceived(String nodeId, String action, Connection.MessageInputStream inp) throws Exception {
		// Each case reads fields in exactly the order the watch wrote them, or the stream would be
		// misread; unknown actions are ignored.
		switch (action) {
			case "/analytics_log_event": {
				String category = inp.readUTF();
				String action_ = inp.readUTF();
				logEvent(context, category, action_);
				break;
			}

			case "/analytics_log_pageview": {
				String section = inp.readUTF();
				String page = inp.readUTF();
				logPageView(context, section, page);
				break;
			}

			case "/analytics_log_screen": {
				String category = inp.readUTF();
				String action_ = inp.readUTF();
				logScreenEvent(context, category, action_);
				break;
			}


			case "/analytics_conversion": {
				String category = inp.readUTF();
				SplitTest.logConversion(context, category);
				break;
			}

			case "/analytics_splittest": {
				String category = inp.readUTF();
				int group = inp.readInt();
				SplitTest.setInt(context, category, group);
				break;
			}

			case "/analytics_usertiming": {
				String category = inp.readUTF();
				String variable = inp.readUTF();
				String label = inp.readUTF();
				long value = inp.readLong();
				logUserTiming(context, category, variable, label, value);
				break;
			}
		}
	}

	/**
	 * Sends two hits per tracker: a screen view under the given name and an event whose action is
	 * that same name.
	 */
	public static void logScreenEvent(Context context, String category, String screen) {
		for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
			tracker.setScreenName(screen);
			tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context)).build());
			tracker.send(new HitBuilders.EventBuilder(category, screen).setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context)).build());
		}
	}

	public static void logEvent(Context context, String category, String action) {
		for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
			HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(category, action).setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context));
			tracker.send(event.build());
		}
	}

	/**
	 * Screen name joins section and page, e.g. "Settings" and "Vibration" give "Settings:
	 * Vibration".
	 */
	private void logPageView(Context context, String section, String page) {
		for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
			tracker.setScreenName(section + ": " + page);
			tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context)).build());
		}
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onChannelOpened(String nodeId, String type, Connection.ChannelInputStream inp, Connection.ChannelOutputStream out) throws Exception {
	}

	private void logUserTiming(Context context, String category, String variable, String label, long value) {
		for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
			tracker.send(new HitBuilders.TimingBuilder(category, variable, value).setLabel(label)
					.setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context)).build());
		}
	}

	/**
	 * Per tracker, a transaction hit and one item hit share transactionId so they are linked; tax
	 * and shipping are zero, so revenue equals the single item's price at quantity 1.
	 */
	public static void logPurchase(Context context, String transactionId, String transactionAffiliation, String productSku, String productName, String productCategoryName, double price, String currencyCode) {
		for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
			tracker.send(new HitBuilders.TransactionBuilder()
					.setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context))
					.setTransactionId(transactionId)
					.setAffiliation(transactionAffiliation)
					.setCurrencyCode(currencyCode)
					.setRevenue(price)
					.setTax(0)
					.setShipping(0)
					.build());

			tracker.send(new HitBuilders.ItemBuilder()
					.setCustomDimension(1, getDimension1(context)).setCustomDimension(2, getDimension2(context))
					.setTransactionId(transactionId)
					.setName(productName)
					.setSku(productSku)
					.setCategory(productCategoryName)
					.setPrice(price)
					.setQuantity(1)
					.setCurrencyCode(currencyCode)
					.build());
		}
	}

	private static String getDimension1(Context context) {
		return LicenseState.isFullVersion( context ) ? "Full" : "Free";
	}

	/**
	 * Recounted for every hit with one package lookup per known app id; three installed gives "3
	 * apps".
	 */
	private static String getDimension2(Context context) {
		int count = 0;
		for (String id : JalnetraWearApps.getAllAppIds())
			if (isInstalled( context, id ))
				count++;

		return count + " apps";
	}

	/**
	 * "SplitTests" maps test name to group number; "Conversions" records which conversion
	 * categories were already reported.
	 */
	public static class SplitTest {

		public static void logConversion(Context context, String category) {

			SharedPreferences pref = context.getSharedPreferences("Conversions", Context.MODE_PRIVATE);
			// Each category is reported once; the flag is committed before the events go out.
			if (pref.getBoolean(category, false))
				return;

			pref.edit().putBoolean(category, true).commit();
			SharedPreferences all = getSplitTests(context);

			// One event per test the user is in: tests {Onboarding=1} and category "FullVersion"
			// give category "SplitTest_Onboarding", action "Conversion_FullVersion_B". The Integer
			// cast holds because setInt stores ints there.
			for (Map.Entry<String, ?> entry : all.getAll().entrySet()) {
				logConversionEvent(context, category, entry.getKey(), (Integer)entry.getValue());
			}
		}


		/**
		 * First assignment wins: a later group for the same test is ignored and the stored one
		 * returned, and the group event is logged only on that first write.
		 */
		private static int setInt(Context context, String category, int value) {

			SharedPreferences pref = getSplitTests(context);

			if (!pref.contains(category)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt(category, value);
				editor.commit();
				logTestEvent(context, category, value);
			}

			return pref.getInt(category, 0);
		}

		private static void logConversionEvent(Context context, String test, String category, int value) {
			logEvent(context, "SplitTest_" + category, "Conversion_" + test + "_" + getGroupName(value));
		}

		private static void logTestEvent(Context context, String category, int value) {
			logEvent(context, "SplitTest_" + category, "Group_" + getGroupName(value));
		}

		/**
		 * Maps 0 to "A", 1 to "B" and so on.
		 */
		private static String getGroupName(int value) {
			char val = (char) ('A' + value);
			return Character.toString(val);
		}

		private static SharedPreferences getSplitTests(Context context) {
			return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Reports once per app version code, e.g. key "Reported42" for version 42. The flag is
	 * committed first, so a crash midway does not repeat the report.
	 */
	public static void logPhoneProperties(Context context) {
		String key = "Reported" + getVersionCode(context);
		SharedPreferences pref = context.getSharedPreferences("PhoneAnalytics", Context.MODE_PRIVATE);
		if (!pref.getBoolean(key, false)) {
			pref.edit().putBoolean(key, true).commit();

			InstallStatus.AndroidWearAppState state = Connection.get(context, InstallStatus.class).checkAndroidWearApp();
			switch (state) {
				case OK: logEvent(context, "Phone_CompanionApp", "OK"); break;
				case OUTDATED: logEvent(context, "Phone_CompanionApp", "Outdated"); break;
				case NOT_INSTALLED: logEvent(context, "Phone_CompanionApp", "Not installed"); break;
			}

			boolean isGearPluginInstalled = isSamsungGearPluginInstalled(context);

			// No Wear app with the Gear plugin gives "Gear", neither gives "None", both give
			// "Wear&Gear", Wear only gives "Wear"; OUTDATED counts as Wear.
			logEvent(context, "Phone_CompanionAppType", state == InstallStatus.AndroidWearAppState.NOT_INSTALLED ? isGearPluginInstalled ? "Gear" : "None" : isGearPluginInstalled ? "Wear&Gear" : "Wear");

			int count = 0;
			for (String id : JalnetraWearApps.getAllAppIds()) {
				if (isInstalled( context, id ))
				{
					// The own package is counted but not reported by name.
					if (!id.equals(context.getPackageName()))
						logEvent(context, "Phone_AppInstalled", id);
					count++;
				}
			}
			logEvent(context, "Phone_AppCount", "" + count);
		}
	}

	private static boolean isSamsungGearPluginInstalled(Context context) {
		return isInstalled(context,  "com.samsung.android.gearoplugin");
	}

	/**
	 * Package lookup; NameNotFoundException means not installed.
	 */
	private static boolean isInstalled(Context context, String id) {
		try
		{
			context.getPackageManager().getPackageInfo( id, PackageManager.GET_ACTIVITIES );
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Falls back to 0 if looking up the own package fails, which shares the "Reported0" key.
	 */
	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Marks the "FullVersion" and per-product conversions, then buckets time since install by
	 * integer division: 5,400,000 ms gives "90m", "1h" and "0d". The purchase hits are logged
	 * last.
	 */
	public static void logConversion(Context context, String transactionId, String transactionAffiliation, String productSku, String productName, String productCategoryName, double price, String currencyCode, String source, long installTimestampDiff) {
		SplitTest.logConversion(context, "FullVersion");
		SplitTest.logConversion(context, "Product_" + productSku);
		logEvent(context, "Conversion_PurchaseSource", "PhoneShop_" + source);
		logEvent(context, "Conversion_PurchaseMinutesAfterInstall", installTimestampDiff / (60*1000) + "m");
		logEvent(context, "Conversion_PurchaseHoursAfterInstall", installTimestampDiff / (60*60*1000) + "h");
		logEvent(context, "Conversion_PurchaseDaysAfterInstall", installTimestampDiff / (24*60*60*1000) + "d");
		Analytics.logPurchase(context, transactionId, transactionAffiliation, productSku, productName, productCategoryName, price, currencyCode);
	}
}
