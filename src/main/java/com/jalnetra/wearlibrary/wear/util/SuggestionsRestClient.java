/*
 * Fetches autocomplete suggestions for a query from one of several public suggestion services,
 * chosen by the scope string, and parses the JSON reply into a list. Results are lowercased and
 * deduplicated, and entries that fail to parse are skipped. The query itself is added near the top
 * when the service did not return it. The request is a blocking HTTP GET on the caller's thread.
 */
package com.jalnetra.wearlibrary.wear.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

/*
        Returns a list of Strings to suggest
        based on the specified query text.
        */
public class SuggestionsRestClient {

    //Scope: google, youtube, bing, yahoo, bing_youtube
    public static String SCOPE_GOOGLE = "google";
    /**
     * Scope values accepted by call; any other value, including null, falls through to the Google
     * web scope.
     */
    public static String SCOPE_GOOGLE_YOUTUBE = "youtube";
    public static String SCOPE_YAHOO = "yahoo";
    public static String SCOPE_BING = "bing";
    public static String SCOPE_BING_YOUTUBE = "bing_youtube";

    public static ArrayList<String> call(String query, String lang, String scope) throws IOException {
        ArrayList<String> result = new ArrayList<>();

        // An empty or null query returns an empty list without any network request.
        if (query == null || query.length() == 0) {
            return result;
        }

        HttpClient httpclient = new DefaultHttpClient();
        String searchURL = "";
        if (SCOPE_YAHOO.equals(scope)) {
            // lang is only inserted into the Google URLs; the Yahoo and Bing requests ignore it.
            searchURL = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(query, "UTF-8");
        } else if (SCOPE_BING.equals(scope) || SCOPE_BING_YOUTUBE.equals(scope)) {
            searchURL = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(query, "UTF-8");
        } else if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
            searchURL = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + lang + "&q=" + URLEncoder.encode(query, "UTF-8");
        } else {
            // SCOPE_GOOGLE (default)
            searchURL = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + lang + "&q=" + URLEncoder.encode(query, "UTF-8");
        }

        HttpGet httpGet = new HttpGet(searchURL);
        httpGet.setHeader("charset", "utf-8");
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws HttpResponseException, an IOException, for a status of 300
        // or above.
        String response = httpclient.execute(httpGet, responseHandler);
        HashSet<String> suggs = new HashSet<>();
        try {
            if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
                JSONTokener ju = new JSONTokener(response);
                // The first value of the YouTube reply is read and discarded. The array after it
                // holds the suggestions at index 1, each as an array whose first element is the
                // text.
                ju.nextValue();
                JSONArray root1 = (JSONArray) ju.nextValue();
                JSONArray a2 = root1.getJSONArray(1);
                for (int i = 0; i < a2.length(); i++) {
                    // A malformed entry is skipped rather than failing the whole call.
                    try {
                        JSONArray entry = a2.getJSONArray(i);
                        String s = entry.getString(0).toLowerCase();
                        if (!suggs.contains(s)) {
                            suggs.add(s.toLowerCase());
                            result.add(s);
                        }
                    } catch (Throwable t) {
                    }
                }

            } else {
                // The other scopes reply with an array whose element at index 1 is a flat array of
                // suggestion strings.
                JSONArray root = new JSONArray(response);
                JSONArray a1 = root.getJSONArray(1);
                for (int i = 0; i < a1.length(); i++) {
                    try {
                        String s = a1.getString(i).toLowerCase();
                        // For bing_youtube, suggestions containing a dot are dropped.
                        if (!SCOPE_BING_YOUTUBE.equals(scope) || !s.contains(".")) { //filter out http..com
                            if (!suggs.contains(s)) {
                                suggs.add(s.toLowerCase());
                                result.add(s);
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
            // Errors in the overall reply structure surface as IOException, the same type as
            // network failures.
            throw new IOException(t);
        }
        // The query is compared as given with the lowercased suggestions. If it is missing, it is
        // inserted at index 1, or at 0 when the list is empty. For example, query "cat" with
        // suggestions "cats" and "catalog" gives "cats", "cat", "catalog".
        if (!suggs.contains(query)) {
            result.add(Math.min(1, result.size()), query);
        }
        return result;
    }
}
