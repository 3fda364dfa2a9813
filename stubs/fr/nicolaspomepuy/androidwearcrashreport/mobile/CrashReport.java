// Stand-in for the Android Wear crash report library's phone side: holds the listener for crashes
// received from the watch. No crash is ever received or reported here.
package fr.nicolaspomepuy.androidwearcrashreport.mobile;

import android.content.Context;

public class CrashReport {
    private static CrashReport instance;
    private IOnCrashListener listener;

    private CrashReport() {
    }

    public static synchronized CrashReport getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReport();
        }
        return instance;
    }

    public void setOnCrashListener(IOnCrashListener listener) {
        this.listener = listener;
    }

    public void reportToPlayStore(Context context) {
    }

    public interface IOnCrashListener {
        void onCrashReceived(CrashInfo crashInfo);
    }
}
