/*
 * Routes two broadcasts to the DeviceState feature fetched through Connection.get: a user
 * unlocking the device (ACTION_USER_PRESENT) and the library's own device-state alarm action. Any
 * other action is ignored.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.DeviceState;

public class DeviceStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            // Connection.get can return null here, in which case the broadcast is dropped.
            if (deviceState != null){
                deviceState.onUserPresent();
            }
        } else if (intent.getAction().equals("com.jalnetra.wearlibrary.DEVICE_STATE_ALARM")){
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if (deviceState != null){
                deviceState.onAlaram();
            }
        }
    }
}
