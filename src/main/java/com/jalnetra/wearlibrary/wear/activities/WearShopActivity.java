/*
 * Shows the in-app shop on the watch, offering the full version of this app and a bundle of apps.
 * onCreate logs where the shop was opened from, sizes both offer boxes to half the screen height,
 * lists icons of released bundle apps, and wires each offer to the Google Play purchase flow
 * tagged with that referrer. Prices load asynchronously; the progress bar then gives way to the
 * offers or to an error text. When the watch is not standalone, a button to continue the purchase
 * on the phone is added. The screen closes once the app becomes the full version.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.views.CustomActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

public class WearShopActivity extends WearActivityBase {

    /**
     * Intent extra naming where the shop was opened from; it is logged and passed to every
     * purchase call.
     */
    private static final String EXTRA_REFERRER = "REFERRER";
    private View shopView;

    public static PendingIntent getPendingIntent(Context context, final String referrer) {
        Intent i = new Intent(context, WearShopActivity.class);
        i.putExtra(EXTRA_REFERRER, referrer);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code makes a separate PendingIntent for each call, instead of updating
        // an earlier one for the same activity with new extras. CLEAR_TOP removes activities above
        // an existing instance of the shop.
        return PendingIntent.getActivity(context, new Random().nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void show(Context context, String referrer) {
        Intent i = new Intent(context, WearShopActivity.class);
        i.putExtra(EXTRA_REFERRER, referrer);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidePurchaseButton();

        final String flatBundleProductId = InAppShop.getInstance().getFlatBundleProductId();
        final String fullVersionProductId = InAppShop.getInstance().getFullVersionProductId();
        final String source = getIntent().getStringExtra(EXTRA_REFERRER);
        // The referrer may be absent, in which case "null" is logged.
        Analytics.logEvent(this, "Conversion_ShowShopFrom", "ShowShopFrom: " + source);
        Analytics.logEvent(this, "Conversion_ShowShopFor", "ShowShop: " + fullVersionProductId + " " + flatBundleProductId);

        CustomActivityLayout customContentView = new CustomActivityLayout(this);
        setContentView(customContentView);

        shopView = LayoutInflater.from(this).inflate(R.layout.shop, null);
        customContentView.setContentView(shopView);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the screen height to dp, halves it and converts back, giving half the height in
        // pixels: 360 px at density 2 is 180 dp, halved to 90 dp, back to 180 px.
        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (displayMetrics.heightPixels / displayMetrics.density) / 2, displayMetrics));

        LinearLayout fullVersionView = (LinearLayout) findViewById(R.id.shopFullVersionView);
        LinearLayout bundleView = (LinearLayout) findViewById(R.id.shopBundleView);
        ViewGroup.LayoutParams layoutParams = fullVersionView.getLayoutParams();
        layoutParams.height = height;
        fullVersionView.setLayoutParams(layoutParams);
        // Both views share one LayoutParams object, so they keep the same height.
        bundleView.setLayoutParams(layoutParams);

        ((ImageView) shopView.findViewById(R.id.shopFullVersionIcon)).setImageResource(JalnetraWearApps.getThisApp(this).icon);

        LinearLayout shopEntryImages = (LinearLayout) shopView.findViewById(R.id.shopEntryImages);
        // 40 dp in pixels, e.g. 60 px at density 1.5.
        int size = (int) (40 * shopView.getResources().getDisplayMetrics().density);

        // Only released bundle apps get an icon, and tapping any icon starts the bundle purchase,
        // not that app's.
        for (final JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(this)) {
            if (app.isReleased) {
                final ImageView imageView = new ImageView(this);
                imageView.setImageResource(app.icon);
                shopEntryImages.addView(imageView, size, size);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InAppShop.getInstance().showGooglePlayShop(WearShopActivity.this, source, flatBundleProductId);
                    }
                });
            }
        }

        shopView.findViewById(R.id.shopFullVersionView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppShop.getInstance().showGooglePlayShop(WearShopActivity.this, source, fullVersionProductId);
            }
        });
        shopView.findViewById(R.id.shopBundleView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppShop.getInstance().showGooglePlayShop(WearShopActivity.this, source, flatBundleProductId);
            }
        });
        ((TextView) shopView.findViewById(R.id.shopBundleText)).setText(
                InAppShop.getInstance().isFlatBundleSale() ? R.string.app_flat_rate_33 : R.string.app_flat_rate);
        ((TextView) shopView.findViewById(R.id.shopFullVersionText)).setText(
                InAppShop.getInstance().isFullVersionSale() ? R.string.full_version_50 : R.string.full_version);

        // Prices arrive asynchronously and are looked up by product id; the offers stay hidden
        // until this succeeds.
        InAppShop.getInstance().getSkuDetails(Arrays.asList(fullVersionProductId, flatBundleProductId), new GooglePlayInAppBillingService.GetSkuDetailsCallback() {
            @Override
            public void onSuccess(Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetails) {
                shopView.findViewById(R.id.shopProgressbar).setVisibility(View.GONE);
                shopView.findViewById(R.id.shopView).setVisibility(View.VISIBLE);
                GooglePlayInAppBillingService.SkuDetails fullVersion = skuDetails.get(fullVersionProductId);
                ((TextView) shopView.findViewById(R.id.shopFullVersionPrice)).setText(fullVersion.price);
                GooglePlayInAppBillingService.SkuDetails flatRateBundle = skuDetails.get(flatBundleProductId);
                ((TextView) shopView.findViewById(R.id.shopBundlePrice)).setText(flatRateBundle.price);
            }

            @Override
            public void onError(String errorMsg) {
                // On failure the offers stay hidden and the billing error text is shown instead.
                shopView.findViewById(R.id.shopProgressbar).setVisibility(View.GONE);
                TextView errorMessage = (TextView) shopView.findViewById(R.id.shopErrorMessage);
                errorMessage.setText(errorMsg);
                errorMessage.setVisibility(View.VISIBLE);
            }
        });

        // A companion app exists only outside standalone mode, so only then is the phone purchase
        // button offered.
        if (!WatchApp.runStandalone(this)) {
            findViewById(R.id.phonePurchaseSeperator).setVisibility(View.VISIBLE);
            // This local variable shadows the field and names the inner content container the
            // button is added to.
            LinearLayout shopView = (LinearLayout) WearShopActivity.this.shopView.findViewById(R.id.wearShopContentView);
            FormButton onPhoneButton = new FormButton(this);
            onPhoneButton.setAction(
                    R.drawable.common_full_open_on_phone,
                    R.string.shop_continue_purchase_on_phone,
                    new FormButton.OnActionListener() {
                        @Override
                        public void onClick() {
                            // Opens the phone shop with the referrer prefixed by "ViaWatchShop_",
                            // then shows the open-on-phone animation.
                            PhoneIntents.openCompanionAppShop(WearShopActivity.this, "ViaWatchShop_" + source);
                            ConfirmAnimation.showOpenOnPhone(WearShopActivity.this, R.string.shop_continue_purchase_on_phone);
                        }

                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }
                    });
            LinearLayout.LayoutParams onPhoneButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                    .WRAP_CONTENT);
            onPhoneButtonLayoutParams.gravity = Gravity.LEFT;
            // The button gets the same height as the offer boxes; the margins are raw pixels, not
            // dp.
            onPhoneButtonLayoutParams.height = height;
            onPhoneButtonLayoutParams.setMargins(20, 20, 0, 0);
            onPhoneButton.setLayoutParams(onPhoneButtonLayoutParams);
            shopView.addView(onPhoneButton);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the shop so it can complete a purchase started from here.
        InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUpdateLicensed() {
        if (LicenseState.isFullVersion(this)) {
            finish();
        }
    }

}
