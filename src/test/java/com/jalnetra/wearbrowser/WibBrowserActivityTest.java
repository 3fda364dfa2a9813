package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WibBrowserActivityTest {

    @Test
    public void loadsAPageAndListsItInHistory() throws Exception {
        final String url = "https://www.bbc.com/sport";
        final WibBrowserActivity browser = Robolectric.buildActivity(WibBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // Loading is asynchronous, so the progress bar and connection icon are checked only once
        // the active browser reports the requested URL.
        MainLooper.idleUntil(() -> url.equals(browser.getActiveBrowser().getPageUrl()));
        assertEquals(View.GONE, browser.findViewById(R.id.shellProgressBar).getVisibility());
        assertNotNull(((ImageView) browser.findViewById(R.id.shellConIcon)).getDrawable());

        Context app = RuntimeEnvironment.getApplication();
        // Favorites is opened through the launcher intent, as a user would open it. The visited
        // page must show up there as a row.
        final FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The history row appears asynchronously after the page loads.
        MainLooper.idleUntil(() -> Screens.row(favorites, url) != null);
        // Tapping the row must start the browser with the row's URL as the intent data.
        Screens.row(favorites, url).performClick();
        assertEquals(url, Screens.started(WibBrowserActivity.class).getDataString());
    }
}
