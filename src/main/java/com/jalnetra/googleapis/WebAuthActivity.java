/*
 * Shows Google's OAuth consent page in a WebView and returns the authorization code through the
 * activity result. getIntent builds the authorization URL and passes it in an extra. When the page
 * redirects to the callback, the activity finishes with RESULT_CANCELED if access was denied.
 * Otherwise it finishes with RESULT_OK and the code under EXTRA_AUTH_CODE.
 */
package com.jalnetra.googleapis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class WebAuthActivity extends Activity {

    private static final String EXTRA_AUTH_URL = "EXTRA_AUTH_URL";
    public static final String EXTRA_AUTH_CODE = "EXTRA_AUTH_CODE";
    private static final String AUTH_CODE_PARAM = "?code=";
    private static final String CALLBACK_URL = "http://localhost";


    /**
     * Joins the scopes with single spaces, so ["a", "b"] gives "a b". The URL asks for offline
     * access so the token reply can include a refresh token, and it always shows the account
     * chooser.
     */
    public static Intent getIntent(Activity activity, String clientId, List<String> scopes) {
        String scope = "";

        for (String n : scopes) {
            if (scope.length() > 0)
                scope += " ";
            scope += n;
        }

        String authUrl =   "https://accounts.google.com/o/oauth2/auth?" +
                "client_id="+ clientId + "&" +
                "redirect_uri="+ CALLBACK_URL + "&" +
                "scope="+ scope + "&" +
                "prompt=select_account&" +
                "response_type=code&" +
                "access_type=offline";

        Intent intent = new Intent(activity, WebAuthActivity.class);
        intent.putExtra(EXTRA_AUTH_URL, authUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_AUTH_URL);

        WebView webView = new WebView(this);
        setContentView(webView);

        // The client is set before loading, so the redirect to the callback is caught.
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }

    private void onAuthorized(String authCode) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_AUTH_CODE, authCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onRefused() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that starts with the callback prefix counts as the redirect. The WebView is
            // hidden so the local page never shows.
            if (url.startsWith(CALLBACK_URL)) {
                view.setVisibility(View.GONE);

                String params = extractParameters(url);

                if (params.contains("access_denied")) {
                    onRefused();
                }
                else {
                    String authCode = extractAuthCode(params);
                    onAuthorized(authCode);
                }
            }
            // Returns false in every case, so the WebView still loads the URL while the activity
            // finishes.
            return false;
        }

        private String extractParameters(String url) {
            return url.replace(CALLBACK_URL, "");
        }

        /**
         * Skips one leading character plus "?code=". For example, "/?code=abc" gives "abc", so the
         * parameters must start with "/?code=" and the code runs to the next '&' or the end of the
         * string.
         */
        private String extractAuthCode(String params) {
            String code = params.substring(1 + AUTH_CODE_PARAM.length());
            int end = code.indexOf('&');
            return end < 0 ? code : code.substring(0, end);
        }
    }
}
