package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A search intent, resolved through the manifest, opens the browser on the search URL.
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void searchIntentOpensTheBrowserOnTheSearchUrl() throws Exception {
        // The query goes in the "query" extra, as a search intent carries it.
        Intent browse = search(new Intent(Intent.ACTION_SEARCH).putExtra("query", "fish & chips"));
        WibBrowserActivity browser = Screens.open(browse);
        // This search URL uses http and has no hl, unlike the launcher's search entry.
        assertEquals("http://www.google.com/search?q=fish%20%26%20chips", browser.getActiveBrowser().getPageUrl());

        // A spoken search carries its text in EXTRA_TEXT instead.
        Intent spoken = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(Intent.EXTRA_TEXT, "news");
        assertEquals("http://www.google.com/search?q=news", search(spoken).getDataString());
    }

    /** Starts the activity the system picks for the intent and returns the intent it starts. */
    private static Intent search(Intent intent) throws Exception {
        // Limiting the intent to this package makes resolveActivity pick the app's own handler.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName target = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        Activity activity = Robolectric.buildActivity(
                Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WibBrowserActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
