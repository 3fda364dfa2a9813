/*
 * Base class for an app's shop. It keeps the first start time and the offer start times in shared
 * preferences, uses them to decide which product ids carry a sale price, schedules one-off sale
 * notifications, and forwards purchase calls to a Google Play billing service. The constructor
 * registers itself as the process-wide instance and runs init at once, which reads the preferences
 * and may schedule a notification. Until initGooglePlayInAppBillingService is called, the
 * purchase, SKU and purchase-check methods do nothing. Subclasses supply the license state,
 * whether notifications may be posted, the shop popup and conversion logging.
 */
package com.jalnetra.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.jalnetra.googleapis.R;
import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

public abstract class InAppShop {
    private static final int REQUEST_IN_APP_PURCHASE = 2343;
    private static final String FIRST_START_TIME_PREFERENCES_KEY = "FirstStartTime";
    /**
     * The file name reuses the first-start key string, so all three timestamps live in this one
     * preferences file.
     */
    private static final String TIMES_PREFERENCES_FILE = FIRST_START_TIME_PREFERENCES_KEY;
    private static final String SECOND_OFFER_TIME_PREFERENCES_KEY = "SecondOfferTime";
    private static final String XMAS_OFFER_TIME_PREFERENCES_KEY = "XmasOfferTime";

    private static final long FIRST_HOUR_PERIOD = DateUtils.HOUR_IN_MILLIS;
    private static final long FIRST_DAY_PERIOD = DateUtils.DAY_IN_MILLIS;
    private static final long FIRST_WEEK_PERIOD = DateUtils.DAY_IN_MILLIS * 7;

    /**
     * Delay between initialising an offer time and the moment that offer starts and its
     * notification fires.
     */
    private static final long SECOND_OFFER_NOTIFICATION_TIME = DateUtils.HOUR_IN_MILLIS;
    private static final long XMAS_OFFER_NOTIFICATION_TIME = DateUtils.HOUR_IN_MILLIS;
    private static final long SECOND_OFFER_DURATION = DateUtils.DAY_IN_MILLIS;

    /**
     * The most recently constructed shop, or null before any is built.
     * InAppPurchasesChangedReceiver reads it.
     */
    private static InAppShop instance;

    public static InAppShop getInstance() {
        return instance;
    }

    protected final Context context;

    private final PendingIntent showShopIntent;
    private final int appName;
    private final int appIcon;

    private GooglePlayInAppBillingService googlePlayInAppBillingService;

    public InAppShop(Context context, int appIcon, int appName, PendingIntent showShopIntent) {
        // Assigned before init runs, so getInstance already returns this object. Constructing a
        // second shop replaces the first.
        instance = this;
        this.context = context;
        this.showShopIntent = showShopIntent;
        this.appName = appName;
        this.appIcon = appIcon;

        // init calls the abstract isFullVersion and postNotifications, so those overrides run
        // before any subclass constructor body has set the subclass's own fields.
        init();
    }

    /**
     * The branches are checked in order (seasonal sale, then first day, then any time after the
     * first week) and at most one acts. Between day one and day seven nothing is scheduled here,
     * because showShop covers that window. The seasonal and second offer times are written only
     * once, so later starts do not reschedule them.
     */
    private void init() {
        initFirstInstallTime(context);

        // Schedule notifications that will trigger sale price for the full version
        if (isFlatBundleXmasSale()) {
            if (getXmasOfferStartTime() == -1) {
                initXmasOfferStartTime();
                if (!isFullVersion()) {
                    scheduleXmasNotification(getXmasOfferStartTime());
                }
            }
        } else if (isInFirstDayPeriod()) {
            final long firstHourTime = getFirstHourTime();
            // Example: with first start T, constructing at T+20min schedules the alarm for
            // T+60min, and constructing at T+90min schedules nothing. Each construction inside the
            // first hour replaces the same alarm.
            if (System.currentTimeMillis() < firstHourTime && !isFullVersion()) {
                scheduleFirstOfferNotification(firstHourTime);
            }
        } else if (!isInFirstWeekPeriod()) {
            if (getSecondOfferStartTime() == -1) {
                initSecondOfferStartTime();
                if (!isFullVersion()) {
                    scheduleSecondOfferNotification(getSecondOfferStartTime());
                }
            }
        }
    }

