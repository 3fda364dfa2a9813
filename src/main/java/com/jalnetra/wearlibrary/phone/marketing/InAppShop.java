/*
 * Holds one shop object that works out, from stored timestamps and the clock, which product ids
 * are discounted. It also schedules sale reminder notifications and forwards purchases to the
 * billing service. init builds the instance and must run before getInstance, which returns null
 * until then. The constructor records the first-start time and then schedules at most one
 * reminder. The billing subclass feeds found licenses into LicenseState and announces changes to
 * other apps through InAppPurchasesChangedReceiver. Every timing helper reads the "FirstStartTime"
 * preferences file, which holds the first-start, second-offer and holiday-offer times.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.jalnetra.util.JalnetraWearApps;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.googleservices.InAppPurchasesChangedReceiver;
import com.jalnetra.wearlibrary.phone.util.AlarmNotification;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

public class InAppShop {
    private final Context context;
    /**
     * appName and appIcon are resource ids, handed unchanged to every AlarmNotification.schedule
     * call together with showShopIntent.
     */
    private final int appName;
    private final int appIcon;
    private final PendingIntent showShopIntent;

    private final GooglePlayInAppBillingService googlePlayInAppBillingService;
    /**
     * This is replaced each time init runs, and it stays null before the first call.
     */
    private static InAppShop instance;

    public static InAppShop getInstance() {
        return instance;
    }

    public static void init(Context context, int appIcon, int appName, PendingIntent showShopIntent) {
        // The result is not kept here because the constructor stores itself in the static holder.
        new InAppShop(context, appIcon, appName, showShopIntent);
    }

    private InAppShop(Context context, int appIcon, int appName, PendingIntent showShopIntent) {
        // This is assigned before the other fields, so the holder points at this object from the
        // start of construction.
        InAppShop.instance = this;
        this.context = context;
        this.appName = appName;
        this.appIcon = appIcon;
        this.showShopIntent = showShopIntent;
        googlePlayInAppBillingService = new GooglePlayInAppBillingService(context) {
            @Override
            protected Set<String> getInAppPurchaseExposingPackageNames() {
                // Answers the billing service with the id set from JalnetraWearApps.getAllAppIds.
                return JalnetraWearApps.getAllAppIds();
            }

            @Override
            protected void updateLicenseState(Context context, boolean isFullLicense, boolean isBundle5, boolean isFlatBundle, boolean isEssentialsBundle) {
                // This only ever upgrades: when all four flags are false nothing is written. When
                // any bundle is owned, true is passed as the full-license flag and pending
                // reminders are cleared.
                if (isFullLicense || isBundle5 || isFlatBundle || isEssentialsBundle) {
                    LicenseState.updateLicenseState(context, true, isBundle5, isFlatBundle, isEssentialsBundle);
                    AlarmNotification.clear(context);
                }
            }

            @Override
            protected void logConversion(Context context, String transactionId, String affiliation, String productId, String productName, String productCategory, double price, String currencyCode, String purchaseSource, long millisSinceInstall) {
                Analytics.logConversion(context, transactionId, affiliation, productId, productName, productCategory, price, currencyCode, purchaseSource, millisSinceInstall);
            }

            @Override
            protected void onInAppPurchasesChanged() {
                // Other apps listening for this broadcast run their own purchase check (see
                // InAppPurchasesChangedReceiver.onReceive).
                InAppPurchasesChangedReceiver.sendBroadcast(context);
            }
        };

        // This must come before the sale checks below, because they all measure from the stored
        // first-start time. It writes only on the very first run.
        initFirstInstallTime(context);

        // At most one reminder is chosen, in priority order: holiday sale, then the first day,
        // then after the first week. Between day one and day seven nothing is scheduled here;
        // showShop covers that window.
        if (isFlatBundleXmasSale()) {
            // -1 means no offer time is stored, so the holiday reminder is scheduled only once
            // ever.
            if (getXmasOfferStartTime() == -1) {
                initXmasOfferStartTime();
                showBundleSaleNotification(getXmasOfferStartTime(), R.string.xmas_offer_notification_text);
            }
        } else if (isInFirstDayPeriod()) {
            // For a first start at time T this is T + 3,600,000 ms. The reminder is scheduled only
            // while now is still before that moment.
            long notificationTime = getFirstHourTime();
            if (System.currentTimeMillis() < notificationTime) {
                showSaleNotification(notificationTime, R.string.fifty_percent_off_notification_text);
            }
        } else if (!isInFirstWeekPeriod()) {
            // After the first week the second offer starts one hour from now, once.
            if (getSecondOfferStartTime() == -1) {
                initSecondOfferStartTime();
                showSaleNotification(getSecondOfferStartTime(), R.string.fifty_percent_off_second_notification_text);
            }
        }
    }

    public void onShopActivityResult(int requestCode, int resultCode, Intent data) {
        // 9027 is the same request code that showGooglePlayShop passes when it starts a purchase;
        // any other request code is ignored.
        if(requestCode == 9027){
            googlePlayInAppBillingService.onInAppPurchaseResult(data);
        }
    }

    private void showSaleNotification(long time, int textId) {
        // Users who already own the full version get no reminder.
        if (!LicenseState.isFullVersion(context)) {
            AlarmNotification.schedule(context, time, appIcon, R.string.fifty_percent_off_notification_message, appName, textId, showShopIntent);
        }
    }

    private void showBundleSaleNotification(long time, int textId) {
        if (!LicenseState.isFullVersion(context)) {
            AlarmNotification.schedule(context, time, appIcon, R.string.xmas_offer_notification_text, appName, textId, showShopIntent);
        }
    }

    private void initFirstInstallTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        if (!sp.contains("FirstStartTime")) {
            // commit writes synchronously, so the getters that follow in the constructor already
            // see the value.
            sp.edit().putLong("FirstStartTime", System.currentTimeMillis()).commit();
        }
    }

    private long getFirstStartTime( ) {
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        // With nothing stored this falls back to now, so every period check would treat the app as
        // just started.
        return sp.getLong("FirstStartTime", System.currentTimeMillis());
    }

    private void initSecondOfferStartTime() {
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        if (!sp.contains("SecondOfferTime")) {
            // The stored time is one hour (3,600,000 ms) after the first init. Later calls keep
            // the original value.
            sp.edit().putLong("SecondOfferTime", System.currentTimeMillis() + 60 * 60 * 1000).commit();
        }
    }

    private long getSecondOfferStartTime( ) {
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        // -1 is the "offer not started" marker that callers test for.
        return sp.getLong("SecondOfferTime", -1);
    }

    private void initXmasOfferStartTime(){
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        if (!sp.contains("XmasOfferTime")) {
            // This is written only once. The reminder and the sale both use this stored value
            // rather than the current time.
            sp.edit().putLong("XmasOfferTime", System.currentTimeMillis() + 60 * 60 * 1000).commit();
        }
    }

    private long getXmasOfferStartTime( ) {
        SharedPreferences sp = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        return sp.getLong("XmasOfferTime", -1);
    }

    public void showShop(Activity activity, String tracker){
        // && binds tighter than ||, so the popup opens for anyone without the full version. It
        // also opens for full-version owners who have neither the flat bundle nor the essentials
        // bundle, such as single-app owners.
        if (!LicenseState.isFullVersion(context) || !LicenseState.isFlatBundle(context) && !LicenseState.isEssentialsBundle(context)) {
            InAppShopPopup.show(activity, tracker);
            // Opening the shop between hour 24 and day 7 after first start starts the second
            // offer, one hour later, only once.
            if (!isInFirstDayPeriod() && isInFirstWeekPeriod()) {
                if (getSecondOfferStartTime() == -1) {
                    initSecondOfferStartTime();
                    showSaleNotification(getSecondOfferStartTime(), R.string.fifty_percent_off_second_notification_text);
                }
            }
        }
    }

    public void showGooglePlayShop(Activity activity, String tracker, String skuId, boolean isSubscription) {
        googlePlayInAppBillingService.startPurchaseProcessAsync(activity, 9027, skuId, isSubscription, tracker);
    }

    public String getEssentialsBundleProductId() {
        // The discounted id is used during the first day or the second-offer window. The result
        // must match a product id that the billing service knows.
        return  isEssentialsBundleSale() ? "app_bundle_essentials_special_33_percent_off" : "app_bundle_essentials";
    }

    public boolean isEssentialsBundleSale() {
        return isInFirstDayPeriod() || isSecondOfferSale();
    }

    public String getFlatBundleProductId() {
        return  isFlatBundleSale() ? "app_bundle_flat_special_33_percent_off" : "app_bundle_flat";
    }

    public List<JalnetraWearApps.App> getFlatBundleApps(Context context) {
        return JalnetraWearApps.getFlatBundleApps(context);
    }

    public boolean isFlatBundleSale() {
        // Owners of a single full version always get the discounted flat bundle id, whatever the
        // time.
        return isInFirstDayPeriod() || isSecondOfferSale() || isSingleFullVersion() || isFlatBundleXmasSale();
    }

    public boolean isSingleFullVersion() {
        return LicenseState.isSingleFullVersion(context);
    }

    private boolean isSecondOfferSale() {
        // The window runs from the stored start S to S + 86,400,000 ms, with both ends inclusive.
        // The -1 check keeps an unset offer out of the window.
        return getSecondOfferStartTime() != -1 && getSecondOfferStartTime() <= System.currentTimeMillis() && getSecondOfferStartTime() + 24 * 60 * 60 * 1000 >= System.currentTimeMillis();
    }

    public boolean isFullVersionSale() {
        // This reads as (not first hour and in first day) or second offer. Example: 30 minutes
        // after first start gives no sale, 2 hours after gives a sale, and 25 hours after gives a
        // sale only inside the second-offer window.
        return !isInFirstHourPeriod() && isInFirstDayPeriod() || isSecondOfferSale();
    }

    public boolean isFlatBundleXmasSale() {
        // True for any moment, in the local calendar, before a fixed cutoff. After that cutoff it
        // is false everywhere it is used.
        return new GregorianCalendar().before(new GregorianCalendar(2017, 0, 3));
    }

    public String getFullVersionProductId() {
        return  isFullVersionSale() ? "full_unlock_key_special_50_percent_off" : "full_unlock_key";
    }

    private long getFirstHourTime() {
        return getFirstStartTime() + 60 * 60 * 1000;
    }

    private boolean isInFirstDayPeriod() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms after the first start.
        return System.currentTimeMillis() < getFirstStartTime() + 24 * 60 * 60 * 1000;
    }

    private boolean isInFirstWeekPeriod() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 fits in an int, so the product does not overflow
        // before it is widened to long.
        return System.currentTimeMillis() < getFirstStartTime() + 7 * 24 * 60 * 60 * 1000;
    }

    private boolean isInFirstHourPeriod() {
        return System.currentTimeMillis() < getFirstHourTime();
    }

    public void getSkuDetails(Collection<String> productList, GooglePlayInAppBillingService.GetSkuDetailsCallback callback) {
        googlePlayInAppBillingService.getSkuDetails(productList, callback);
    }

    public void inappPurchasesChangedInOtherApp() {
        // This runs the same check as checkAlreadyPurchasedAsync, but with false as the argument.
        // It is reached from the receiver when another app reports a change.
        googlePlayInAppBillingService.checkAlreadyPurchasedAsync(false);
    }

    public void checkAlreadyPurchasedAsync() {
        googlePlayInAppBillingService.checkAlreadyPurchasedAsync(true);
    }
}
