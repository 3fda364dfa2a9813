/*
 * Wraps a single static GooglePlayInAppBillingService created by init. The other calls that use
 * the service forward to it, so init must run before them. The service overrides supply the
 * package IDs whose purchases count, set LicenseState after a purchase, and pass conversions to
 * Analytics. openShop shows the watch ShopActivity on Wear 2 and otherwise sends the user to the
 * companion app's shop on the phone.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.jalnetra.util.JalnetraWearApps;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.ShopActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Collection;
import java.util.Set;

public class WearShopHelper {

	/**
	 * Request code for the purchase activity. onShopActivityResult matches results against it.
	 */
	private static final int REQUEST_IN_APP_PURCHASE = 9027;

	private static GooglePlayInAppBillingService googlePlayInAppBillingService;

	private void WearShopHelper() {
	}

	public static void init(Application application) {
		googlePlayInAppBillingService = new GooglePlayInAppBillingService(application) {
			@Override
			protected Set<String> getInAppPurchaseExposingPackageNames() {
				// Returns every app ID from JalnetraWearApps, so a purchase made in any of these
				// packages is taken into account.
				return JalnetraWearApps.getAllAppIds();
			}

			@Override
			protected void onInAppPurchasesChanged() {
			}

			@Override
			protected void updateLicenseState(Context context, boolean isAppnationFull, boolean isAppnationFlatBundle) {
				// Either purchase unlocks the full version; the flat bundle flag is recorded
				// separately. A false result never clears the license.
				if (isAppnationFlatBundle || isAppnationFull) {
					LicenseState.updateLicenseState(context, true, isAppnationFlatBundle);
				}
			}

			@Override
			protected void logConversion(Context context, String transactionId, String affiliation, String orderId, String itemId, String category, double price, String currencyCode, String source, long durationMillis) {
				Analytics.logConversion(context, transactionId, affiliation, orderId, itemId, category, price, currencyCode, source, durationMillis);
			}
		};
	}

	public static void showGooglePlayShop(Activity activity, String source, String productId) {
		 // Uses REQUEST_IN_APP_PURCHASE so the returning result can be recognized in
		 // onShopActivityResult.
		 googlePlayInAppBillingService.startPurchaseProcessAsync(activity, REQUEST_IN_APP_PURCHASE, productId, false, source);
	}

	public static void onShopActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, which lets an activity forward all of its results here.
		if (requestCode == REQUEST_IN_APP_PURCHASE)
			googlePlayInAppBillingService.onInAppPurchaseResult(data);
	}

	/**
	 * Same ID that ShopActivity uses both to fetch the price and to start the full-version
	 * purchase.
	 */
	public static String getFullVersionProductId() {
		return "full_unlock_key";
	}

	/**
	 * Same ID that ShopActivity uses for the bundle price, the bundle entry and every bundle app
	 * icon.
	 */
	public static String getBundleProductId() {
		return "app_bundle_flat";
	}

	public static void getSkuDetails(Collection<String> productIds, GooglePlayInAppBillingService.GetSkuDetailsCallback getSkuDetailsCallback) {
		googlePlayInAppBillingService.getSkuDetails(productIds, getSkuDetailsCallback);
	}

	public static void openShop(Activity activity, String referrer) {
			// Before Wear 2 there is no watch shop screen, so the phone app's shop is opened and
			// the watch shows an open-on-phone confirmation instead.
			if (VersionHelper.isAndroidWear2(activity)) {
				ShopActivity.show(activity, referrer);
			} else {
				PhoneIntents.openCompanionAppShop(activity, referrer);
				ConfirmAnimation.showOpenOnPhone(activity, R.string.msg_unlock_on_phone);
			}
	}

}
