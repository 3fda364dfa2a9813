package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// The rules of the watch's own bookmarks and history, and of what a typed term opens.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoritesStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsThirtyPagesNewestFirstWithoutSearchesOrRepeats() {
        // 31 pages, one more than the thirty kept, so page0 drops out.
        for (int i = 0; i < 31; i++) {
            FavoritesStore.addPageToHistory(app, "http://page" + i + ".com/", "Page " + i);
        }
        // A repeat moves page5 to the front instead of adding a second entry.
        FavoritesStore.addPageToHistory(app, "http://page5.com/", "Page 5 again");
        // Search result pages are not kept in history.
        FavoritesStore.addPageToHistory(app, "https://www.google.com/search?q=x", "x");
        // A bookmarked URL is left out of the history list, so page30 appears only as a bookmark.
        FavoritesStore.addWIBBookmark(app, "Mine", "http://page30.com/");

        List<String> urls = new ArrayList<>();
        for (FavoritesApi.Favorite favorite : FavoritesStore.getFavorites(app)) {
            urls.add(favorite.source + " " + favorite.url);
        }
        // four default bookmarks and one of the user's, then the history without the bookmark's URL
        assertEquals("Bookmark http://page30.com/", urls.get(1));
        // page5 is the first history entry, straight after the five bookmarks.
        assertEquals("WIB http://page5.com/", urls.get(5));
        assertEquals("WIB http://page29.com/", urls.get(6));
        assertEquals("WIB http://page1.com/", urls.get(urls.size() - 1));
        // 30 pages kept (page1 to page30) minus page30, which is shown as a bookmark: 29 history
        // entries plus 5 bookmarks.
        assertEquals(5 + 29, urls.size());
    }

    @Test
    public void aPageWithoutTitleStaysInHistory() {
        FavoritesStore.addPageToHistory(app, "http://untitled.com/", "");
        List<FavoritesApi.Favorite> favorites = FavoritesStore.getFavorites(app);
        FavoritesApi.Favorite page = favorites.get(favorites.size() - 1);
        assertEquals("http://untitled.com/", page.url);
        // An empty title is kept as "" rather than replaced.
        assertEquals("", page.title);
    }

    @Test
    public void aTermIsOpenedAsAddressOrSearched() {
        assertEquals("http://bbc.com", FavoritesApi.createSearchFavorite("bbc.com", "en").url);
        assertEquals("https://x.org/a", FavoritesApi.createSearchFavorite("https://x.org/a", "en").url);
        FavoritesApi.Favorite search = FavoritesApi.createSearchFavorite("fish & chips", "de");
        // The space becomes %20 and & becomes %26. The given language goes into hl.
        assertEquals("https://www.google.com/search?hl=de&q=fish%20%26%20chips", search.url);
        assertEquals("Suggest", search.source);
    }
}
