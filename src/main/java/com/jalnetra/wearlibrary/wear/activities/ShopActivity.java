/*
 * Shows the watch shop. It has a full-version entry with this app's icon and a bundle entry with a
 * strip of released bundle app icons, and it loads both prices asynchronously through
 * WearShopHelper. Tapping either entry or any bundle icon starts a Google Play purchase for the
 * matching product, with the referrer passed to show as the purchase source. The purchase result
 * comes back in onActivityResult, which hands it to WearShopHelper and closes the screen once
 * LicenseState reports the full version. WearShopHelper.init must have run first, because every
 * shop call goes through its billing service.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.jalnetra.util.JalnetraWearApps;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.WearShopHelper;

import java.util.Arrays;
import java.util.Map;

/**
 * Implements shop on Wear2. On Wear 1, shop functionality is simulated by opening dialogs on phone.
 */
public class ShopActivity extends WearActivityBase {

	/**
	 * Intent key under which show stores the referrer. Each click handler reads it back from
	 * getIntent().
	 */
	private static final String EXTRA_REFERRER = "REFERRER";
	private View shopView;

	public static void show(Activity activity, String referrer) {
		Intent intent = new Intent(activity, ShopActivity.class);
		intent.putExtra(EXTRA_REFERRER, referrer);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hidePurchaseButton();

		// Kept in a field so the SKU callbacks can still reach the views after onCreate has
		// returned.
		shopView = LayoutInflater.from(this).inflate(R.layout.shop, null);
		setContentView(shopView);

		ImageView imageView = (ImageView) shopView.findViewById(R.id.shopFullVersionIcon);
		imageView.setImageResource(JalnetraWearApps.getThisApp(this).icon);

		LinearLayout horizontalAppsStripe = (LinearLayout) shopView.findViewById(R.id.shopEntryImages);
		// Converts 40 dp to pixels. At density 2.0, each icon becomes an 80 by 80 px square.
		float density = shopView.getResources().getDisplayMetrics().density;
		int size = (int) (40 * density);
		int pos = 0;
		for (JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(this)) {
			// Unreleased apps are left out. Every icon shown starts the bundle purchase, not a
			// purchase of that single app.
			if (!app.isReleased) continue;
			pos++;
			ImageView iv = new ImageView(this);
			iv.setImageResource(app.icon);
			horizontalAppsStripe.addView(iv, size, size);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WearShopHelper.showGooglePlayShop(ShopActivity.this, getIntent().getStringExtra(EXTRA_REFERRER), WearShopHelper.getBundleProductId());
				}
			});
		}

		// A trailing "more" icon with the same size as the app icons and no click listener.
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.ic_launcher_more);
		horizontalAppsStripe.addView(iv, size, size);

		shopView.findViewById(R.id.shopFullVersionView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WearShopHelper.showGooglePlayShop(ShopActivity.this, getIntent().getStringExtra(EXTRA_REFERRER), WearShopHelper.getFullVersionProductId());
			}
		});
		shopView.findViewById(R.id.shopBundleView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WearShopHelper.showGooglePlayShop(ShopActivity.this, getIntent().getStringExtra(EXTRA_REFERRER), WearShopHelper.getBundleProductId());
			}
		});

		// Both prices are fetched in one request. The progress bar stays visible until one of the
		// callbacks runs.
		WearShopHelper.getSkuDetails(Arrays.asList(WearShopHelper.getFullVersionProductId(), WearShopHelper.getBundleProductId()),
				new GooglePlayInAppBillingService.GetSkuDetailsCallback() {
					@Override
					public void onSuccess(final Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetails) {
						// Swaps the progress bar for the shop content only after the prices have
						// arrived.
						shopView.findViewById(R.id.shopProgressbar).setVisibility(View.GONE);
						shopView.findViewById(R.id.shopView).setVisibility(View.VISIBLE);

						// Prices are looked up with the same product IDs that were requested.
						GooglePlayInAppBillingService.SkuDetails fullVersionSkuDetails = skuDetails.get(WearShopHelper.getFullVersionProductId());
						((TextView) shopView.findViewById(R.id.shopFullVersionPrice)).setText(fullVersionSkuDetails.price);

						GooglePlayInAppBillingService.SkuDetails bundleSkuDetails = skuDetails.get(WearShopHelper.getBundleProductId());
						((TextView) shopView.findViewById(R.id.shopBundlePrice)).setText(bundleSkuDetails.price);
					}

					@Override
					public void onError(String message) {
						// On failure the shop content stays hidden, and the error message takes
						// the place of the progress bar.
						shopView.findViewById(R.id.shopProgressbar).setVisibility(View.GONE);
						TextView tv = (TextView) shopView.findViewById(R.id.shopErrorMessage);
						tv.setText(message);
						tv.setVisibility(View.VISIBLE);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded. WearShopHelper acts only on its own purchase request code.
		WearShopHelper.onShopActivityResult(requestCode, resultCode, data);

		// If the license does not yet show the full version, the shop stays open for another
		// attempt.
		if (LicenseState.isFullVersion(this)) {
			finish();
		}
	}

}
