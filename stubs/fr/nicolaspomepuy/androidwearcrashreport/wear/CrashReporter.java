// Stand-in for the Android Wear crash report library's watch side: start() would forward the
// watch's crashes to the phone; here crash reports are sent nowhere, so it does nothing.
package fr.nicolaspomepuy.androidwearcrashreport.wear;

import android.content.Context;

public class CrashReporter {
    private static CrashReporter instance;

    private CrashReporter() {
    }

    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void start() {
    }
}
