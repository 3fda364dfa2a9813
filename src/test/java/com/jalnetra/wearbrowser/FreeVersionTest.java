package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;
import com.jalnetra.wearlibrary.wear.activities.WearShopActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The unpaid app locks non-free sites; the lock opens the shop, where billing is unavailable.
@RunWith(RobolectricTestRunner.class)
public class FreeVersionTest {

    @Test
    public void nonFreeSiteIsLockedAndTheLockOpensTheShop() throws Exception {
        // A free search page shows no lock.
        View freeLock = Screens.browse("https://www.google.com/search?q=watch").findViewById(R.id.shellSiteLockOverlay);
        assertEquals(View.GONE, freeLock.getVisibility());

        WibBrowserActivity browser = Screens.browse("https://www.example.com/");
        View lock = browser.findViewById(R.id.shellSiteLockOverlay);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(browser.getString(R.string.free_version),
                ((TextView) browser.findViewById(R.id.shellSiteLockText)).getText().toString());

        lock.performClick();
        // Tapping the lock starts the shop.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(WearShopActivity.class.getName(), intent.getComponent().getClassName());
        final Activity shop = Robolectric.buildActivity(WearShopActivity.class, intent).setup().get();
        final TextView error = shop.findViewById(com.jalnetra.wearlibrary.R.id.shopErrorMessage);
        // The shop reports billing trouble asynchronously, so this waits for the error to show.
        MainLooper.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("This app does not have in-app billing permission. Please enable it.", error.getText().toString());
        assertEquals(View.GONE, shop.findViewById(com.jalnetra.wearlibrary.R.id.shopView).getVisibility());
        // With billing unavailable, the app stays on the free version.
        assertFalse(LicenseState.isFullVersion(shop));
    }
}
