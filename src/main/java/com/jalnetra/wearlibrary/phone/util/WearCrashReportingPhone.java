/*
 * Hooks into the crash-report library so that each crash it delivers triggers the library's
 * reportToPlayStore for the application.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Application;

import fr.nicolaspomepuy.androidwearcrashreport.mobile.CrashInfo;
import fr.nicolaspomepuy.androidwearcrashreport.mobile.CrashReport;

public class WearCrashReportingPhone {
    public static void init(final Application app) {
        CrashReport.getInstance(app).setOnCrashListener(new CrashReport.IOnCrashListener() {
            @Override
            public void onCrashReceived(CrashInfo crashInfo) {
                CrashReport.getInstance(app).reportToPlayStore(app);
            }
        });

    }
}
