// Stand-in for the Wear support library's WearableActivity: an Activity with ambient mode (see WearableActivityDelegate).
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    private final WearableActivityDelegate delegate = new WearableActivityDelegate(new WearableActivityDelegate.AmbientCallback() {
        @Override
        public void onEnterAmbient(Bundle ambientDetails) {
            WearableActivity.this.onEnterAmbient(ambientDetails);
        }

        @Override
        public void onExitAmbient() {
            WearableActivity.this.onExitAmbient();
        }

        @Override
        public void onUpdateAmbient() {
            WearableActivity.this.onUpdateAmbient();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    /**
     * The delegate hears no onStop or onDestroy in this stub; the Wear library passes both on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    public void setAmbientEnabled() {
        delegate.setAmbientEnabled();
    }

    public boolean isAmbient() {
        return delegate.isAmbient();
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }
}
