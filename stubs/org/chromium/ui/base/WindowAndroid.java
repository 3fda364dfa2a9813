// Stand-in for Chromium's WindowAndroid: the window web contents show in, which receives the results
// of intents it started.
package org.chromium.ui.base;

import android.content.Context;
import android.content.Intent;

public class WindowAndroid {
    protected final Context mContext;

    public WindowAndroid(Context context) {
        mContext = context;
    }

    // Returns whether the result answered an intent this window started; none is started here.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
