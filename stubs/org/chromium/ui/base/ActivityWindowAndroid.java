// Stand-in for Chromium's ActivityWindowAndroid: a WindowAndroid belonging to an Activity.
package org.chromium.ui.base;

import android.app.Activity;

public class ActivityWindowAndroid extends WindowAndroid {
    public ActivityWindowAndroid(Activity activity) {
        super(activity);
    }
}
