package com.jalnetra.wearlibrary.wear.marketing;

import android.app.Activity;
import android.content.Context;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.wear.activities.WearShopActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.Analytics;

/**
 * The watch app's shop: its shop screen, analytics and license state.
 */
public class WearInAppShop extends InAppShop {
	public static void init(Context context, int appIcon, int appName) {
		// The instance is not kept here; the constructor does the setup.
		new WearInAppShop(context, appIcon, appName);
	}

	// The offer notifications open the watch shop.
	private WearInAppShop(Context context, int appIcon, int appName) {
		// "notification" is the referrer the shop screen receives when opened from an offer
		// notification.
		super(context, appIcon, appName, WearShopActivity.getPendingIntent(context, "notification"));
		// The billing service is started only after the base class has been set up.
		initGooglePlayInAppBillingService();
	}

	@Override
	protected void showShopPopup(Activity activity, String referrer) {
		WearShopActivity.show(activity, referrer);
	}

	@Override
	protected void logConversion(String productId, String productCategory, String productName, String promotionId, String promotionName, double price, String currencyCode, String originOfIntent, long time) {
		Analytics.logConversion(context, productId, productCategory, productName, promotionId, promotionName, price, currencyCode, originOfIntent, time);
	}

	@Override
	protected void updateLicenseState(boolean flatBundle) {
		LicenseState.updateLicenseState(context, true, flatBundle);
	}

	@Override
	protected boolean isFullVersionNoBundle() {
		// True for the single full version without a bundle.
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
		// Always true, so this shop posts its offer notifications.
		return true;
	}
}
