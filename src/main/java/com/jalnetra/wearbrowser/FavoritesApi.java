/*
 * Exposes favorites, search suggestions and bookmark/history edits to the rest of the app through
 * the PhoneData and PhoneActions helpers. The constructor publishes itself as the shared instance,
 * registers two data loaders (favorites and suggestions, each with its own ExecutionQueue) and
 * four action executors that share one queue. It then queries the favorites once to fill
 * bookmarkUrls. bookmarkUrls is an in-memory set that answers isBookmark without a query, and the
 * success callbacks of the bookmark methods patch it. getInstance returns null until init or the
 * constructor has run.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.net.Uri;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.SuggestionsRestClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FavoritesApi {
  /**
   * Has no fields, so every instance asks for the same whole favorites list; it is passed to query
   * and reload.
   */
  public static class FavoritesSelector implements Serializable {}

  public static class Favorite implements Serializable {
    public String title;
    public String url;
    /**
     * Values seen in this code are "Url" and "Suggest" (set here), "Bookmark" and "WIB" (set by
     * FavoritesStore), and "Chrome", which is only tested by isPossibleBookmark.
     */
    public String source;
  }

  public static class SuggestionsSelector implements Serializable {
    public String searchFilter;
    public String lang;
  }

  public static class AddPageToHistoryAction implements Serializable {
    public String url;
    public String title;
  }

  public static class AddBookmarkAction implements Serializable {
    public String url;
    public String title;
  }

  public static class ClearBookmarkAction implements Serializable {
    public String url;
  }

  public static class ChangeBookmarkAction implements Serializable {
    public String url;
    public String newUrl;
    public String newTitle;
  }

  public static final String WIB_COMPLICATION = "WIB_COMPLICATION";
  public static final String WEBSITE_COMPLICATION = "WEBSITE_COMPLICATION";

  /**
   * Set by each constructor call, so the last FavoritesApi built wins.
   */
  private static FavoritesApi instance;
  private final Context context;
  /**
   * Holds the URLs of favorites whose source is "Bookmark". It is a plain HashSet with no locking,
   * written from data and action callbacks.
   */
  private Set<String> bookmarkUrls = new HashSet<String>();

  public static Favorite createFavorite(String url, String title, String source) {
    Favorite result = new Favorite();
    result.title = title;
    result.url = url;
    result.source = source;
    return result;
  }

  public static Favorite createSearchFavorite(String term, String lang) {
    String url;
    // A term with no space that has a dot, slash or colon counts as a URL. For example,
    // "bbc.com/news" counts as a URL, while "weather today" (it has a space) and "localhost" (no
    // dot, slash or colon) become searches.
    boolean isURL = !term.contains(" ") && (term.contains(".") || term.contains("/") || term.contains(":"));
    String source;
    if (isURL) {
      url = term.startsWith("http://") || term.startsWith("https://") ? term : "http://" + term;
      source = "Url";
    } else {
      // The term is URL-encoded into the query string; the language goes in as it is.
      url = "https://www.google.com/search?hl=" + lang + "&q=" + Uri.encode(term);
      source = "Suggest";
    }
    // The raw term becomes the title, both for URLs and for searches.
    return createFavorite(url, term, source);
  }

  public static boolean isWibBookmark(Favorite favorite) {
    return "Bookmark".equals(favorite.source);
  }

  /**
   * The switch needs a non-null source; a null source throws NullPointerException.
   */
  public static boolean isPossibleBookmark(Favorite favorite) {
    switch (favorite.source) {
      case "WIB":
      case "Chrome":
      case "Url":
        return true;
    }
    return false;
  }

  public static boolean isSuggestion(Favorite favorite) {
    return "Suggest".equals(favorite.source);
  }

  public static FavoritesApi getInstance() {
    return instance;
  }

  public static void init(Context context) {
    new FavoritesApi(context);
  }

  public FavoritesApi(final Context context) {
    instance = this;
    this.context = context;

    // The favorites loader runs only when WatchApp.runStandalone is true, and each load reads the
    // stored bookmarks and history again.
    PhoneData.register(context, FavoritesSelector.class, true, 1, 1, Long.MAX_VALUE, new ExecutionQueue(), new PhoneData.PhoneDataLoader<FavoritesSelector, ArrayList<Favorite>>() {
      @Override
      public boolean canLoad(FavoritesSelector params) {
        return WatchApp.runStandalone(context);
      }

      @Override
      public ArrayList<Favorite> loadData(FavoritesSelector params, boolean isReload) throws Exception {
        return FavoritesStore.getFavorites(context);
      }
    });

    // Suggestions load only while the watch is online. Each call goes to SuggestionsRestClient
    // with the Bing scope and the selector's filter and language.
    PhoneData.register(context, SuggestionsSelector.class, true, 0, 0, 0, new ExecutionQueue(), new PhoneData.PhoneDataLoader<SuggestionsSelector, ArrayList<String>>() {
      @Override
      public boolean canLoad(SuggestionsSelector selector) {
        return ConnectivityStatus.isWatchOnline(context);
      }
      @Override
      public ArrayList<String> loadData(SuggestionsSelector selector, boolean isReload) throws Exception {
        return SuggestionsRestClient.call(selector.searchFilter, selector.lang, SuggestionsRestClient.SCOPE_BING);
      }
    });

    // All four action executors share this single queue.
    ExecutionQueue actionsQueue = new ExecutionQueue();

    PhoneActions.register(context, actionsQueue, AddBookmarkAction.class, new PhoneActions.PhoneActionExecutor<AddBookmarkAction>() {
      @Override
      public boolean canExecute(AddBookmarkAction action) {
        return WatchApp.runStandalone(context);
      }

      @Override
      public void execute(AddBookmarkAction action) throws Exception, PhoneActions.PhoneActionException {
        // After the store write, the favorites are reloaded so that later deliveries show the
        // change.
        FavoritesStore.addWIBBookmark(context, action.title, action.url);
        PhoneData.reload(context, new FavoritesSelector());
      }
    });

    PhoneActions.register(context, actionsQueue, ClearBookmarkAction.class, new PhoneActions.PhoneActionExecutor<ClearBookmarkAction>() {
      @Override
      public boolean canExecute(ClearBookmarkAction action) {
        return WatchApp.runStandalone(context);
      }

      @Override
      public void execute(ClearBookmarkAction action) throws Exception, PhoneActions.PhoneActionException {
        FavoritesStore.clearWIBBookmark(context, action.url);
        PhoneData.reload(context, new FavoritesSelector());
      }
    });

    PhoneActions.register(context, actionsQueue, ChangeBookmarkAction.class, new PhoneActions.PhoneActionExecutor<ChangeBookmarkAction>() {
      @Override
      public boolean canExecute(ChangeBookmarkAction action) {
        return WatchApp.runStandalone(context);
      }

      @Override
      public void execute(ChangeBookmarkAction action) throws Exception, PhoneActions.PhoneActionException {
        FavoritesStore.updateWIBBookmark(context, action.url, action.newTitle, action.newUrl);
        PhoneData.reload(context, new FavoritesSelector());
      }
    });

    PhoneActions.register(context, actionsQueue, AddPageToHistoryAction.class, new PhoneActions.PhoneActionExecutor<AddPageToHistoryAction>() {
      @Override
      public boolean canExecute(AddPageToHistoryAction action) {
        return WatchApp.runStandalone(context);
      }

      @Override
      public void execute(AddPageToHistoryAction action) throws Exception, PhoneActions.PhoneActionException {
        FavoritesStore.addPageToHistory(context, action.url, action.title);
        PhoneData.reload(context, new FavoritesSelector());
      }
    });

    // The set is cleared first so that bookmarks missing from the delivered list drop out of the
    // cache. Only entries whose source is "Bookmark" are added; history entries are not.
    PhoneData.query(context, new FavoritesSelector(), new PhoneData.PhoneDataCallback<ArrayList<Favorite>>() {
      @Override
      public void onDataReceived(ArrayList<Favorite> favorites) {
        bookmarkUrls.clear();
        for (Favorite favorite : favorites) {
          if (isWibBookmark(favorite)) {
            bookmarkUrls.add(favorite.url);
          }
        }
      }

      @Override
      public Context getContext() {
        return context;
      }
    });

    ComplicationsData.setIcon(context, WIB_COMPLICATION, R.drawable.action_browser);
  }

  public void addPageToHistory(String url, String title) {
    AddPageToHistoryAction action = new AddPageToHistoryAction();
    action.url = url;
    action.title = title;
    // No callback is given, and bookmarkUrls is left as is because history entries never carry the
    // "Bookmark" source.
    PhoneActions.execute(context, action);
  }

  public void save() {
    PhoneData.save(context);
  }

  public void querySuggestions(String searchFilter, String lang, PhoneData.PhoneDataCallback<ArrayList<String>> resultCallback) {
    SuggestionsSelector selector = new SuggestionsSelector();
    selector.searchFilter = searchFilter;
    selector.lang = lang;

    PhoneData.query(context, selector, resultCallback);
  }

  public void queryFavorites(PhoneData.PhoneDataCallback<ArrayList<Favorite>> resultCallback) {
    PhoneData.query(context, new FavoritesSelector(), resultCallback);
  }

  public boolean isBookmark(String url) {
    return bookmarkUrls.contains(url);
  }

  public void addBookmark(final String url, String title, PhoneActions.PhoneActionCallback resultCallback) {
    AddBookmarkAction action = new AddBookmarkAction();
    action.url = url;
    action.title = title;
    // The inner callback updates the cache only on success; on fail or timeout the cache stays as
    // it was. The caller's callback is passed alongside it.
    PhoneActions.execute(context, action, new PhoneActions.PhoneActionCallback() {
      @Override
      public void onSuccess() {
        bookmarkUrls.add(url);
      }

      @Override
      public void onFail(String message) {
      }

      @Override
      public void onTimeout() {
      }
    }, resultCallback);
  }

  public void clearBookmark(final String url, PhoneActions.PhoneActionCallback resultCallback) {
    ClearBookmarkAction action = new ClearBookmarkAction();
    action.url = url;
    PhoneActions.execute(context, action, new PhoneActions.PhoneActionCallback() {
      @Override
      public void onSuccess() {
        bookmarkUrls.remove(url);
      }

      @Override
      public void onFail(String message) {
      }

      @Override
      public void onTimeout() {
      }
    }, resultCallback);
  }

  public void changeBookmark(final String url, String newTitle, final String newUrl, PhoneActions.PhoneActionCallback resultCallback) {
    ChangeBookmarkAction action = new ChangeBookmarkAction();
    action.url = url;
    action.newUrl = newUrl;
    action.newTitle = newTitle;
    PhoneActions.execute(context, action, new PhoneActions.PhoneActionCallback() {
      @Override
      public void onSuccess() {
        // Remove runs before add, so editing only the title still leaves the URL in the set. For
        // example, with url and newUrl both "a", removing "a" and then adding "a" keeps "a".
        bookmarkUrls.remove(url);
        bookmarkUrls.add(newUrl);
      }

      @Override
      public void onFail(String message) {
      }

      @Override
      public void onTimeout() {
      }
    }, resultCallback);
  }

  public void reloadFavorites() {
    PhoneData.reload(context, new FavoritesSelector());
  }
}
