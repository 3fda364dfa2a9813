/*
 * Shows a card that promotes a bundle of apps. The constructor inflates the card layout once, and
 * each call to update refills it from the license state and the bundle app list. Each released app
 * gets a small icon in the summary row and a full item in the details list, and tapping either
 * opens that app's store page. The expand control swaps the summary row for the details list, and
 * update never switches them back.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.LicenseState;

public class CompanionAppActivityAppsCard extends LinearLayout {
	private ViewGroup layout;

	public CompanionAppActivityAppsCard(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Inflating with a null parent drops the layout root's own layout parameters, so the
		// MATCH_PARENT and WRAP_CONTENT values given to addView apply instead.
		layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_apps_card, null);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Both containers are cleared before they are refilled, so calling this again replaces the
	 * entries instead of duplicating them.
	 */
	public void update(final CompanionAppActivityBase activity) {
		boolean isFlatBundle = LicenseState.isFlatBundle(getContext());
		boolean isFullVersion = LicenseState.isFullVersion(getContext());

		TextView textView = (TextView) findViewById(R.id.appAppsCardTitle);
		// Owners of the bundle see the owned banner, and the get-bundle button is hidden for them.
		if (isFlatBundle)
			textView.setText(R.string.banner_flat_bundle);
		else
			textView.setText(R.string.banner_get_bundle);

		View buttonView = findViewById(R.id.appAppsCardButton);
		buttonView.setVisibility(isFlatBundle ? View.GONE : View.VISIBLE);
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showShop("upgrade");
			}
		});

		LinearLayout iconList = (LinearLayout) findViewById(R.id.appAppsCardSummaryList);
		iconList.removeAllViews();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.appAppsCardDetails);
		linearLayout.removeAllViews();
		for (final JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(getContext())) {
			// This app itself is left out unless the bundle is owned, and unreleased apps are
			// always left out. For example, without the bundle, a list of three released apps that
			// includes this app yields two entries.
			if ((!app.packageName.equals(getContext().getPackageName()) || isFlatBundle) && app.isReleased) {
				ImageView imageView = new ImageView(getContext());
				imageView.setImageResource(app.icon);
				// Icons are 50 dp square with a 5 dp right margin, scaled by screen density and
				// truncated to pixels. At density 3.0 that gives 150 px icons with a 15 px margin.
				int size = (int) (50.0f * getResources().getDisplayMetrics().density);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
				layoutParams.rightMargin = (int) (5.0f * getResources().getDisplayMetrics().density);
				iconList.addView(imageView, layoutParams);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PlayStore.showApp(getContext(), app, "banner");
					}
				});

				View appListItemView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, null);
				linearLayout.addView(appListItemView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				((ImageView) appListItemView.findViewById(R.id.appItemIcon)).setImageResource(app.icon);
				((TextView) appListItemView.findViewById(R.id.appItemTitle)).setText(app.name);
				TextView textView1 = (TextView) appListItemView.findViewById(R.id.appItemSubTitle);
				// With the full version, the subtitle adds the included-features heading after the
				// description and the app's feature text on a new line.
				if (isFullVersion)
					textView1.setText(app.description + ". " + getResources().getString(R.string.full_version_includes) + "\n" + app.getFeaturesText(getContext()));
				else
					textView1.setText(app.description);
				appListItemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PlayStore.showApp(getContext(), app, "banner");
					}
				});
			}
		}

		// The listener is set again on every update. Once the card is tapped, the details stay
		// visible.
		findViewById(R.id.appAppsCardExpand).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.appAppsCardSummary).setVisibility(View.GONE);
				findViewById(R.id.appAppsCardDetails).setVisibility(View.VISIBLE);
			}
		});
	}
}
