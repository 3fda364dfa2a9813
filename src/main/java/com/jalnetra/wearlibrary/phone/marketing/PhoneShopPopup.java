/*
 * Builds and shows a modal shop dialog that offers the full version and/or the flat bundle, with
 * prices from Play. show creates the dialog, and fillContent logs two analytics events and asks
 * InAppShop for SKU details. Entries are built into the dialog only when that callback runs; on
 * failure an error message is shown instead. Each entry comes from the addShopEntry pair: the
 * outer overload resolves the price and the buy action, and the inner one lays out text, sale
 * badge and icon strip. Tapping the strip or the down button expands the entry in place, into
 * either this app's feature text or a scrolling list of bundled apps.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.util.ModalDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Shows a Shop Popup, with sections being top-level shopping items
 *
 */
public class PhoneShopPopup {


    /**
     * source ends up in both analytics events and in the showGooglePlayShop call made from each
     * buy button.
     */
    public static void show(final Activity parent, final String source) {

        new ModalDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Inflated without a parent; the SKU callbacks capture this content view and may
                // fill it after the dialog is already showing.
                final View content = LayoutInflater.from(parent).inflate(R.layout.dialog_shop_popup, null);

                final AlertDialog dialog = new AlertDialog.Builder(parent).setView(content).create();

                fillContent(parent, dialog, content, source);

                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }

        }.show(parent);
    }


    private static void fillContent(final Activity parent, final AlertDialog dialog, final View content, final String source) {

        // Each entry looks up its price in the returned SKU map by these ids, so both are
        // requested in one query.
        final String fullVersionProductId = InAppShop.getInstance().getFullVersionProductId();
        final String flatBundleProductId = InAppShop.getInstance().getFlatBundleProductId();

        Analytics.logEvent(parent,
                "Conversion_ShowShopFrom",
                "ShowShopFrom: " + source);

        Analytics.logEvent(parent,
                "Conversion_ShowShopFor",
                "ShowShop: " + fullVersionProductId + " " + flatBundleProductId);

        InAppShop.getInstance().getSkuDetails(Arrays.asList(fullVersionProductId, flatBundleProductId), new GooglePlayInAppBillingService.GetSkuDetailsCallback() {

            @Override
            public void onSuccess(Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetailsList) {

                ScrollView scrollView = (ScrollView) content.findViewById(R.id.shopPopupScrollView);
                ViewGroup list = (ViewGroup) content.findViewById(R.id.shopPopupEntries);

                // Clears the container first so a repeated callback does not stack a second set of
                // entries.
                list.removeAllViews();

                // Two layouts. When isSingleFullVersion is false, the full version entry comes
                // first (badge 50 on sale, else none), followed by the flat bundle. When it is
                // true, only the flat bundle is offered, with the upgrade description.
                if (!InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, dialog, scrollView, list, skuDetailsList, fullVersionProductId, R.string.shop_full_version, InAppShop.getInstance().isFullVersionSale() ? R.string.shop_full_version_description_50 : R.string.shop_full_version_description, InAppShop.getInstance().isFullVersionSale() ? 50 : 0,
                            null, false, null, source);
                }

                if (InAppShop.getInstance().isSingleFullVersion()) {
                    addShopEntry(parent, dialog, scrollView, list, skuDetailsList, flatBundleProductId, R.string.shop_flat, R.string.shop_app_upgrade_to_flat_description, InAppShop.getInstance().isFlatBundleSale() ? 33 : 0,
                            InAppShop.getInstance().getFlatBundleApps(parent), true, InAppShop.getInstance().getFlatBundleCollection(parent), source);
                } else {
                    // Description precedence: Christmas sale text, then sale text, then default.
                    // The badge depends only on isFlatBundleSale, so xmas true with sale false
                    // gives the xmas text and no badge.
                    int description = R.string.shop_app_flat_description;
                    if (InAppShop.getInstance().isFlatBundleXmasSale()) {
                        description = R.string.shop_app_flat_description_33_xmas;
                    } else if (InAppShop.getInstance().isFlatBundleSale()) {
                        description = R.string.shop_app_flat_description_33;
                    }

                    // isBottom is true for the bundle entry, which makes its expanded list taller
                    // and adds the trailing future-apps row.
                    addShopEntry(parent, dialog, scrollView, list, skuDetailsList, flatBundleProductId, R.string.shop_flat, description, InAppShop.getInstance().isFlatBundleSale() ? 33 : 0,
                            InAppShop.getInstance().getFlatBundleApps(parent), true, InAppShop.getInstance().getFlatBundleCollection(parent), source);
                }
            }


            @Override
            public void onError(String message) {
                // On failure, any entries are removed and the message goes into the error view,
                // which is made visible.
                ViewGroup list = (ViewGroup) content.findViewById(R.id.shopPopupEntries);

                list.removeAllViews();

                TextView error = (TextView) content.findViewById(R.id.shopPopupErrorMessage);

                error.setText(message);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the price for productId in the SKU map, so the map must hold that id, and wraps the
     * purchase in the buy button's listener.
     */
    private static void addShopEntry(final Activity parent, final AlertDialog dialog, final ScrollView scrollView, final ViewGroup list, Map<String, GooglePlayInAppBillingService.SkuDetails> skuDetailsList, final String productId,
                                     int section, int description, int specialImage, List<JalnetraWearApps.App> bundleApps, boolean isBottom, String collection, final String source) {
        final String price = skuDetailsList.get(productId).price;

        addShopEntry(parent, scrollView, list, section, description, price, specialImage, bundleApps, isBottom, collection, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses the popup first, then opens the purchase flow for this product with
                // the original source.
                dialog.dismiss();

                InAppShop.getInstance().showGooglePlayShop(parent, source, productId);
            }
        });
    }

    private static void addShopEntry(final Activity parent, final ScrollView scrollView, final ViewGroup list, int section, int description, final String price, int specialImage,
                                     final List<JalnetraWearApps.App> bundleApps, final boolean isBottom, final String collection, final View.OnClickListener buyClickListener) {
        // Appended to the list, so entries appear in call order.
        View item = LayoutInflater.from(list.getContext()).inflate(R.layout.dialog_shop_popup_entry, null);

        list.addView(item);

        // A null bundleApps marks a single-app entry. It gets this app's icon, and its down button
        // later expands feature text instead of an app list.
        if (bundleApps == null) {
            ImageView image = (ImageView) item.findViewById(R.id.shopPopupEntryIcon);
            image.setImageResource(JalnetraWearApps.getThisApp(parent).icon);
            image.setVisibility(View.VISIBLE);
        }

        ((TextView) item.findViewById(R.id.shopPopupEntryText)).setText(section);
        ((TextView) item.findViewById(R.id.shopPopupEntryPrice)).setText(price);

        // specialImage is a sale percentage used as a badge code: 0 hides the badge, and 33 and 50
        // pick their matching drawable. Any other nonzero value shows the badge view with no image
        // set here.
        if (specialImage != 0) {
            ImageView specialImageView = (ImageView) item.findViewById(R.id.shopPopupEntrySpecialImage);
            specialImageView.setVisibility(View.VISIBLE);
            if (specialImage == 33) {
                specialImageView.setImageResource(R.drawable.shop_badge_sale_33);
            }

            if (specialImage == 50) {
                specialImageView.setImageResource(R.drawable.shop_badge_sale_50);
            }
        }

        ((TextView) item.findViewById(R.id.shopPopupEntryDescription)).setText(list.getResources().getText(description));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1f;

        item.findViewById(R.id.shopPopupEntryButton).setOnClickListener(buyClickListener);

        // Icon edge of 40 dp in pixels; at density 2.0 that is 80 px per side.
        int size = (int) (40 * item.getResources().getDisplayMetrics().density);

        final ImageView expandButton = (ImageView) item.findViewById(R.id.shopPopupEntryDownButton);
        final LinearLayout layout = (LinearLayout) item.findViewById(R.id.shopPopupEntryExpandLayout);
        final LinearLayout horizontalAppsStripe = (LinearLayout) item.findViewById(R.id.shopPopupEntryImages);

        // Always made visible; single-app entries add nothing to it, so it stays empty.
        horizontalAppsStripe.setVisibility(View.VISIBLE);

        if (bundleApps != null) {
            // pos counts only released apps, matching each app's index in BundledAppListAdapter,
            // which applies the same isReleased filter. E.g. with [A released, B unreleased, C
            // released], C's icon gets pos 1.
            int pos = 0;
            for (final JalnetraWearApps.App app : bundleApps) {
                if (!app.isReleased) {
                    continue;
                }

                ImageView icon = new ImageView(item.getContext());
                icon.setImageResource(app.icon);

                horizontalAppsStripe.addView(icon, size, size);

                final int finalPos = pos;
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the collapsed controls before expanding; nothing restores them, so
                        // an entry expands once.
                        expandButton.setVisibility(View.GONE);
                        horizontalAppsStripe.setVisibility(View.GONE);
                        expandAppBundle(parent, scrollView, layout, bundleApps, isBottom, collection, finalPos);
                    }
                });

                pos++;
            }
        }

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundles expand to the app list at the first app; the single-app entry expands to
                // its feature text.
                if (bundleApps != null) {
                    expandButton.setVisibility(View.GONE);
                    horizontalAppsStripe.setVisibility(View.GONE);
                    expandAppBundle(parent, scrollView, layout, bundleApps, isBottom, collection, 0);
                } else {
                    expandButton.setVisibility(View.GONE);
                    expandDetails(parent, layout);
                }
            }
        });
    }

    /**
     * Fills the expand area with HTML: a header naming this app, then one line per feature, bolded
     * up to and including its first colon. E.g. "Sync: hourly" becomes <b>Sync:</b> hourly; a line
     * with no colon, or one at index 0, stays plain.
     */
    private static void expandDetails(Activity activity, LinearLayout layout) {
        TextView description = (TextView) layout.findViewById(R.id.shopPopupEntryExpandText);
        description.setVisibility(View.VISIBLE);

        JalnetraWearApps.App app = JalnetraWearApps.getThisApp(activity);

        List<String> features = app.getFeaturesLines(activity);

        String a = activity.getString(R.string.shop_full_version_appname_includes, app.name) + "<br/>";
        for (int i = 0; i < features.size(); i++) {

            String line = features.get(i);
            int idx = line.indexOf(':');

            if (idx > 0) {
                line = "<b>" + line.substring(0, idx+1) + "</b>" + line.substring(idx+1, line.length());
            }

            a += line;
            // Breaks go only between lines, so there is no trailing break; an empty feature list
            // leaves just the header line.
            if (i < features.size() - 1) {
                a += "<br/>";
            }
        }

        description.setText(Html.fromHtml(a));
    }

    /**
     * Replaces the expand area's children with a ListView of the bundle apps. It fixes the area's
     * height so the list scrolls inside it, then scrolls the outer ScrollView to bring it into
     * view.
     */
    private static void expandAppBundle(final Activity parent, final ScrollView scrollView, LinearLayout layout, final List<JalnetraWearApps.App> bundleApps, boolean isBottom, final String collection, final int pos) {
        layout.removeAllViews();

        // Height in dp: 280 for the bundle entry, else 200; e.g. 200 dp at density 1.5 is 300 px.
        int h = isBottom ? 280 : 200;

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = (int) (h * parent.getResources().getDisplayMetrics().density);
        layout.setLayoutParams(params);

        final ListView lv = new ListView(layout.getContext());

        final int listHeight = h;

        final BundledAppListAdapter adapter = new BundledAppListAdapter(layout.getContext(), bundleApps, isBottom, collection);

        lv.setAdapter(adapter);

        // Touch handling, initial scroll and item clicks are wired only for more than one app;
        // with one or none, the rows show but do nothing on tap.
        if (bundleApps.size() > 1) {
            lv.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the ancestors, including the outer ScrollView, not to intercept this
                    // gesture, so the nested list scrolls. Returning false keeps normal list
                    // handling.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // smooth scroll to specific pos
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Runs 200 ms later, after the list has been added. pos comes from the tapped
                    // icon, or is 0 from the down button.
                    lv.smoothScrollToPosition(pos);
                }
            }, 200);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    JalnetraWearApps.App app = (JalnetraWearApps.App) adapter.getItem(position);

                    // getItem gives null for the trailing future-apps row, so tapping it opens
                    // nothing.
                    if (app != null) {
                        PlayStore.showApp(parent, app, "shopbundle");
                    }
                }
            });
        }

        layout.addView(lv);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Scrolls the outer view down by the expanded area's height, converting the dp
                // value held in listHeight.
                scrollView.smoothScrollBy(0, (int) (listHeight * parent.getResources().getDisplayMetrics().density));
            }
        }, 200);
    }

    /**
     * Lists released bundle apps, plus one trailing future-apps row when appsFlat is set.
     */
    private static class BundledAppListAdapter extends BaseAdapter {

        private Context context;
        private List<JalnetraWearApps.App> apps = new ArrayList<JalnetraWearApps.App>();
        private boolean appsFlat;
        private final String collection;

        public BundledAppListAdapter(Context context, List<JalnetraWearApps.App> bundledApps, boolean appsFlat, String collection) {
            this.context = context;
            this.appsFlat = appsFlat;
            this.collection = collection;

            apps = new ArrayList<JalnetraWearApps.App>();
            for (JalnetraWearApps.App app : bundledApps) {
                if (app.isReleased) {
                    apps.add(app);
                }
            }
        }

        @Override
        public int getCount() {
            // E.g. 3 released apps with appsFlat true gives 4 rows, position 3 being the
            // future-apps row.
            return apps.size() + (appsFlat ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position >= apps.size() ? null : apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; both branches set icon, title and description, so a reused row
            // keeps nothing stale.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_shop_popup_app_item, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.shopPopupAppItemIcon);
            TextView title = (TextView) convertView.findViewById(R.id.shopPopupAppItemTitle);
            TextView description = (TextView) convertView.findViewById(R.id.shopPopupAppItemFeatures);

            if (position >= apps.size()) {
                // Future-apps row: no icon, and the collection name fills the placeholder in its
                // text.
                icon.setImageDrawable(null);
                title.setText(R.string.shop_future_apps);
                description.setText(context.getResources().getString(R.string.shop_future_apps_text, collection));
            } else {
                JalnetraWearApps.App app = apps.get(position);
                icon.setImageResource(app.icon);
                title.setText(app.name);
                description.setText(app.description);
            }

            return convertView;
        }
    }
}
