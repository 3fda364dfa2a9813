/*
 * Forwards every connectivity-change broadcast to the ConnectivityStatus feature of the phone
 * Connection. init registers a new receiver for CONNECTIVITY_ACTION on the given context, so each
 * extra call adds another receiver.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ConnectivityStatus;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Connection.get(context, ConnectivityStatus.class).onConnectivityChange();
    }
    
    public static void init(final Context context) {
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
