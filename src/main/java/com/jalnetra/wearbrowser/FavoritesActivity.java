/*
 * Main list screen that merges the phone's favorites and search suggestions into one searchable
 * list. queryFavorites asks FavoritesApi for the stored favorites and replaces the favorites
 * field, while the listener's search-filter handler fills the suggestions field. Each of these
 * then calls refreshList, which builds the visible list on a background thread and posts it back
 * to the layout on the UI thread. Taps open URLs through WebActivityStarter, and long presses
 * either refine a suggestion or open EditBookmarkActivity. onDestroy saves FavoritesApi state
 * before the process may be ended.
 */
package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.SearchableListActivityLayout;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends WearActivityBase {

    private SearchableListActivityLayout layout;
    /**
     * Null means nothing to show between the leading bookmarks and the rest. Each update assigns a
     * new list rather than changing the old one, so the copy refreshList took stays stable.
     */
    private List<FavoritesApi.Favorite> suggestions = null;
    private List<FavoritesApi.Favorite> favorites = new ArrayList<>();

    /**
     * Request code passed to SettingsActivity and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS = 4213;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, FavoritesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logPageView(this, "Browser", "Show favorites");

        layout = new SearchableListActivityLayout(this);
        setContentView(layout);

        loadAssets();

        layout.setOnUserInteractionListener(new FavoritesListener());
        layout.setListAdapter(new FavoritesAdapter());
        layout.setSearchEnabled(true);
        layout.setKeyboardInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        getDrawer().addAction().setAction(
                R.drawable.action_settings,
                R.string.settings,
                new ActivityActionDrawerItem.OnActionListener() {
                    @Override
                    public boolean onInterceptDelay() {
                        return false;
                    }

                    @Override
                    public void onClick() {
                        SettingsActivity.showSettings(FavoritesActivity.this, REQUEST_CODE_SETTINGS);
                    }
                });

        getDrawer().peekActionMenu();

        ConnectivityStatus.showToast(this);
        InstallStatus.showToast(this, false);

        // Draws the current, still empty list first; queryFavorites calls refreshList again once
        // data arrives.
        refreshList();
        queryFavorites();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reloads favorites when an existing instance is brought back with a new Intent.
        queryFavorites();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Only an OK result from settings triggers a reload; any other result keeps the
            // current list.
            if (resultCode == Activity.RESULT_OK) {
                queryFavorites();
            }
        }
    }

    private void queryFavorites() {
        FavoritesApi.getInstance().queryFavorites(new PhoneData.PhoneDataCallback<ArrayList<FavoritesApi.Favorite>>() {
            @Override
            public Context getContext() {
                return FavoritesActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<FavoritesApi.Favorite> favorites) {
                FavoritesActivity.this.favorites = favorites;
                refreshList();
            }
        });
    }


    private void refreshList() {
        // The suggestions and the filter are read on the UI thread before the worker starts, so
        // later changes by the listener do not alter this pass.
        final List<FavoritesApi.Favorite> suggestions = this.suggestions;
        final String searchFilter = layout.getSearchFilter();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FavoritesApi.Favorite> favorites = new ArrayList<>();
                int i = 0;
                // With a filter, the list is ordered as follows: up to two matching entries from
                // the leading run of WIB bookmarks, then suggestions, then matching favorites from
                // index i on. The first loop stops at the first non-bookmark. For example, if
                // favorites [B1, B2, B3, C] all match, B1 and B2 are taken and i becomes 2; then
                // come the suggestions, then B3 and C.
                if (searchFilter != null && FavoritesActivity.this.favorites != null) {
                    // Show a max of two favorites first
                    int max = 2;
                    int count = 0;
                    for (i = 0; i < FavoritesActivity.this.favorites.size(); ++i) {
                        FavoritesApi.Favorite favorite = FavoritesActivity.this.favorites.get(i);
                        if (!FavoritesApi.isWibBookmark(favorite)) break;
                        if (FavoritesActivity.searchMatches(favorite, searchFilter)) {
                            favorites.add(favorite);
                            ++count;
                            if (count >= max) {
                                // Steps past the second bookmark taken, so the later loop does not
                                // add it again.
                                ++i;
                                break;
                            }
                        }
                    }
                }
                if (suggestions != null) {
                    for (FavoritesApi.Favorite favorite : suggestions) {
                        favorites.add(favorite);
                    }
                }
                // Without a filter, i is still 0 and every favorite matches, so all are appended
                // in order after any suggestions.
                if (FavoritesActivity.this.favorites != null) {
                    for (; i < FavoritesActivity.this.favorites.size(); ++i) {
                        FavoritesApi.Favorite favorite = FavoritesActivity.this.favorites.get(i);
                        if (FavoritesActivity.searchMatches(favorite, searchFilter)) {
                            favorites.add(favorite);
                            // With a filter, the list stops growing once it exceeds 30 entries, so
                            // it holds at most 31, counting the earlier bookmarks and suggestions.
                            if (searchFilter != null) {
                                if (favorites.size() > 30){
                                    break;
                                }
                            }
                        }
                    }
                }
                // Layout changes go back to the UI thread, and the filter is passed along with the
                // list that was built from it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.setListItems(searchFilter, favorites);
                    }
                });
            }
        }).start();
    }

    /**
     * A null filter matches everything and an empty one matches nothing. Otherwise, the lowercased
     * title must contain the filter as given; for example, the title "News Today" matches the
     * filter "news" but not "News".
     */
    public static boolean searchMatches(FavoritesApi.Favorite favorite, String filter) {
        if (filter == null) return true;
        if (filter.length() == 0) return false;
        return favorite.title.toLowerCase().contains(filter);
    }

    @Override
    protected void onDestroy() {
        // Saved before super.onDestroy and before the process may be killed below, so pending
        // changes are written first.
        FavoritesApi.getInstance().save();
        super.onDestroy();
        if (!keepProcessAlive() && AssetLoader.isLoaded(this)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected boolean requiresFastInternet() {
        return true;
    }

    private static class FavoritesAdapter
            extends WearListViewAdpater<FavoritesApi.Favorite> {

        /**
         * Maps the source string to icons, with 0 for an unknown source; "WIB" and "Url" share the
         * same image.
         */
        @Override
        public int getImageIcon(FavoritesApi.Favorite item) {
            switch (item.source) {
                case "WIB":
                    return R.drawable.browser;
                case "Url":
                    return R.drawable.browser;
                case "Chrome":
                    return R.drawable.chrome;
                default:
                    return 0;
            }
        }

        @Override
        public int getBulletIcon(FavoritesApi.Favorite item) {
            switch (item.source) {
                case "Bookmark":
                    return R.drawable.action_bookmark_filled;
                case "SearchCommand":
                    return R.drawable.action_search;
                case "Suggest":
                    return R.drawable.action_search;
                default:
                    return 0;
            }
        }

        /**
         * Bookmark and search sources get fixed ARGB colours, with "SearchCommand" and "Suggest"
         * sharing one; other sources get 0.
         */
        @Override
        public int getBulletColor(FavoritesApi.Favorite item) {
            switch (item.source) {
                case "Bookmark":
                    return 0xFF0288D1;
                case "SearchCommand":
                    return 0xFFE51C23;
                case "Suggest":
                    return 0xFFE51C23;
                default:
                    return 0;
            }
        }

        @Override
        public String getText(FavoritesApi.Favorite item) {
            return item.title;
        }
    }

    private class FavoritesListener
            implements SearchableListActivityLayout.OnUserInteractionListener<FavoritesApi.Favorite> {

        @Override
        public void onSearchFilterChanged(String filter) {
            // Make search suggestions
            if (filter != null && filter.length() != 0) {
                // A non-empty filter first gets a single suggestion built from the typed text
                // itself, which is shown at once before the phone replies.
                suggestions = new ArrayList<>();
                suggestions.add(FavoritesApi.createSearchFavorite(
                        filter,
                        layout.getKeyboardLanguage()));
            } else {
                suggestions = null;
            }
            refreshList();
            // Now download individual search queries
            if (filter != null && filter.length() > 0) {
                // The language is captured once, so the results are built with the same language
                // that was used in the request.
                final String lang = layout.getKeyboardLanguage();
                FavoritesApi.getInstance().querySuggestions(
                        filter,
                        lang,
                        new PhoneData.PhoneDataCallback<ArrayList<String>>() {
                            @Override
                            public Context getContext() {
                                return FavoritesActivity.this;
                            }

                            @Override
                            public void onDataReceived(ArrayList<String> data) {
                                List<FavoritesApi.Favorite> results = new ArrayList<>();
                                for (String result : data) {
                                    results.add(FavoritesApi.createSearchFavorite(result, lang));
                                }
                                // The phone's results replace the whole list, including the
                                // suggestion that was built from the typed text.
                                suggestions = results;
                                refreshList();
                            }
                        }
                );
            }
        }

        @Override
        public void onSearchFilterEntered(String filter) {
        }

        @Override
        public void onSwipeRefreshed() {
            queryFavorites();
        }

        @Override
        public void onItemClicked(FavoritesApi.Favorite item) {
            // Items with no URL do nothing on tap.
            if (item.url != null) {
                WebActivityStarter.openUrl(FavoritesActivity.this, item.url);
            }
        }

        @Override
        public void onItemLongClicked(FavoritesApi.Favorite item) {
            // Allow editing of search suggestions and bookmarks
            if (FavoritesApi.isSuggestion(item)) {
                // The checks run in order and the first match wins. A suggestion's title plus a
                // trailing space becomes the new filter, so the user can keep typing after it.
                VibrationAndSound.playTouchFeedback(FavoritesActivity.this);
                layout.updateSearchFilter(item.title + " ");
            } else if (FavoritesApi.isWibBookmark(item)) {
                VibrationAndSound.playTouchFeedback(FavoritesActivity.this);
                // exists is true because this is a stored bookmark, so the editor offers delete
                // and save.
                EditBookmarkActivity.show(FavoritesActivity.this, item.title, item.url, true);
            } else if (FavoritesApi.isPossibleBookmark(item)) {
                VibrationAndSound.playTouchFeedback(FavoritesActivity.this);
                // exists is false because this is not yet a bookmark, so the editor only offers to
                // add it.
                EditBookmarkActivity.show(FavoritesActivity.this, item.title, item.url, false);
            }
        }
    }
}
