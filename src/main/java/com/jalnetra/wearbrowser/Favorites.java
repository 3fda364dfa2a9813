/*
 * Gathers the favorites list from three sources: bookmarks and visit history stored in two
 * SharedPreferences files, and bookmarks and history read from Chrome's content provider.
 * getFavorites returns the stored bookmarks plus a cached history list that updateHistoryAsync
 * rebuilds on a background thread and publishes through a Handler, after which PhoneActivity is
 * told to refresh. Calls that change bookmarks write preferences first, then notify AppProtocol
 * and PhoneActivity. Settings flags decide whether the WIB history, Chrome bookmarks and Chrome
 * history contribute anything.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Favorites {

    /**
     * Stays null until the first background load posts its result; it holds WIB history followed
     * by Chrome entries and never the stored bookmarks.
     */
    private static List<Favorite> currentHistory;

    /**
     * AppProtocol is notified right away, while currentHistory changes only later, when the
     * background load posts back.
     */
    public static void onChangePreferences(Context context) {
        updateHistoryAsync(context);
        AppProtocol.sendNotifyFavorites(context);
    }

    /**
     * The synchronous counterpart of getFavorites: it queries all three sources on the calling
     * thread, in the order stored bookmarks, WIB history, then Chrome, and does no deduplication.
     */
    public static List<Favorite> computeFavorites(Context context) {
        List<Favorite> list = new ArrayList<Favorite>();
        list.addAll(WIBBookmarks.getBookmarks(context));
        list.addAll(WIBHistory.getHistory(context));
        list.addAll(ChromeBookmarks.getBookmarksAndHistory(context));
        return list;
    }


    public static List<Favorite> getFavorites(Context context) {
        List<Favorite> list = new ArrayList<Favorite>();
        list.addAll(WIBBookmarks.getBookmarks(context));
        // While the history is not yet loaded, only bookmarks are returned and a load is started;
        // the full list arrives through PhoneActivity.onUpdateFavorites. Each call made while
        // currentHistory is null starts another thread.
        if (currentHistory != null) {
            list.addAll(currentHistory);
        } else {
            updateHistoryAsync(context);
        }
        return list;
    }

    private static void updateHistoryAsync(final Context context) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, or the constructor throws.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final List<Favorite> list = new ArrayList<Favorite>();
                list.addAll(WIBHistory.getHistory(context));
                list.addAll(ChromeBookmarks.getBookmarksAndHistory(context));

                // The list is built off-thread and handed over whole through post, so
                // currentHistory is replaced by a finished list rather than filled in place.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentHistory = list;
                        PhoneActivity.onUpdateFavorites();
                    }
                });
            }
        }).start();
    }

    public static byte[] getChromeWebImage(Context context) {
        return ChromeBookmarks.getWebImage(context);
    }

    public static void addPageToHistory(Context context, String url, String title) {
        WIBHistory.addPage(context, url, title);
    }

    public static void updateWIBBookmark(Context context, String oldUrl,
                                         String title, String newUrl) {
        // Bookmarks are keyed by URL, so a changed URL needs the old key removed; with the same
        // URL, addBookmark0 just overwrites the title.
        if (!newUrl.equals(oldUrl)) {
            WIBBookmarks.clearBookmark0(context, oldUrl);
        }
        WIBBookmarks.addBookmark0(context, title, newUrl);
        onUpdateFavorites(context);
    }

    private static void onUpdateFavorites(Context context) {
        AppProtocol.sendNotifyFavorites(context);
        PhoneActivity.onUpdateFavorites();
    }

    public static void addWIBBookmark(Context context, String title, String url) {
        WIBBookmarks.addBookmark0(context, title, url);
        onUpdateFavorites(context);
    }

    public static void clearWIBBookmark(Context context, String url) {
        WIBBookmarks.clearBookmark0(context, url);
        onUpdateFavorites(context);
    }


    /**
     * Stores each bookmark in the "Favorites" preferences as key "L_" + url with the title as its
     * value, next to an "Initialized" flag.
     */
    private static class WIBBookmarks {

        private static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        }

        public static List<Favorite> getBookmarks(Context context) {
            SharedPreferences prefs = getPrefs(context);
            // The flag makes the four default bookmarks get seeded once, so a default the user
            // later clears does not come back.
            if (!prefs.getBoolean("Initialized", false)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("Initialized", true);
                edit.commit();
                addBookmark0(context, "BBC News", "http://m.bbc.com/news");
                addBookmark0(context, "TechCrunch", "http://techcrunch.com/");
                addBookmark0(context, "Amazon", "http://www.amazon.com/");
                addBookmark0(context, "eBay", "http://m.ebay.com/");
            }
            List<Favorite> result = new ArrayList<Favorite>();
            // getAll is read after seeding, so the defaults appear on this same call. Sorting the
            // keys orders bookmarks by URL, and the prefix and type check skip the "Initialized"
            // entry.
            Map<String, ?> all = prefs.getAll();
            List<String> urls = new ArrayList<String>(all.keySet());
            Collections.sort(urls);
            for (String key : urls) {
                Object value = all.get(key);
                if (key.startsWith("L_") && (value instanceof String)) {
                    Favorite item = new Favorite(key.substring(2, key.length()), (String) value, "Bookmark");
                    result.add(item);
                }
            }
            return result;
        }

        private static void addBookmark0(Context context, String title, String url) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("L_" + url, title);
            edit.commit();
        }

        private static void clearBookmark0(Context context, String url) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("L_" + url);
            edit.commit();
        }
    }

    /**
     * Keeps visited pages as one newline-joined string under "List" in the "History" preferences,
     * alternating url and title, newest first.
     */
    private static class WIBHistory {

        public static void addPage(Context context, String url, String title) {
            if (!isGoogleSearch(url)) {
                List<String> pages = loadPages(context);
                // The two removes at the same index delete the url and then its title, which has
                // shifted into index i after the first removal.
                if (pages.contains(url)) {
                    int i = pages.indexOf(url);
                    pages.remove(i);
                    pages.remove(i);
                }
                // Inserting the title and then the url at index 0 leaves the url first, so urls
                // stay at even positions and titles at odd ones.
                pages.add(0, title);
                pages.add(0, url);
                // 60 strings is 30 pages; each pass drops the last title and url together so the
                // pairs stay aligned.
                while (pages.size() > 60) {
                    pages.remove(pages.size() - 1);
                    pages.remove(pages.size() - 1);
                }
                savePages(context, pages);
            }
        }

        private static boolean isGoogleSearch(String url) {
            return url.startsWith("https://www.google.") && url.contains("/search?");
        }

        public static List<Favorite> getHistory(Context context) {
            List<Favorite> list = new ArrayList<Favorite>();
            if (Settings.showWIBHistory(context)) {
                List<String> pages = loadPages(context);
                // Relies on the list having even length, which addPage and the -1 split limit
                // keep.
                for (int i = 0; i < pages.size(); i += 2) {
                    String url = pages.get(i);
                    String title = pages.get(i+1);
                    Favorite item = new Favorite(url, title, "WIB");
                    list.add(item);
                }
            }
            return list;
        }

        private static void savePages(Context context, List<String> pages) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            String data = TextUtils.join("\n", pages);
            edit.putString("List", data);
            edit.commit();
        }

        private static List<String> loadPages(Context context) {
            SharedPreferences prefs = getPrefs(context);
            String data = prefs.getString("List", null);
            // The -1 limit keeps trailing empty strings, so an empty title on the oldest page
            // survives; without it the list would have odd length and getHistory would read past
            // its end.
            return data == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(data.split("\n", -1)));
        }

        private static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences("History", Context.MODE_PRIVATE);
        }
    }

    /**
     * Reads rows from Chrome's bookmarks provider, where bookmark = 1 marks bookmarks and bookmark
     * = 0 marks history rows, then filters and orders them and fetches favicons by row id.
     */
    private static class ChromeBookmarks {

        /**
         * Tries a random index from 0 to 5 first, then the first favicon found in list order, else
         * returns null. History is appended only when there are fewer than 6 bookmarks: with 3
         * bookmarks and 10 history rows the list has 13 entries, so any of indices 0 to 5 hits an
         * entry.
         */
        public static byte[] getWebImage(Context context) {
            List<Bookmark> list = getCleanBookmarks(context);
            if (list.size() < 6) {
                list.addAll(getCleanHistory(context));
            }
            byte[] result = null;
            Random r = new Random();
            int i = r.nextInt(6);
            if (i < list.size()) {
                result = list.get(i).readImage(context);
                if (result != null) {
                    return result;
                }
            }
            for (Bookmark bookmark : list) {
                result = bookmark.readImage(context);
                if (result != null) {
                    return result;
                }
            }
            return result;
        }

        /**
         * Bookmarks come before history, and every entry is tagged "Chrome".
         */
        public static List<Favorite> getBookmarksAndHistory(Context context) {
            List<Bookmark> list = getCleanBookmarks(context);
            List<Bookmark> list2 = getCleanHistory(context);
            list.addAll(list2);
            List<Favorite> fullList = new ArrayList<Favorite>();
            for (Bookmark bookmark : list) {
                Favorite item = new Favorite(bookmark.url, bookmark.title, "Chrome");
                fullList.add(item);
            }
            return fullList;
        }

        /**
         * Bookmarks are sorted but not filtered or deduplicated, unlike history.
         */
        private static List<Bookmark> getCleanBookmarks(Context context) {
            if (!Settings.showChromeBookmarks(context)) {
                return new ArrayList<Bookmark>();
            }
            List<Bookmark> list = readChromeBookmarks(context, true);
            list = sortByDateAndVisits(list);
            return list;
        }

        private static List<Bookmark> getCleanHistory(Context context) {
            if (!Settings.showChromeHistory(context)) {
                return new ArrayList<Bookmark>();
            }
            List<Bookmark> list = readChromeBookmarks(context, false);
            // The order of steps matters: filterUniqueBookmarks keeps the first of URLs that share
            // a prefix, so sorting first lets the most visited or most recent entry win.
            List<Bookmark> list2 = filterBookmarks(list);
            list2 = sortByDateAndVisits(list2);
            list2 = filterUniqueBookmarks(list2);
            return list2;
        }

        private static List<Bookmark> sortByVisits(List<Bookmark> list) {
            list = new ArrayList<Bookmark>(list);
            Collections.sort(list, new Comparator<Bookmark>() {
                @Override
                public int compare(Bookmark p1, Bookmark p2) {
                    return p2.visits - p1.visits;
                }
            });
            return list;
        }

        private static List<Bookmark> sortByDateAndVisits(List<Bookmark> list) {
            list = new ArrayList<Bookmark>(list);
            Collections.sort(list, new Comparator<Bookmark>() {
                @Override
                public int compare(Bookmark p1, Bookmark p2) {
                    // Entries with more than 10 visits come first, by visits descending, and the
                    // rest follow, newest date first. For example, (15 visits), (3 visits, date 9)
                    // and (2 visits, date 5) sort in that order. Comparing the long delta by its
                    // sign avoids casting it to int, which could overflow.
                    int veryPopularBound = 10;
                    if (p1.visits > veryPopularBound && p2.visits <= veryPopularBound) {
                        return -1;
                    }
                    if (p1.visits <= veryPopularBound && p2.visits > veryPopularBound) {
                        return 1;
                    }
                    if (p1.visits <= veryPopularBound && p2.visits <= veryPopularBound) {
                        long delta = p2.date - p1.date;
                        if (delta == 0) {
                            return 0;
                        }
                        if (delta < 0) {
                            return -1;
                        }
                        return 1;
                    }
                    return p2.visits - p1.visits;
                }
            });
            return list;
        }

        private static List<Bookmark> filterUniqueBookmarks(List<Bookmark> list) {
            List<Bookmark> list2 = new ArrayList<Bookmark>();
            for (int i = 0; i < list.size(); i++) {
                boolean add = true;
                for (int j = 0; j < i; j++) {
                    if (list.get(i).url.startsWith(list.get(j).url)) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    list2.add(list.get(i));
                }
            }
            return list2;
        }

        private static List<Bookmark> filterBookmarks(List<Bookmark> list) {
            List<Bookmark> list2 = new ArrayList<Bookmark>();
            for (Bookmark bookmark : list) {
                if (bookmark.isGoodBookmark()) {
                    list2.add(bookmark);
                }
            }
            return list2;
        }

        /**
         * Passes no sort order, so row order is whatever the provider returns and callers sort
         * afterwards; a null cursor yields an empty list.
         */
        private static List<Bookmark> readChromeBookmarks(Context context, boolean isBookmark) {
            List<Bookmark> list = new ArrayList<Bookmark>();
            String[] projection = new String[] {
                    BaseColumns._ID, BookmarkColumns.TITLE,
                    BookmarkColumns.URL, BookmarkColumns.VISITS, BookmarkColumns.DATE
            };
            Uri uri = Uri.parse("content://com.android.chrome.browser/bookmarks");
            String selection = BookmarkColumns.BOOKMARK + (isBookmark ? " = 1" : " = 0");
            Cursor cursor = context.getContentResolver().query(uri, projection,
                    selection,
                    null,
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Column indices 0 to 4 follow the projection order.
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String url = cursor.getString(2);
                    int visits = cursor.getInt(3);
                    long date = cursor.getLong(4);

                    // Filter out Google searches
                    if (!isGoogleSearch(url)) {
                        list.add(new Bookmark(id, title, url, visits, date));
                    }
                    cursor.moveToNext();
                }
            }
            return list;
        }

        private static boolean isGoogleSearch(String url) {
            return url.startsWith("https://www.google.") && url.contains("/search?");
        }

        /**
         * Returns the favicon blob for one row, or null when there is no cursor or no matching
         * row; the finally block closes the cursor even on the early return inside try.
         */
        private static byte[] readChromeBookmarkImage(Context context, long id) {
            String[] projection = new String[] {
                    BookmarkColumns.FAVICON
            };
            Uri uri = Uri.parse("content://com.android.chrome.browser/bookmarks");
            String selection = BaseColumns._ID + " = " + id;
            Cursor cursor = context.getContentResolver().query(uri, projection,
                    selection,
                    null,
                    null
            );
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getBlob(0);
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * Values are copied out of the cursor row, and id is kept for the later favicon query.
         */
        private static class Bookmark {
            public long id;
            public String title;
            public String url;
            public int visits;
            public long date;

            public Bookmark(long id, String title, String url, int visits, long date) {
                this.id = id;
                this.title = title;
                this.url = url;
                this.visits = visits;
                this.date = date;
            }

            public boolean isGoodBookmark() {
                if (title.length() == 0) {
                    return false;
                }
                int mostVisitsBound = 10;
                if (visits <= mostVisitsBound) {
                    int veryShortUrlBound = 4;
                    int slashCount = 0;

                    for (int i = 0; i < url.length(); i++) {
                        if (url.charAt(i) == '/') {
                            slashCount++;
                        }
                    }
                    if (title.trim().length() <= 0 || slashCount > veryShortUrlBound) {
                        return false;
                    }
                }
                return true;
            }

            public byte[] readImage(Context context) {
                return readChromeBookmarkImage(context, id);
            }
        }

        /**
         * Column names for Chrome's bookmarks provider; _ID comes from BaseColumns.
         */
        static class BookmarkColumns implements BaseColumns {


            public static final String FAVICON = "favicon";

            public static final String THUMBNAIL = "thumbnail";

            public static final String TOUCH_ICON = "touch_icon";

            public static final String TITLE = "title";

            public static final String URL = "url";

            public static final String VISITS = "visits";

            public static final String DATE = "date";
            public static final String BOOKMARK = "bookmark";

            public static final String USER_ENTERED = "user_entered";

            public static final String CREATED = "created";

        }
    }

}
