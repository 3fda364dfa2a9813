/*
 * Shows this app's icon, its version string and an upgrade button, in a card that update hides
 * once the bundle is owned. The button appears only without the full version and opens the shop
 * with the upgrade origin. The summary starts as the short full-version heading. The expand
 * control replaces it with a bold heading and the feature list, rendered as HTML.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.text.Html;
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

public class CompanionAppActivityVersionCard extends LinearLayout {
	private ViewGroup layout;

	public CompanionAppActivityVersionCard(Context context) {
		super(context);
		init();
	}

	private void init() {
		layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_version_card, null);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void update(final CompanionAppActivityBase activity) {
		boolean isFullVersion = LicenseState.isFullVersion(getContext());

		// The activity receives the visibility decision: the card is shown only while the bundle
		// is not owned. The views below are filled even when the card is hidden.
		activity.showCard(this, !LicenseState.isFlatBundle(getContext()));

		((ImageView) findViewById(R.id.appVersionCardIcon)).setImageResource(JalnetraWearApps.getAppIcon(getContext()));
		((TextView) findViewById(R.id.appVersionCardTitle)).setText(activity.getVersionString());

		View buttonView = findViewById(R.id.appVersionCardButton);
		buttonView.setVisibility(isFullVersion ? View.GONE : View.VISIBLE);
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.showShop("upgrade");
			}
		});

		final TextView summaryView = (TextView) findViewById(R.id.appVersionCardSummary);
		// The summary and the expand control are reset on every update, because an earlier expand
		// tap changed both.
		summaryView.setText(getResources().getString(R.string.full_version_includes));

		final View expandView = findViewById(R.id.appVersionCardExpand);
		expandView.setVisibility(View.VISIBLE);
		expandView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				expandView.setVisibility(View.GONE);
				// Newlines become <br/> because Html.fromHtml ignores plain line breaks. This puts
				// the bold heading and each feature on their own lines.
				String text = "<b>" + getResources().getString(R.string.full_version_includes) + "</b>\n" + JalnetraWearApps.getFeaturesText(getContext());
				summaryView.setText(Html.fromHtml(text.replace("\n", "<br/>")));
			}
		});
	}
}