    protected void initGooglePlayInAppBillingService() {
        googlePlayInAppBillingService = new GooglePlayInAppBillingService(context) {
            @Override
            protected Set<String> getInAppPurchaseExposingPackageNames() {
                return JalnetraWearApps.getAllAppIds();
            }

            @Override
            protected void updateLicenseState(Context context, boolean fullPurchased, boolean bundlePurchased) {
                // Only a found purchase reaches the subclass; a check that finds nothing leaves
                // the stored license state as it is. Any pending offer alarm is then cancelled.
                if (fullPurchased || bundlePurchased) {
                    InAppShop.this.updateLicenseState(bundlePurchased);
                    InAppShopNotification.clear(context);
                }
            }

            @Override
            protected void logConversion(Context context, String adapterId, String campaignId, String adgroupId, String creativeId,
                                         String tag, double conversionValue, String currencyCode, String transactionId, long purchaseTime) {
                InAppShop.this.logConversion(adapterId, campaignId, adgroupId, creativeId, tag,
                        conversionValue, currencyCode, transactionId, purchaseTime);
            }

            @Override
            protected void onInAppPurchasesChanged() {
                // Other apps listening for the same action recheck their purchases, and
                // InAppPurchasesChangedReceiver drops the copy this app receives.
                InAppPurchasesChangedReceiver.sendBroadcast(InAppShop.this.context);
            }
        };
    }

