/*
 * Builds the shop dialog. show wraps an AlertDialog in a DialogFragment. fillContent reads the
 * current product ids from InAppShop, logs analytics events and asks the billing service for
 * prices. Entries are added only in the asynchronous success callback; on error, a message
 * replaces them. Each entry has a buy button that dismisses the dialog and starts the purchase. It
 * also has expand controls that reveal either this app's feature lines or a scrollable list of
 * bundled apps. Every step goes through InAppShop.getInstance, so InAppShop.init must have run
 * first.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.jalnetra.util.JalnetraWearApps;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InAppShopPopup {
    public static void show(Activity parent, String tracker) {
        new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The layout is inflated without a parent because the AlertDialog supplies the
                // container through setView.
                View content = LayoutInflater.from(parent).inflate(R.layout.dialog_shop_popup, null);
                AlertDialog dialog = new AlertDialog.Builder(parent)
                        .setView(content)
                        .create();

                // This only starts the price request. The entries appear later, when the billing
                // callback fires.
                fillContent(parent, dialog, content, tracker);

                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }
        }.show(parent.getFragmentManager(), "shop");
    }

    private static void fillContent(final Activity parent, final AlertDialog dialog, final View content, final String tracker) {
        // The ids are read once, so the ones logged, priced and bought stay the same even if a
        // sale window closes while the dialog is open.
        final String fullUnlockProductId = InAppShop.getInstance().getFullVersionProductId();
        final String flatBundleProductId = InAppShop.getInstance().getFlatBundleProductId();
        final String essentialsBundleProductId = InAppShop.getInstance().getEssentialsBundleProductId();

        Analytics.logEvent(parent, "Conversion_ShowShopFrom", "ShowShopFrom: " + tracker);
        Analytics.logEvent(parent, "Conversion_ShowShopFor", "ShowShop: " + fullUnlockProductId + " " + essentialsBundleProductId + " " + flatBundleProductId);

        // Details for all three ids are requested in one call. The callback then finds the views
        // through the captured content view.
        InAppShop.getInstance().getSkuDetails(Arrays.asList(fullUnlockProductId, flatBundleProductId, essentialsBundleProductId), new GooglePlayInAppBillingService.GetSkuDetailsCallback() {
            @Override
            public void onSuccess(Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetailsMap) {
                ScrollView scrollView = (ScrollView) content.findViewById(R.id.shopPopupScrollView);
                final ViewGroup container = (ViewGroup) content.findViewById(R.id.shopPopupEntries);
                // Clears whatever the layout held, so only entries built from this response
                // remain.
                container.removeAllViews();

                // Single-app full-version owners do not see this entry. A running full-version
                // sale switches to the 50% description and badge.
                if (!InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, dialog, scrollView, container,
                            skuDetailsMap,
                            fullUnlockProductId,
                            R.string.shop_full_version,
                            InAppShop.getInstance().isFullVersionSale() ? R.string.shop_full_version_description_50 : R.string.shop_full_version_description,
                            InAppShop.getInstance().isFullVersionSale() ? 50 : 0, null, false, tracker);
                }

                // Single-app owners get the upgrade description. Everyone else gets a description
                // chosen by priority: holiday text, then the general sale text, then the plain
                // text.
                if (InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, dialog, scrollView, container,
                            skuDetailsMap,
                            flatBundleProductId,
                            R.string.shop_flat,
                            R.string.shop_app_upgrade_to_flat_description,
                            InAppShop.getInstance().isFlatBundleSale() ? 33 : 0, InAppShop.getInstance().getFlatBundleApps(parent), true, tracker);

                } else {
                    int descriptionRes;
                    if (InAppShop.getInstance().isFlatBundleXmasSale()) {
                        descriptionRes = R.string.shop_app_flat_description_33_xmas;
                    } else if (InAppShop.getInstance().isFlatBundleSale()) {
                        descriptionRes = R.string.shop_app_flat_description_33;
                    } else {
                        descriptionRes = R.string.shop_app_flat_description;
                    }

                    addShopEntry(parent, dialog, scrollView, container,
                            skuDetailsMap,
                            flatBundleProductId,
                            R.string.shop_flat,
                            descriptionRes,
                            InAppShop.getInstance().isFlatBundleSale() ? 33 : 0, InAppShop.getInstance().getFlatBundleApps(parent), true, tracker);
                }
            }

            @Override
            public void onError(String message) {
                // On failure the entries are cleared and the error text is shown in their place.
                ViewGroup container = (ViewGroup) content.findViewById(R.id.shopPopupEntries);
                container.removeAllViews();
                TextView tv = (TextView) content.findViewById(R.id.shopPopupErrorMessage);
                tv.setText(message);
                tv.setVisibility(View.VISIBLE);
            }
        });

    }

    private static void addShopEntry(final Activity parent, final AlertDialog dialog,
                                     final ScrollView scrollView, ViewGroup container,
                                     Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetailsMap,
                                     final String skuId, int textId, int descriptionId, int sale,
                                     final List<JalnetraWearApps.App> bundleApps, final boolean flatBundle,
                                     final String tracker) {
        // The map must hold an entry for skuId. The price string is shown exactly as the billing
        // service formatted it.
        String price = skuDetailsMap.get(skuId).price;

        addShopEntry(parent, scrollView, container, textId, descriptionId, price, sale, bundleApps, flatBundle,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the purchase flow starts. The last
                        // argument marks the purchase as one-time, not a subscription.
                        dialog.dismiss();
                        InAppShop.getInstance().showGooglePlayShop(parent, tracker, skuId, false);
                    }
                });
    }

    private static void addShopEntry(final Activity parent, final ScrollView scrollView,
                                     ViewGroup container,
                                     int text, int description, String price, int quantity,
                                     final List<JalnetraWearApps.App> bundleApps, final boolean flatBundle,
                                     View.OnClickListener clickListener) {
        // inflate layout
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The entry is inflated without a root and then added, so its layout params come from the
        // container.
        final View entryView = inflater.inflate(R.layout.dialog_shop_popup_entry, null);
        container.addView(entryView);

        // hack: the flat bundle is not an existing app, so there is no icon
        if (bundleApps == null) {
            final ImageView imageView = (ImageView) entryView.findViewById(R.id.shopPopupEntryIcon);
            imageView.setImageResource(JalnetraWearApps.getThisApp(parent).icon);
            imageView.setVisibility(View.VISIBLE);
        }

        // fill data
        // head area
        ((TextView) entryView.findViewById(R.id.shopPopupEntryText)).setText(text);
        ((TextView) entryView.findViewById(R.id.shopPopupEntryPrice)).setText(price);
        // quantity is the sale percent. Only 33 and 50 have badge images; any other nonzero value
        // just makes the image view visible.
        if (quantity != 0) {
            final ImageView imageView = (ImageView) entryView.findViewById(R.id.shopPopupEntrySpecialImage);
            imageView.setVisibility(View.VISIBLE);
            if (quantity == 33) {
                imageView.setImageResource(R.drawable.shop_badge_sale_33);
            }
            if (quantity == 50) {
                imageView.setImageResource(R.drawable.shop_badge_sale_50);
            }
        }

        // description (visible collapsed)
        ((TextView) entryView.findViewById(R.id.shopPopupEntryDescription)).setText(container.getResources().getText(description));

        // buy button
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        entryView.findViewById(R.id.shopPopupEntryButton).setOnClickListener(clickListener);

        // expand clicks
        final float scale = entryView.getResources().getDisplayMetrics().density;
        // This converts 40 dp to pixels. For example, density 2.0 gives 80 px per icon.
        final int appIconSize = (int) (40 * scale);
        final ImageView expandButton = (ImageView) entryView.findViewById(R.id.shopPopupEntryDownButton);
        final LinearLayout expandLayout = (LinearLayout) entryView.findViewById(R.id.shopPopupEntryExpandLayout);
        final LinearLayout horizontalAppsStripe = (LinearLayout) entryView.findViewById(R.id.shopPopupEntryImages);
        // The stripe is made visible for every entry. For this app's own entry (null bundleApps)
        // it stays empty.
        horizontalAppsStripe.setVisibility(View.VISIBLE);
        if (bundleApps != null) {
            // pos counts only released apps, as the adapter does, so an icon's index equals its
            // row in the expanded list.
            int pos = 0;
            for (JalnetraWearApps.App app : bundleApps) {
                if (app.isReleased) {
                    ImageView imageView = new ImageView(entryView.getContext());
                    imageView.setImageResource(app.icon);
                    horizontalAppsStripe.addView(imageView, appIconSize, appIconSize);
                    // Captured per icon, so tapping the third released icon scrolls the list to
                    // row 2.
                    final int finalPos = pos;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandButton.setVisibility(View.GONE);
                            horizontalAppsStripe.setVisibility(View.GONE);
                            expandAppBundle(parent, scrollView, expandLayout, bundleApps, flatBundle, finalPos);
                        }
                    });

                    pos++;
                }
            }

            if (flatBundle) {
                ImageView imageView = new ImageView(entryView.getContext());
                imageView.setImageResource(R.drawable.ic_launcher_more);
                horizontalAppsStripe.addView(imageView, appIconSize, appIconSize);
                // After the loop pos equals the number of released apps, which is the adapter's
                // extra trailing row.
                final int clickPos = pos; // new apps
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandButton.setVisibility(View.GONE);
                        horizontalAppsStripe.setVisibility(View.GONE);
                        expandAppBundle(parent, scrollView, expandLayout, bundleApps, flatBundle, clickPos);
                    }
                });
            }
        }

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For bundle entries, the arrow opens the list at the top. For this app's own
                // entry it shows the feature text instead.
                if (bundleApps != null) {
                    expandButton.setVisibility(View.GONE);
                    horizontalAppsStripe.setVisibility(View.GONE);
                    expandAppBundle(parent, scrollView, expandLayout, bundleApps, flatBundle, 0);
                } else {
                    expandButton.setVisibility(View.GONE);
                    expandDetails(parent, expandLayout);
                }
            }
        });
    }

    private static void expandDetails(Activity parent, LinearLayout detailsLayout) {
        TextView detailsText = (TextView) detailsLayout.findViewById(R.id.shopPopupEntryExpandText);
        detailsText.setVisibility(View.VISIBLE);

        JalnetraWearApps.App app = JalnetraWearApps.getThisApp(parent);
        List<String> newFeatures = app.getFeaturesLines(parent);
        // The output is a header line followed by the features joined with <br/>, with no break
        // after the last one.
        String newFeatureText = parent.getString(R.string.shop_full_version_appname_includes, app.name) + "<br/>";
        for (int i = 0; i < newFeatures.size(); i++) {
            String feature = newFeatures.get(i);
            int posColon = feature.indexOf(':');
            // The text up to and including the first colon is bolded; for example, "Sync: hourly"
            // becomes "<b>Sync:</b> hourly". A line with no colon, or one that starts with a
            // colon, is left as is.
            if (posColon > 0) {
                feature = "<b>" + feature.substring(0, posColon + 1) + "</b>" + feature.substring(posColon + 1, feature.length());
            }
            newFeatureText += feature;
            if (i < newFeatures.size() - 1) {
                newFeatureText += "<br/>";
            }

        }
        // Html.fromHtml turns the <b> and <br/> tags built above into styled text.
        detailsText.setText(Html.fromHtml(newFeatureText));
    }

    private static void expandAppBundle(final Activity parent, final ScrollView scrollView,
                                         LinearLayout detailsLayout,
                                         final List<JalnetraWearApps.App> bundledApps, boolean appsFlat,
                                         int selectPos) {
        // Removes any earlier list, so repeated expands leave only one.
        detailsLayout.removeAllViews(); // only one

        // The list height in dp is 280 for the flat bundle and 200 otherwise. For example, 280 dp
        // at density 2.0 gives 560 px.
        final int dp = appsFlat ? 280 : 200;
        ViewGroup.LayoutParams params = detailsLayout.getLayoutParams();
        params.height = (int) (dp * parent.getResources().getDisplayMetrics().density);
        detailsLayout.setLayoutParams(params);

        final ListView lv = new ListView(detailsLayout.getContext());
        final BundledAppListAdapter adapter = new BundledAppListAdapter(detailsLayout.getContext(), bundledApps, appsFlat);
        lv.setAdapter(adapter);
        // With one app or fewer, no touch, scroll or item-click handlers are attached.
        if (bundledApps.size() > 1) {
            lv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the outer ScrollView from taking the gesture so the inner list can
                    // scroll. Returning false lets the ListView still handle the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            final int pos = selectPos;
            // The 200 ms delay gives the new list time to lay out before it scrolls to the
            // selected row.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lv.smoothScrollToPosition(pos);
                }
            }, 200);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    JalnetraWearApps.App app = (JalnetraWearApps.App) adapter.getItem(position);
                    // getItem returns null for the trailing "future apps" row, so tapping that row
                    // opens nothing.
                    if (app != null) {
                        PlayStore.showApp(parent, app, "shopbundle");
                    }
                }
            });
        }

        detailsLayout.addView(lv);

        final int listHeight = dp;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scrolls the outer view down by the list's pixel height so the newly expanded
                // list comes into view.
                scrollView.smoothScrollBy(0, (int) (listHeight * parent.getResources().getDisplayMetrics().density));
            }
        }, 200);
    }

    /**
     * Rows are the released apps in input order, plus one trailing "future apps" row when appsFlat
     * is set.
     */
    private static class BundledAppListAdapter extends BaseAdapter {
        private List<JalnetraWearApps.App> apps = new ArrayList<>();
        private Context context;
        private boolean appsFlat;

        public BundledAppListAdapter(Context context, List<JalnetraWearApps.App> apps, boolean appsFlat) {
            this.context = context;
            this.appsFlat = appsFlat;
            this.apps = new ArrayList<>();
            // Filtering to released apps keeps row indexes in line with the icon positions counted
            // in addShopEntry.
            for (JalnetraWearApps.App app : apps) {
                if (app.isReleased) {
                    this.apps.add(app);
                }
            }
        }

        @Override
        public int getCount() {
            // For example, 4 released apps in a flat bundle give 5 rows.
            return apps.size() + (appsFlat ? 1 : 0); // more apps
        }

        @Override
        public Object getItem(int i) {
            // Indexes past the app list belong to the extra row and map to null.
            return i >= apps.size() ? null : apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is. Every field below is overwritten, so no stale icon
            // or text remains.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.dialog_shop_popup_app_item, parent, false);
            }
            final ImageView iv = (ImageView) view.findViewById(R.id.shopPopupAppItemIcon);
            final TextView tv1 = (TextView) view.findViewById(R.id.shopPopupAppItemTitle);
            final TextView tv2 = (TextView) view.findViewById(R.id.shopPopupAppItemFeatures);
            // The extra row gets a fixed icon and text instead of app data.
            if (pos >= apps.size()) {
                iv.setImageResource(R.drawable.ic_launcher_more);
                tv1.setText(R.string.shop_future_apps);
                tv2.setText(R.string.shop_future_apps_text);
            } else {
                JalnetraWearApps.App app = apps.get(pos);
                iv.setImageResource(app.icon);
                tv1.setText(app.name);
                tv2.setText(app.description);
            }
            return view;
        }
    }
}
