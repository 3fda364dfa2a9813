/*
 * Tells whether the device runs API level 24 (Android N) or newer, from the build version alone.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

public class VersionHelper {

    public static boolean isAndroidWear2(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
