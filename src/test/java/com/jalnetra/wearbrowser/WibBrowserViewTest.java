package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WibBrowserViewTest {
    private static final String URL = "https://www.bbc.com/weather";
    /**
     * This is a field so that icon() can find the page's row from inside the looper conditions.
     */
    private FavoritesActivity favorites;

    @Test
    public void bookmarksAndUnbookmarksThePageFromTheDrawer() throws Exception {
        final WibBrowserActivity browser = Robolectric.buildActivity(WibBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        MainLooper.idleUntil(() -> URL.equals(browser.getActiveBrowser().getPageUrl()));
        Context app = RuntimeEnvironment.getApplication();
        favorites = Robolectric.buildActivity(FavoritesActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Before any bookmark, the page's row exists and shows the browser image.
        MainLooper.idleUntil(() -> icon() == R.drawable.browser);

        Screens.tap(browser.getDrawer(), "Bookmark");
        MainLooper.idleUntil(() -> icon() == R.drawable.action_bookmark_filled);
        // This runs 1.3 s of delayed main-looper work after the bookmark lands, before the drawer
        // is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        // Unbookmarking waits for the delay overlay the app starts, unless it is tapped.
        Screens.tap(browser.getDrawer(), "Remove bookmark");
        // Robolectric only records started activities. The overlay is built here from the intent
        // the app started, so it actually runs.
        Robolectric.buildActivity(OverlayActionAnimation.class, Screens.started(OverlayActionAnimation.class)).setup();
        // The overlay is left untapped, so its delay has to run out before the removal applies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MainLooper.idleUntil(() -> icon() == R.drawable.browser);
        // Once the bookmark is removed, the drawer offers "Bookmark" again.
        assertEquals(View.VISIBLE, Screens.find(browser.getDrawer(), TextView.class, "Bookmark").getVisibility());
    }

    /** The icon of the page's row in the favorites list: a bookmark's bullet or a page's image (0: no row). */
    private int icon() {
        View row = Screens.row(favorites, URL);
        // Zero never equals a drawable id, so a missing row fails every icon comparison.
        if (row == null) return 0;
        boolean bullet = row.findViewById(R.id.wlistItemBullet).getVisibility() == View.VISIBLE;
        ImageView icon = row.findViewById(bullet ? R.id.wlistItemBulletImage : R.id.wlistItemImage);
        // Returns the resource id the drawable was loaded from, for comparing with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
