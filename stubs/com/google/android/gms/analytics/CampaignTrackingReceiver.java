// Stand-in for Play Services' analytics CampaignTrackingReceiver: takes the install referrer
// broadcast; with nothing sent anywhere, it has nothing to record.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
