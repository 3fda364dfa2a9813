/*
 * Lets a wearable IntentService run an action on the phone while toasts keep the user informed.
 * execute posts to the main thread, shows a long "processing" toast, and hands the listener a
 * callback. On success that callback cancels the toast, on timeout or failure it also shows a
 * short error toast, and in every case it passes the outcome on to the listener.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;

/**
 * Wrapper for a phone action from Wearable Intent Services.
 */
public class IntentServicePhoneAction {

    /**
     * One object both starts the action, in onExecute, and receives its outcome through the
     * inherited success, timeout and fail methods.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback callback);
    }

    public static void execute(IntentService intentService, final int stringResource,
                               final int processingStringResource, final OnPhoneActionListener listener) {
        final Context context = intentService.getApplicationContext();
        // Toasts and the action are posted to the main looper, so execute can be called from the
        // service's worker thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, processingStringResource, Toast.LENGTH_LONG);
                toast.show();

                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        toast.cancel();
                        listener.onSuccess();
                    }

                    @Override
                    public void onTimeout() {
                        toast.cancel();
                        Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
                        listener.onTimeout();
                    }

                    @Override
                    public void onFail(String message) {
                        toast.cancel();
                        // A null message is replaced for the toast by the "failed" string
                        // formatted with the action's own name, but the listener still receives
                        // the original, possibly null, message.
                        String error = message != null ? message : context.getResources().getString(
                                R.string.failed,
                                context.getResources().getString(stringResource));
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        listener.onFail(message);
                    }
                });
            }
        });
    }

}
