// Stand-in for Wear's RemoteIntent: starts an activity on the phone; with no phone here it reports failure.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

public class RemoteIntent {
    public static final int RESULT_FAILED = 1;

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        if (resultReceiver != null) resultReceiver.send(RESULT_FAILED, null);
    }
}
