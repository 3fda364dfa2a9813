// Stand-in for Wear's PlayStoreAvailability: Play Store on the phone (0 unknown, 1 yes, 2 no); no phone here: unknown.
package com.google.android.wearable.playstore;

import android.content.Context;

public class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return 0;
    }
}
