package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Test
    public void typedTextGivesASearchEntryThatOpensTheBrowser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No active network, so the online suggestions cannot load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final FavoritesActivity activity = Screens.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        activity.findViewById(R.id.inputOptionsSearchIcon).performClick();
        // The search icon and then the keyboard icon bring up the typing keyboard.
        activity.findViewById(R.id.inputOptionsKeyboardIcon).performClick();
        for (String key : new String[] {"b", "b", "c"}) {
            Screens.tap(activity.getKeyboard(), key);
        }
        // Rows update after typing, so this waits for the entry for "bbc".
        MainLooper.idleUntil(() -> Screens.row(activity, "bbc") != null);
        // Offline, the suggestions fail quietly: the search entry for the typed text stays.
        MainLooper.settle();
        // The matching bookmark still shows with no network.
        assertNotNull(Screens.row(activity, "BBC News"));
        View entry = Screens.row(activity, "bbc");
        assertNotNull(entry);
        entry.performClick();

        WibBrowserActivity browser = Screens.open(Screens.started(WibBrowserActivity.class));
        // The search entry uses https and sets hl to the default locale's language.
        assertEquals("https://www.google.com/search?hl=" + Locale.getDefault().getLanguage() + "&q=bbc",
                browser.getActiveBrowser().getPageUrl());
    }
}
