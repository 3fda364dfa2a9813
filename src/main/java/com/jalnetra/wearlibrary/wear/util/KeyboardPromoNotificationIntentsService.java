package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;

import java.util.Random;

/**
 * Install keyboard for wear.
 */
public class KeyboardPromoNotificationIntentsService extends IntentService {

    /**
     * Creates the PendingIntent that starts this service.
     */
    public static PendingIntent getInstallKeyboardIntent(Context context) {
        // Create an Intent for this service
        Intent resultIntent = new Intent(context, KeyboardPromoNotificationIntentsService.class);
        // Create the PendingIntent
        return PendingIntent.getService(context, new Random().nextInt(), resultIntent, 0);
    }

    /**
     * Creates the service.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public KeyboardPromoNotificationIntentsService(String name) {
        super(name);
    }

    /**
     * Creates the service, named after this class.
     */
    public KeyboardPromoNotificationIntentsService() {
        super(KeyboardPromoNotificationIntentsService.class.getName());
    }

    /**
     * Opens the store page of the companion keyboard.
     *
     * @param intent Intent with the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The promo is removed first, so it is gone even if starting the store fails.
        KeyboardPromoNotification.removeKeyboardPromoNotification(this);

        Toast.makeText(this, R.string.install_keyboard, Toast.LENGTH_SHORT).show();
        // Start market by id for keyboard app
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        // The referrer is URL-encoded and carries this app's package name as the campaign value.
        storeIntent.setData(Uri.parse("market://details?id=com.jalnetra.wearkeyboard"
			        + "&referrer=utm_source%3Dmyapp%26utm_medium%3Dwatch20%26utm_campaign%3D"
			        + getPackageName()));
        // NEW_TASK is required when starting an activity from a service; NO_HISTORY keeps the
        // store page off the back stack.
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(storeIntent);
    }

}