    private void scheduleFirstOfferNotification(final long time) {
        scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                R.string.fifty_percent_off_notification_text, appIcon, appName, showShopIntent);
    }

    private void scheduleSecondOfferNotification(final long time) {
        scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                R.string.fifty_percent_off_second_notification_text, appIcon, appName, showShopIntent);
    }

    private void scheduleXmasNotification(final long time) {
        scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                R.string.xmas_offer_notification_text, appIcon, appName, showShopIntent);
    }

    /**
     * Argument order matters: InAppShopNotification.onReceive shows ticker as the content text and
     * message as the ticker.
     */
    private void scheduleNotification(final long time, int message, int ticker, int icon, int titleResId,
                                      PendingIntent intent) {
        if (postNotifications()) {
            InAppShopNotification.schedule(context, time, icon, message, titleResId, ticker, intent);
        }
    }

    public void onShopActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying the request code that showGooglePlayShop uses are handed to
        // billing.
        if (requestCode == REQUEST_IN_APP_PURCHASE && googlePlayInAppBillingService != null) {
            googlePlayInAppBillingService.onInAppPurchaseResult(data);
        }
    }

    private void initFirstInstallTime(Context context) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the getFirstStartTime calls
        // later in init already see the stored value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0);
        if (!sharedPreferences.contains(FIRST_START_TIME_PREFERENCES_KEY)) {
            sharedPreferences.edit().putLong(FIRST_START_TIME_PREFERENCES_KEY, System.currentTimeMillis()).commit();
        }
    }

    private long getFirstStartTime() {
        // If the key is missing this falls back to now, which makes every first-period check true.
        // That is why init stores the key before anything reads it.
        return context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0).getLong(
                FIRST_START_TIME_PREFERENCES_KEY, System.currentTimeMillis());
    }

    private void initSecondOfferStartTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0);
        if (!sharedPreferences.contains(SECOND_OFFER_TIME_PREFERENCES_KEY)) {
            // The offer starts one hour after this call. For example, if it is initialised at T,
            // isSecondOfferSale holds from T+1h to T+25h.
            sharedPreferences.edit().putLong(SECOND_OFFER_TIME_PREFERENCES_KEY, System.currentTimeMillis()
                    + SECOND_OFFER_NOTIFICATION_TIME).commit();
        }
    }

    private long getSecondOfferStartTime() {
        // -1 means the offer has not been initialised, and callers compare against it.
        return context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0).getLong(SECOND_OFFER_TIME_PREFERENCES_KEY, -1);
    }

    private void initXmasOfferStartTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0);
        if (!sharedPreferences.contains(XMAS_OFFER_TIME_PREFERENCES_KEY)) {
            sharedPreferences.edit().putLong(XMAS_OFFER_TIME_PREFERENCES_KEY, System.currentTimeMillis()
                    + XMAS_OFFER_NOTIFICATION_TIME).commit();
        }
    }

    private long getXmasOfferStartTime() {
        return context.getSharedPreferences(TIMES_PREFERENCES_FILE, 0).getLong(XMAS_OFFER_TIME_PREFERENCES_KEY, -1);
    }

    public void showShop(Activity activity, String adaptor) {
        // The popup is skipped only when the user has both the full version and the flat bundle.
        if (!isFullVersion() || !isFlatBundle()) {
            showShopPopup(activity, adaptor);
            // Covers days two to seven, where init schedules nothing: the first shop visit in that
            // window starts the second offer one hour later.
            if (!isInFirstDayPeriod() && isInFirstWeekPeriod() && getSecondOfferStartTime() == -1) {
                initSecondOfferStartTime();
                if (!isFullVersion()) {
                    scheduleSecondOfferNotification(getSecondOfferStartTime());
                }
            }
        }
    }

    protected abstract void showShopPopup(Activity activity, String adaptor);

    public void showGooglePlayShop(Activity activity, String itemCampaign, String itemId) {
        if (googlePlayInAppBillingService != null) {
            googlePlayInAppBillingService.startPurchaseProcessAsync(activity, REQUEST_IN_APP_PURCHASE, itemId, false, itemCampaign);
        }
    }

    public String getFlatBundleProductId() {
        if (isFlatBundleSale()) {
            return "app_bundle_flat_special_33_percent_off";
        } else {
            return "app_bundle_flat";
        }
    }

    public String getFlatBundleCollection(final Context context) {
        return JalnetraWearApps.getThisApp(context).collection;
    }

    public List<JalnetraWearApps.App> getFlatBundleApps(final Context context) {
        return JalnetraWearApps.getFlatBundleApps(context);
    }

    public boolean isFlatBundleSale() {
        // True during the first day, while the second offer runs, for owners of the single full
        // version without the bundle, or during the seasonal sale.
        return isInFirstDayPeriod() || isSecondOfferSale() || isSingleFullVersion()
                || isFlatBundleXmasSale();
    }

    public boolean isSingleFullVersion() {
        return isFullVersionNoBundle();
    }

    private boolean isSecondOfferSale() {
        // Both ends are inclusive: with start S, the sale holds for S <= now <= S + one day.
        return getSecondOfferStartTime() != -1 && getSecondOfferStartTime() <= System
                .currentTimeMillis() && getSecondOfferStartTime() + SECOND_OFFER_DURATION >= System
                .currentTimeMillis();
    }

    public boolean isFullVersionSale() {
        // Parsed as (!first hour && first day) || second offer. For example, with first start T
        // this is false at T+30min, true at T+2h, and false at T+25h unless the second offer is
        // running.
        return !isInFirstHourPeriod() && isInFirstDayPeriod() || isSecondOfferSale();
    }

    public boolean isFlatBundleXmasSale() {
        // The seasonal sale holds whenever the current local date is before this fixed cutoff,
        // with no start bound.
        final GregorianCalendar xmasOfferExpired = new GregorianCalendar(2017, 0, 3);
        return new GregorianCalendar().before(xmasOfferExpired);
    }

    public String getFullVersionProductId() {
        if (isFullVersionSale()) {
            return "full_unlock_key_special_50_percent_off";
        } else {
            return "full_unlock_key";
        }
    }

    private long getFirstHourTime() {
        return getFirstStartTime() + FIRST_HOUR_PERIOD;
    }

    private boolean isInFirstDayPeriod() {
        return System.currentTimeMillis() < (getFirstStartTime() + FIRST_DAY_PERIOD);
    }

    private boolean isInFirstWeekPeriod() {
        return System.currentTimeMillis() < (getFirstStartTime() + FIRST_WEEK_PERIOD);
    }

    private boolean isInFirstHourPeriod() {
        return System.currentTimeMillis() < getFirstHourTime();
    }

    public void getSkuDetails(Collection<String> productIds, GooglePlayInAppBillingService.GetSkuDetailsCallback callback) {
        if (googlePlayInAppBillingService != null) {
            googlePlayInAppBillingService.getSkuDetails(productIds, callback);
        }
    }

    public void inAppPurchasesChangedInOtherApp() {
        // Rechecks purchases as a non-first check, passing true for wearableTrack.
        checkAlreadyPurchasedAsync(false, true);
    }

    public void checkAlreadyPurchasedAsync(boolean firstCheck, boolean wearableTrack) {
        if (googlePlayInAppBillingService != null) {
            googlePlayInAppBillingService.checkAlreadyPurchasedAsync(firstCheck, wearableTrack);
        }
    }

    /**
     * Called only after a purchase is found. The flag is true when the bundle was the item bought.
     */
    protected abstract void updateLicenseState(boolean purchased);

    protected abstract boolean isFullVersion();

    protected abstract boolean isFlatBundle();

    protected abstract boolean isFullVersionNoBundle();

    protected abstract boolean postNotifications();

    protected abstract void logConversion(String adapter, String campaign, String adgroup, String creative, String eventName,
                                          double value, String currency, String transactionId, long transactionTime);
}
