/*
 * Starts the crash reporter library for the application; the private constructor keeps this helper
 * static-only.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Application;

import fr.nicolaspomepuy.androidwearcrashreport.wear.CrashReporter;

public class WearCrashReporting {

    private WearCrashReporting() {
        // Static helper, not instantiated
    }

    public static void init(Application application) {
        CrashReporter.getInstance(application).start();
    }

}
