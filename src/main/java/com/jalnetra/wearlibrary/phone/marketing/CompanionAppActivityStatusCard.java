/*
 * Shows one line of install status text whose links can be tapped. update asks the InstallStatus
 * protocol obtained from Connection to check the given app and watch-face install version codes.
 * The title of each status reported back is written into the text view, and the message part is
 * not shown.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;

public class CompanionAppActivityStatusCard extends LinearLayout {
	private TextView statusTextView;

	public CompanionAppActivityStatusCard(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The inflated root is the TextView itself, so it is cast and added directly.
		statusTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.activity_app_status_card, null);
		// LinkMovementMethod makes links in the status text respond to taps.
		statusTextView.setMovementMethod(LinkMovementMethod.getInstance());
		addView(statusTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void update(final CompanionAppActivityBase activity, int appInstallVersionCode, int watchFaceInstallVersionCode) {
		getInstallStatus().checkInstallStatus(appInstallVersionCode, watchFaceInstallVersionCode, new InstallStatus.Callback() {
			@Override
			public void onStatusChanged(int status, String title, String message) {
				// Each callback overwrites the text with the title it carries.
				statusTextView.setText(title);
			}
		});
	}

	/**
	 * Looked up through Connection.get on every call instead of being kept in a field.
	 */
	private InstallStatus getInstallStatus() { return Connection.get(getContext(), InstallStatus.class); }
}
