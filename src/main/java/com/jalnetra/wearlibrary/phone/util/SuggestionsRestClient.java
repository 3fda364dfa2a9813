/*
 * Fetches search suggestions for a query from one of several remote endpoints and returns them as
 * a lowercased list with duplicates removed. call picks the URL from the scope, fetches the body
 * with a blocking request and parses it as JSON. Finally it makes sure the query itself appears
 * near the top of the list.
 */
package com.jalnetra.wearlibrary.phone.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

public class SuggestionsRestClient {
  static public String SCOPE_GOOGLE = "google";
  static public String SCOPE_GOOGLE_YOUTUBE = "youtube";
  static public String SCOPE_YAHOO = "yahoo";
  static public String SCOPE_BING = "bing";
  static public String SCOPE_BING_YOUTUBE = "bing_youtube";

  static public ArrayList<String> call(String query, String lang, String scope) throws IOException {
    ArrayList<String> strings = new ArrayList<String>();
    // A null or empty query returns an empty list without making any request.
    if (query == null || query.length() == 0) return strings;
    HttpClient client = new DefaultHttpClient();
    String url = "";
    if (SCOPE_YAHOO.equals(scope)) {
      url = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(query, "UTF-8");
    } else if (SCOPE_BING.equals(scope) || SCOPE_BING_YOUTUBE.equals(scope)) {
      url = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(query, "UTF-8");
    } else {
      if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
        url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + lang + "&q=" +
          URLEncoder.encode(query, "UTF-8");
      } else {
        url = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + lang + "&q=" +
          URLEncoder.encode(query, "UTF-8");
      }
    }
    HttpGet get = new HttpGet(url);
    get.setHeader("charset", "utf-8");
    String result = client.execute(get, new BasicResponseHandler());

    HashSet<String> group = new HashSet<String>();
    try {
      if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
        // The YouTube response is wrapped, so skip the leading token before the array
        JSONTokener parser = new JSONTokener(result);
        parser.nextValue();
        // The second element of this array holds entries that are arrays themselves, each with the
        // suggestion text first.
        JSONArray tokens = (JSONArray) parser.nextValue();
        JSONArray lst = tokens.getJSONArray(1);
        for (int n = 0; n < lst.length(); n++) {
          // Each entry is parsed inside its own try, so a malformed entry is skipped instead of
          // failing the whole call.
          try {
            String s = lst.getJSONArray(n).getString(0).toLowerCase();
            if (!group.contains(s)) {
              group.add(s.toLowerCase());
              strings.add(s);
            }
          } catch (Throwable e) {
          }
        }
      } else {
        JSONArray arr = new JSONArray(result);
        JSONArray lst = arr.getJSONArray(1);
        for (int n = 0; n < lst.length(); n++) {
          try {
            String s = lst.getString(n).toLowerCase();
            if (SCOPE_BING_YOUTUBE.equals(scope) && s.contains(".")) continue;
            if (!group.contains(s)) {
              group.add(s.toLowerCase());
              strings.add(s);
            }
          } catch (Throwable e) {
          }
        }
      }
    } catch (Throwable e) {
      // Structural parse failures, such as a body that isn't an array, reach the caller as an
      // IOException.
      throw new IOException(e);
    }
    if (!group.contains(query)) {
      // Inserts the query at index 1, or at 0 when nothing was found. For example, results [a, b]
      // with query c give [a, c, b], and no results give [c].
      strings.add(Math.min(1, strings.size()), query);
    }
    return strings;
  }
}
