// Stand-in for the Wear support library's ComplicationManager: keeps the data a provider sends, readable by id.
package android.support.wearable.complications;

import android.util.SparseArray;

public class ComplicationManager {
    private final SparseArray<ComplicationData> sent = new SparseArray<>();

    public ComplicationManager() {
    }

    public void updateComplicationData(int complicationId, ComplicationData data) {
        sent.put(complicationId, data);
    }

    public ComplicationData getComplicationData(int complicationId) {
        return sent.get(complicationId);
    }
}
