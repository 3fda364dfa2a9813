// Stand-in for the Wear support library's OAuthClient: sign-in on the phone; with no phone here each request fails.
package android.support.wearable.authentication;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class OAuthClient {
    private static final int ERROR_NO_PHONE = 1;

    public static OAuthClient create(Context context) {
        return new OAuthClient();
    }

    public void sendAuthorizationRequest(Uri requestUrl, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizationError(ERROR_NO_PHONE);
            }
        });
    }

    public abstract static class Callback {
        public abstract void onAuthorizationResponse(Uri requestUrl, Uri responseUrl);

        public abstract void onAuthorizationError(int errorCode);
    }
}
