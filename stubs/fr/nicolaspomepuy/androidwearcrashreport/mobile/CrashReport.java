// Stand-in for the Android Wear crash report library's phone side: no crash is ever received from
// the watch or reported here, so the listener it is given is never called.
package fr.nicolaspomepuy.androidwearcrashreport.mobile;

import android.content.Context;

public class CrashReport {
    private static CrashReport instance;

    private CrashReport() {
    }

    public static synchronized CrashReport getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReport();
        }
        return instance;
    }

    public void setOnCrashListener(IOnCrashListener listener) {
    }

    public void reportToPlayStore(Context context) {
    }

    public interface IOnCrashListener {
        void onCrashReceived(CrashInfo crashInfo);
    }
}
