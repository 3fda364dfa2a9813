/*
 * Lets several installed apps tell each other that purchases changed. sendBroadcast tags the
 * intent with the sending package. onReceive ignores its own broadcasts and has InAppShop recheck
 * purchases.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.marketing.InAppShop;

public class InAppPurchasesChangedReceiver extends BroadcastReceiver {

    public static void sendBroadcast(Context context) {
        Intent intent = new Intent("com.jalnetra.wear.IN_APP_PURCHASES_CHANGED");
        intent.putExtra("Sender", context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This needs InAppShop.init to have run in this process, because getInstance returns null
        // until then.
        if (!context.getPackageName().equals(intent.getStringExtra("Sender"))) {
            InAppShop.getInstance().inappPurchasesChangedInOtherApp();
        }
    }
}
