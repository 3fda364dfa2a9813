// Stand-in for the Wear support library's WearableActivityDelegate: ambient mode, entered here when the screen goes off.
package android.support.wearable.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class WearableActivityDelegate {
    private final AmbientCallback callback;
    private Activity activity;
    private boolean ambientEnabled, ambient, listening;

    // Screen off enters ambient mode, screen on leaves it, the minute tick updates it.
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) && !ambient) {
                ambient = true;
                // The ambient details here are always an empty Bundle; the library fills them with
                // display flags such as burn-in protection and low-bit ambient.
                callback.onEnterAmbient(new Bundle());
            } else if (Intent.ACTION_SCREEN_ON.equals(action) && ambient) {
                ambient = false;
                callback.onExitAmbient();
            } else if (Intent.ACTION_TIME_TICK.equals(action) && ambient) {
                callback.onUpdateAmbient();
            }
        }
    };

    public WearableActivityDelegate(AmbientCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onResume() {
        if (!ambientEnabled || listening) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_TIME_TICK);
        activity.registerReceiver(screenReceiver, filter);
        listening = true;
    }

    public void onPause() {
        if (!listening) return;
        activity.unregisterReceiver(screenReceiver);
        listening = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public interface AmbientCallback {
        void onEnterAmbient(Bundle ambientDetails);

        void onExitAmbient();

        void onUpdateAmbient();
    }
}
