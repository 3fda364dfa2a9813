// Stand-in for the Wear support library's ProviderUpdateRequester: no watch face system here, so requests go nowhere.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;

public class ProviderUpdateRequester {
    public ProviderUpdateRequester(Context context, ComponentName providerComponent) {
    }

    /**
     * Does nothing here; the library asks the system to call the provider's onComplicationUpdate
     * for these ids.
     */
    public void requestUpdate(int... complicationIds) {
    }
}
