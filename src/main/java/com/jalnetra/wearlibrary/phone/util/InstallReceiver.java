/*
 * Handles the install referrer broadcast. It first passes the broadcast to Google Analytics'
 * campaign tracking receiver, then logs the referrer as an "InstallReferrer" analytics event.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any Throwable from the campaign receiver is swallowed, so the event below is still
        // logged.
        try{
            new CampaignTrackingReceiver().onReceive(context, intent);
        } catch (Throwable e){
            // nothing to do here
        }

        // Used when extras are absent or the referrer is null or empty.
        String referrer = "not set";
        if (intent.getExtras() != null
                && intent.getExtras().getString("referrer") != null
                && !intent.getExtras().getString("referrer").isEmpty()) {
            referrer = intent.getExtras().getString("referrer");
        }

        Analytics.logEvent(context, "InstallReferrer", referrer);

    }
}
