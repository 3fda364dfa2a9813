/*
 * Exchanges an OAuth 2.0 authorization code or a refresh token for tokens by sending a
 * form-encoded POST to Google's token endpoint and parsing the JSON reply. Any failure, including
 * a reply without access_token, token_type or expires_in, reaches the caller as an IOException
 * that wraps the cause.
 */
package com.jalnetra.googleapis;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpOAuthHelper {

    private static final String TOKENS_URL = "https://accounts.google.com/o/oauth2/token";

    /**
     * Returns the refresh token as the first value and the access token as the second. A reply
     * without a refresh token gives "" as the first value rather than null.
     */
    public static Pair<String, String> getTokens(String clientId, String clientSecret, String authCode, String redirectUri) throws IOException {
        try {
            HttpPost fetchTokensPost = new HttpPost(TOKENS_URL);
            fetchTokensPost.setHeader("content-type", "application/x-www-form-urlencoded");

            List<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("code", authCode));
            nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
            // The secret is left out when it is null.
            if (clientSecret != null)
                nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));

            nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
            nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));

            fetchTokensPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(fetchTokensPost);

            // The reply is parsed whatever its HTTP status, so an error reply fails at the
            // getString calls below and is wrapped in the catch.
            InputStream content = response.getEntity().getContent();
            JSONObject json = convertStreamToJsonObject(content);

            String accessToken = json.getString("access_token");
            String tokenType = json.getString("token_type");
            int expiresInSeconds = json.getInt("expires_in");

            // An empty string rather than null, so a stored result still counts as a web sign-in
            // in GoogleApiProviderBase.
            String refreshToken = "";
                if (json.has("refresh_token"))
                    refreshToken = json.getString("refresh_token");

            return new Pair<>(refreshToken, accessToken);
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Uses the refresh grant and returns only the new access token. The refresh token itself is
     * not sent back.
     */
    public static String getNewAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
        try {
            HttpPost fetchTokensPost = new HttpPost(TOKENS_URL);
            fetchTokensPost.setHeader("content-type", "application/x-www-form-urlencoded");

            List<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
            nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
            if (clientSecret != null)
                nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));

            nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));

            fetchTokensPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(fetchTokensPost);

            InputStream content = response.getEntity().getContent();
            JSONObject json = convertStreamToJsonObject(content);
            String accessToken = json.getString("access_token");
            String tokenType = json.getString("token_type");
            int expiresInSeconds = json.getInt("expires_in");

            return accessToken;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static JSONObject convertStreamToJsonObject(InputStream is) throws JSONException{
        // A null stream or a read failure gives an empty object, so the caller's getString then
        // throws and the error turns into an IOException. Malformed JSON throws JSONException,
        // which the callers also wrap.
        if (is != null) {
            try {
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    // Decodes the body as UTF-8 and copies it in 1024-character chunks into a
                    // string.
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"), 1024);
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } catch (UnsupportedEncodingException e){

                } finally {
                    // Closed in finally, so the stream is released even when reading fails.
                    is.close();
                }
                return new JSONObject(writer.toString());
            } catch (IOException e) {
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

}
