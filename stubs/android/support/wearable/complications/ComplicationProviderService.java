// Stand-in for the Wear support library's ComplicationProviderService: the Service that supplies complication data.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null here, so nothing can bind; the library returns the binder the watch face system
        // calls.
        return null;
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);
}
