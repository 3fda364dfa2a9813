// Stand-in for Play Services' GoogleSignIn: no account can be signed in here, so a sign-in
// result is always a failure (cancelled when the activity returned no data).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int code = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED : GoogleSignInStatusCodes.SIGN_IN_FAILED;
        return new Task<>(null, new ApiException(new Status(code, "No Google sign-in service on this device")));
    }
}
