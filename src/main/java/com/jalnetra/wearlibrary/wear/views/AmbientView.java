/*
 * Callbacks for a view to follow the watch's ambient mode changes.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.os.Bundle;

public interface AmbientView {
    void onEnterAmbient(Bundle ambientDetails);

    void onExitAmbient();

    void onUpdateAmbient();
}
