/*
 * Phone-side InAppShop that routes its hooks into this library. Shop popups go to PhoneShopPopup,
 * conversions to Analytics, and license questions and updates to LicenseState. Instances are
 * created only through the static init, which does not keep the new object, and the constructor
 * starts the billing service right after the base constructor runs.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.features.LicenseState;

public class PhoneInAppShop extends InAppShop {
	public static void init(Context context, int appIcon, int appName, PendingIntent licenseStateChangeIntent) {
		new PhoneInAppShop(context, appIcon, appName, licenseStateChangeIntent);
	}

	private PhoneInAppShop(Context context, int appIcon, int appName, PendingIntent licenseStateChangeIntent) {
		super(context, appIcon, appName, licenseStateChangeIntent);
		// Runs after super, so the fields set by the InAppShop constructor exist before billing
		// starts.
		initGooglePlayInAppBillingService();
	}

	@Override
	protected void showShopPopup(Activity activity, String productId) {
		PhoneShopPopup.show(activity, productId);
	}

	@Override
	protected void logConversion(String productId, String productCategory, String productName, String promotionId, String promotionName, double price, String currencyCode, String originOfIntent, long time) {
		Analytics.logConversion(context, productId, productCategory, productName, promotionId, promotionName, price, currencyCode, originOfIntent, time);
	}

	@Override
	protected void updateLicenseState(boolean fullVersion) {
		// Every license update passes true as its second argument, together with the purchased
		// full-version flag.
		LicenseState.updateLicenseState(context, true, fullVersion);
	}

	@Override
	protected boolean isFullVersionNoBundle() {
		// The full-version-without-bundle question is answered by
		// LicenseState.isSingleFullVersion.
		return LicenseState.isSingleFullVersion(context);
	}

	@Override
	protected boolean isFullVersion() {
		return LicenseState.isFullVersion(context);
	}

	@Override
	protected boolean isFlatBundle() {
		return LicenseState.isFlatBundle(context);
	}

	@Override
	protected boolean postNotifications() {
		// Returns true unconditionally on the phone side.
		return true;
	}
}
