/*
 * Shows a card that promotes the app collection named by appId. update sets the title from that id
 * and fills an icon row and a details list from the bundle apps returned for it. Unlike the bundle
 * card, it ignores license state, includes every released app, and shows only each app's plain
 * description. Tapping an icon or an item opens that app's store page, and the expand control
 * replaces the summary row with the details list.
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

public class CompanionAppActivityAppsPromoCard extends LinearLayout {
	private ViewGroup layout;

	public CompanionAppActivityAppsPromoCard(Context context) {
		super(context);
		init();
	}

	private void init() {
		layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_apps_promo_card, null);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Both containers are cleared first, so calling this again with another appId replaces the
	 * previous list.
	 */
	public void update(final CompanionAppActivityBase activity, String appId) {
		TextView textView = (TextView) findViewById(R.id.appAppsPromoCardTitle);
		// appId fills the placeholder in the apps_collection string.
		textView.setText(getResources().getString(R.string.apps_collection, appId));

		LinearLayout iconList = (LinearLayout) findViewById(R.id.appAppsPromoCardSummaryList);
		iconList.removeAllViews();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.appAppsPromoCardDetails);
		linearLayout.removeAllViews();
		for (final JalnetraWearApps.App app : JalnetraWearApps.getFlatBundleApps(getContext(), appId)) {
			if (app.isReleased) {
				ImageView imageView = new ImageView(getContext());
				imageView.setImageResource(app.icon);
				// Icons are 50 dp square with a 5 dp gap, scaled by density. At density 2.0 that
				// gives 100 px icons and a 10 px margin.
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
				textView1.setText(app.description);
				appListItemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PlayStore.showApp(getContext(), app, "banner");
					}
				});
			}
		}

		// Nothing resets the visibility, so after one tap the details stay shown.
		findViewById(R.id.appAppsPromoCardExpand).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.appAppsPromoCardSummary).setVisibility(View.GONE);
				findViewById(R.id.appAppsPromoCardDetails).setVisibility(View.VISIBLE);
			}
		});
	}
}
