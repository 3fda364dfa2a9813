/*
 * Shows a watch confirmation that points the user to the phone, then sends a Google OAuth 2
 * authorization request through one shared OAuthClient. The scopes are joined into the URL. The
 * callback passes the returned authorization code and the redirect URL to the listener. On an
 * authorization error, the listener gets a null code.
 */
package com.jalnetra.googleapis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.authentication.OAuthClient;

import java.util.List;

public class WearOAuthHelper {

	/**
	 * Created from the context of the first startOAuth call and reused for every later request.
	 */
	private static OAuthClient client;

	public static void startOAuth(Context context, String clientId, List<String> scopes, OnSignInListener listener) {
		showOpenOnPhoneAnimation(context);

		if (client == null) client = OAuthClient.create(context);

		// Joins scopes with single spaces, so ["email","profile"] gives "email profile". An empty
		// list leaves the scope parameter empty.
		String scopeStr = "";
		for (String scope : scopes) {
			if (scopeStr.length() > 0)
				scopeStr += " ";
			scopeStr += scope;
		}

		// Handed back to the listener so that the later code-for-token exchange can send the same
		// redirect_uri, which OAuth 2 requires.
		final String callbackUrl = "https://www.android.com/wear/3p_auth/" + context.getPackageName();
		// access_type=offline together with prompt=consent asks Google to return a code that can
		// be exchanged for a refresh token.
		String url = "https://accounts.google.com/o/oauth2/v2/auth?response_type=code&client_id=" + clientId
				+ "&access_type=offline&prompt=consent&scope="
				+ scopeStr + "&redirect_uri=" + callbackUrl;
		client.sendAuthorizationRequest(Uri.parse(url), new OAuthClient.Callback() {
			@Override
			public void onAuthorizationResponse(Uri requestUrl, Uri responseUrl) {
				// getQueryParameter yields null when the response carries no code parameter.
				String authCode = responseUrl.getQueryParameter("code");

				listener.onSignIn(authCode, callbackUrl);
			}

			@Override
			public void onAuthorizationError(int errorCode) {
				// No code was returned; the listener receives null as for a response without one.
				listener.onSignIn(null, callbackUrl);
			}
		});
	}

	private static void showOpenOnPhoneAnimation(Context context) {
		Intent openOnPhoneIntent = new Intent(context, ConfirmationActivity.class);
		openOnPhoneIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
				ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
		openOnPhoneIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, context.
				getString(R.string.sign_in_on_phone_required));
		// FLAG_ACTIVITY_NEW_TASK lets the confirmation start from a context that is not an
		// Activity.
		openOnPhoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(openOnPhoneIntent);
	}

	public static interface OnSignInListener {
		void onSignIn(String authCode, String redirectUrl);
	}

}
