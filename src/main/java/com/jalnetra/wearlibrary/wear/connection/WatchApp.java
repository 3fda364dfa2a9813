/*
 * Decides whether the watch app runs on its own: only on Android Wear 2, and then only if no phone
 * has ever connected or the user chose standalone mode.
 */
package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class WatchApp {
    public static boolean runStandalone(Context context) {
        return VersionHelper.isAndroidWear2(context) &&
                (!CompanionApp.hasEverConnected(context) ||
                 CompanionApp.userChoiceStandalone(context));
    }
}
