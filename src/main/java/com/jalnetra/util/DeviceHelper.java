package com.jalnetra.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class DeviceHelper {

    // A watch declares FEATURE_WATCH; its configuration's UI mode type is the watch type.
    public static boolean isWatch(Context context) {
        // Either sign is enough: a watch UI mode counts even without the feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)
                || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_WATCH;
    }
}
