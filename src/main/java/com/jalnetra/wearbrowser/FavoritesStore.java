/*
 * Persists bookmarks and browsing history in two SharedPreferences files, "Favorites" and
 * "History", and writes them with commit. getFavorites lists bookmarks before history, then drops
 * later entries with a URL already seen, so a bookmarked page that is also in history shows up
 * once, as a "Bookmark".
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesStore {
  public static ArrayList<FavoritesApi.Favorite> getFavorites(Context context) {
    ArrayList<FavoritesApi.Favorite> result = new ArrayList<>();
    result.addAll(WIBBookmarks.getBookmarks(context));
    result.addAll(WIBHistory.getHistory(context));
    return makeUnique(result);
  }

  /**
   * Keeps the first favorite for each URL and preserves order. For example, the URLs [a, b, a]
   * give [a, b], and the kept a is the earlier one.
   */
  private static ArrayList<FavoritesApi.Favorite> makeUnique(List<FavoritesApi.Favorite> input) {
    ArrayList<FavoritesApi.Favorite> result = new ArrayList<>();
    Set<String> urls = new HashSet<>();
    for (FavoritesApi.Favorite favorite : input) {
      if (!urls.contains(favorite.url)) {
        result.add(favorite);
        urls.add(favorite.url);
      }
    }
    return result;
  }

  public static void addPageToHistory(Context context, String url, String title) {
    WIBHistory.addPage(context, url, title);
  }

  public static void updateWIBBookmark(Context context, String oldUrl, String newTitle, String newUrl) {
    // newUrl must be non-null. When the URL is the same, only the title is overwritten. When it
    // changes, the old key is removed before the new one is written.
    if (!newUrl.equals(oldUrl)) {
      WIBBookmarks.clearBookmark0(context, oldUrl);
    }
    WIBBookmarks.addBookmark0(context, newTitle, newUrl);
  }

  public static void addWIBBookmark(Context context, String title, String url) {
    WIBBookmarks.addBookmark0(context, title, url);
  }

  public static void clearWIBBookmark(Context context, String url) {
    WIBBookmarks.clearBookmark0(context, url);
  }

  private static class WIBBookmarks {
    private static SharedPreferences getPrefs(Context context) {
      return context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
    }

    public static List<FavoritesApi.Favorite> getBookmarks(Context context) {
      // default bookmarks
      SharedPreferences prefs = getPrefs(context);
      // The flag is stored before the four defaults, so defaults are seeded only once; bookmarks
      // the user deletes later are not restored.
      boolean init = prefs.getBoolean("Initialized", false);
      if (!init) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Initialized", true);
        editor.commit();
        addBookmark0(context, "BBC News", "http://www.bbc.com/news");
        addBookmark0(context, "TechCrunch", "http://techcrunch.com/");
        addBookmark0(context, "Amazon", "http://www.amazon.com/");
        addBookmark0(context, "eBay", "http://m.ebay.com/");
      }

      List<FavoritesApi.Favorite> result = new ArrayList<>();
      Map<String, ?> prefEntries = prefs.getAll();
      List<String> keys = new ArrayList<>(prefEntries.keySet());
      // Sorting the keys lists bookmarks in URL order, because every bookmark key has the same
      // "L_" prefix. The "Initialized" flag fails the prefix and type checks.
      Collections.sort(keys);
      for (String key : keys) {
        Object value = prefEntries.get(key);
        if (key.startsWith("L_") && value instanceof String) {
          // Removing the two-character "L_" prefix gives back the URL; the stored value is the
          // title.
          result.add(FavoritesApi.createFavorite(key.substring(2, key.length()), (String)value, "Bookmark"));
        }
      }
      return result;
    }

    private static void addBookmark0(Context context, String title, String url) {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      editor.putString("L_" + url, title);
      editor.commit();
    }

    private static void clearBookmark0(Context context, String url) {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      editor.remove("L_" + url);
      editor.commit();
    }
  }

  private static class WIBHistory {
    public static void addPage(Context context, String url, String title) {
      if (!isGoogleSearch(url)) {
        List<String> list = loadPages(context);
        if (list.contains(url)) {
          int i = list.indexOf(url);
          // The second remove at the same index takes out the title that followed the URL.
          list.remove(i);
          list.remove(i);
        }
        list.add(0, title);
        list.add(0, url);
        // The cap of 60 strings means 30 pages; the oldest pair is dropped two strings at a time.
        while (list.size() > 60) {
          list.remove(list.size() - 1);
          list.remove(list.size() - 1);
        }
        savePages(context, list);
      }
    }

    private static boolean isGoogleSearch(String url) {
      return url.startsWith("https://www.google.") && url.contains("/search?");
    }

    public static List<FavoritesApi.Favorite> getHistory(Context context) {
      List<FavoritesApi.Favorite> result = new ArrayList<FavoritesApi.Favorite>();
      List<String> list = loadPages(context);
      // Reads the list in steps of two, treating each pair as (url, title).
      for (int i = 0; i < list.size(); i += 2) {
        result.add(FavoritesApi.createFavorite(list.get(i), list.get(i + 1), "WIB"));
      }
      return result;
    }

    private static void savePages(Context context, List<String> list) {
      SharedPreferences.Editor editor = getPrefs(context).edit();
      editor.putString("List", TextUtils.join("\n", list));
      editor.commit();
    }

    private static List<String> loadPages(Context context) {
      String value = getPrefs(context).getString("List", null);
      // The -1 limit keeps trailing empty strings. For example, [url, ""] is saved as "url\n" and
      // loads as two items; without the limit it would load as one, and getHistory's get(i + 1)
      // would run past the end.
      return value == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split("\n", -1)));
    }

    private static SharedPreferences getPrefs(Context context) {
      return context.getSharedPreferences("History", Context.MODE_PRIVATE);
    }
  }
}
