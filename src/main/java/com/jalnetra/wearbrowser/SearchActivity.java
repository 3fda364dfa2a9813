/*
 * Turns a search intent, from either of the two accepted actions, into a Google search URL and
 * opens it in WibBrowserActivity through WebActivityStarter. Any other action opens nothing.
 */
package com.jalnetra.wearbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

public class SearchActivity extends WearActivityBase {
  private static final String GOOGLE_SEARCH_URL = "http://www.google.com/search?q=";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction()) ||
        "android.intent.action.SEARCH".equals(intent.getAction())) {
      // The "query" extra is used when present; otherwise the text is read from
      // android.intent.extra.TEXT.
      String queryName = intent.getStringExtra("query") == null ? "android.intent.extra.TEXT" : "query";
      String query = intent.getStringExtra(queryName);

      // A null query is appended as the text "null"; the query is URL-encoded.
      WebActivityStarter.openUrl(this, GOOGLE_SEARCH_URL + Uri.encode(query));
    }
  }
}
