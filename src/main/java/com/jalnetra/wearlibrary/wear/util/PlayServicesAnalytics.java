/*
 * Sends Google Analytics hits through every tracker that GoogleAnalyticsService yields. Each hit
 * carries three custom dimensions: the license state, how many of the listed companion apps are
 * installed, and Play Store availability on the phone. Private builders assemble the hit maps, and
 * the public log methods loop over the trackers and send one or two hits each. The dimensions are
 * recomputed for every hit, so each send queries the license state, the package manager for every
 * listed app id, and Play Store availability. logAppInstalledProperties uses shared preferences to
 * report installed apps once per app version code.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import java.util.Map;

public class PlayServicesAnalytics {

    private static Map<String, String> buildEvent(Context context, String category, String action) {
        return new HitBuilders.EventBuilder(category, action)
                .setCustomDimension(1, getDimension1(context))
                .setCustomDimension(2, getDimension2(context))
                .setCustomDimension(3, getDimension3(context))
                .build();
    }

    private static Map<String, String> buildScreenView(Context context) {
        return new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, getDimension1(context))
                .setCustomDimension(2, getDimension2(context))
                .setCustomDimension(3, getDimension3(context))
                .build();
    }

    private static Map<String, String> buildTiming(Context context, String category, String timingName, String label, long timeMillis) {
        return new HitBuilders.TimingBuilder(category, timingName, timeMillis)
                .setLabel(label)
                .setCustomDimension(1, getDimension1(context))
                .setCustomDimension(2, getDimension2(context))
                .setCustomDimension(3, getDimension3(context))
                .build();
    }

    /**
     * Item hit for a purchase, always with quantity 1; orderId ties it to the transaction hit
     * built with the same id.
     */
    private static Map<String, String> builtItem(Context context, String orderId, String itemId, String itemName, String category, double price, String currency) {
        return new HitBuilders.ItemBuilder()
                .setCustomDimension(1, getDimension1(context))
                .setCustomDimension(2, getDimension2(context))
                .setCustomDimension(3, getDimension3(context))
                .setTransactionId(orderId)
                .setName(itemName)
                .setSku(itemId)
                .setCategory(category)
                .setPrice(price)
                .setQuantity(1)
                .setCurrencyCode(currency)
                .build();
    }

    /**
     * Transaction hit whose revenue equals the single item's price, with tax and shipping fixed at
     * zero; tracking becomes the affiliation.
     */
    private static Map<String, String> buildTransaction(Context context, String orderId, String tracking, double price, String currency) {
        return new HitBuilders.TransactionBuilder()
                .setCustomDimension(1, getDimension1(context))
                .setCustomDimension(2, getDimension2(context))
                .setCustomDimension(3, getDimension3(context))
                .setTransactionId(orderId)
                .setAffiliation(tracking)
                .setCurrencyCode(currency)
                .setRevenue(price)
                .setTax(0)
                .setShipping(0)
                .build();
    }

    /**
     * The screen name is set to the action and stays on the tracker for later hits. A screen view
     * is sent first, then an event with the same category and action.
     */
    public static void logScreenEvent(Context context, String category, String action) {
        for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
            tracker.setScreenName(action);
            tracker.send(buildScreenView(context));
            tracker.send(buildEvent(context, category, action));
        }
    }

    public static void logEvent(Context context, String category, String action) {
        for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
            tracker.send(buildEvent(context, category, action));
        }
    }

    public static void logUserTiming(Context context, String category, String timingName, String label, long timeMillis) {
        for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
            tracker.send(buildTiming(context, category, timingName, label, timeMillis));
        }
    }

    /**
     * Sets the screen name to "category: action", for example "Settings: Open", and sends only a
     * screen view, no event.
     */
    public static void logPageView(Context context, String category, String action) {
        for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
            tracker.setScreenName(category + ": " + action);
            tracker.send(buildScreenView(context));
        }
    }

    /**
     * @param orderId - Transaction ID for revenue
     * @param tracking - Transaction affiliation
     * @param itemId - Item ID for revenue
     * @param itemName - Item Name for revenue
     * @param category - Item category
     * @param price - Item price
     * @param currency - Item currency code
     */
    public static void logPurchase(Context context, String orderId, String tracking, String itemId, String itemName, String category, double price, String currency) {
        // Each tracker gets one transaction hit and one item hit, linked by orderId.
        for (Tracker tracker : GoogleAnalyticsService.getTracker()) {
            tracker.send(buildTransaction(context, orderId, tracking, price, currency));
            tracker.send(builtItem(context, orderId, itemId, itemName, category, price, currency));
        }
    }

    private static String getDimension1(Context context) {
        // Dimension 1 is "Full" or "Free", depending on the license check.
        return LicenseState.isFullVersion(context) ? "Full" : "Free";
    }

    /**
     * Dimension 2 counts the installed ids from the app list, including this app if it is listed;
     * with three installed, it yields "3 apps".
     */
    private static String getDimension2(Context context) {
        int count = 0;
        for (String s : JalnetraWearApps.getAllAppIds()) {
            if (isInstalled(context, s)) count++;
        }
        return count + " apps";
    }

    private static String getDimension3(Context context) {
        return getPlayStoreAvailabilityString(context);
    }

    /**
     * Maps the three known availability codes to fixed strings and any other code to "invalid".
     */
    public static String getPlayStoreAvailabilityString(Context context) {
        switch (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(context)) {
            case 0:
                return "error_unknown";
            case 1:
                return "available";
            case 2:
                return "unavailable";
        }
        return "invalid";
    }

    /**
     * Runs once per version code. The key is "Reported" plus the version code, for example
     * "Reported42", and it is stored before any events are sent, so a second call with the same
     * version sends nothing. Each installed listed app other than this one gets an AppInstalled
     * event. One AppCount event follows, and its count does include this app.
     */
    public static void logAppInstalledProperties(Context context) {
        String versionReported = "Reported" + getVersionCode(context);
        SharedPreferences sp = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
        if (!sp.getBoolean(versionReported, false)) {
            // commit writes synchronously, so the flag is saved before the events go out.
            sp.edit().putBoolean(versionReported, true).commit();
            int i = 0;
            for (String s : JalnetraWearApps.getAllAppIds()) {
                if (isInstalled(context, s)) {
                    if (!s.equals(context.getPackageName())) {
                        logEvent(context, "AppInstalled", s);
                    }
                    i++;
                }
            }
            logEvent(context, "AppCount", (i + ""));
        }
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException yields
     * false.
     */
    private static boolean isInstalled(Context context, String s) {
        try {
            context.getPackageManager().getPackageInfo(s, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to 0 when the package is not found, which makes the preference key "Reported0".
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
