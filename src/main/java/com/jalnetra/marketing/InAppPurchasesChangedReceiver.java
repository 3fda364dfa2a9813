/*
 * Lets apps that share this broadcast action tell each other that in-app purchases changed. The
 * sender tags the intent with its own package name, and the receiver drops copies it sent itself.
 * Other copies make the current shop recheck its purchases.
 */
package com.jalnetra.marketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InAppPurchasesChangedReceiver extends BroadcastReceiver {

    private static final String EXTRA_SENDER = "Sender";

    public static void sendBroadcast(Context context) {
        Intent intent = new Intent("com.jalnetra.wear.IN_APP_PURCHASES_CHANGED");
        intent.putExtra(EXTRA_SENDER, context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getPackageName().equals(intent.getStringExtra(EXTRA_SENDER))) {
            // Triggered from this app
            return;
        }
        // No shop exists until a subclass of InAppShop has been constructed in this process, so
        // the broadcast is ignored until then.
        if (InAppShop.getInstance() != null) {
            InAppShop.getInstance().inAppPurchasesChangedInOtherApp();
        }
    }
}
