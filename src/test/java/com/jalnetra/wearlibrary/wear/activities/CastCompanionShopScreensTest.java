package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.Screens.find;
import static com.jalnetra.Screens.next;
import static com.jalnetra.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.WearShopHelper;
import com.jalnetra.wearlibrary.wear.views.WearListView;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The Chromecast chooser, the companion-app install screen and the older shop, opened as a caller opens them.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class CastCompanionShopScreensTest {
    /**
     * A field initializer, so JUnit gives each test a fresh caller. Screens started from it are
     * picked up with next().
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void chromecastChooserKeepsSearchingWhileNoDeviceIsFound() throws Exception {
        ChromecastDeviceChooserActivity.show(caller);
        Activity chooser = next();
        // Robolectric finds no cast device, so the progress indicator keeps showing.
        assertTrue(find(chooser.getWindow().getDecorView(), ProgressBar.class, null).isShown());
        WearListView devices = find(chooser.getWindow().getDecorView(), WearListView.class, null);
        // While searching, the list holds one null item rather than none.
        assertEquals(1, devices.getListAdapter().getItemCount());
        assertNull(devices.getListAdapter().getItem(0));
    }

    @Test
    public void companionInstallStoresTheStandaloneChoice() throws Exception {
        CompanionAppInstallActivity.show(caller, 1, R.string.install_companion_app_open_on_phone, false);
        Activity install = next();
        assertNotNull(find(install.getWindow().getDecorView(), TextView.class,
                install.getString(R.string.install_companion_app_install)));
        // No standalone choice is stored before the tap.
        assertFalse(CompanionApp.userChoiceStandalone(install));
        tap(install, install.getString(R.string.insttall_companion_app_standalone));
        // The tap both closes the screen and stores the choice.
        assertTrue(install.isFinishing());
        assertTrue(CompanionApp.userChoiceStandalone(install));

        // With the phone in reach, the screen closes itself.
        Wearable.addPeerNode("phone", "Phone", new ContextWrapper(caller), new WearableListenerService() { }, "jalnetra_phone");
        // A new request code, and this time a phone node is present.
        CompanionAppInstallActivity.show(caller, 2, R.string.install_companion_app_open_on_phone, true);
        // The screen finishes on its own instead of waiting for a tap.
        assertTrue(next().isFinishing());
    }

    @Test
    public void olderShopReportsBillingUnavailableAndStaysUnpaid() throws Exception {
        // Granted up front, so the error shown is the one for the missing Play Store, which the
        // Robolectric environment lacks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        WearShopHelper.init(RuntimeEnvironment.getApplication());
        WearShopHelper.openShop(caller, "test");
        Activity shop = next();
        assertEquals("Google Play store is not installed. Please install it and restart the app.",
                ((TextView) shop.findViewById(R.id.shopErrorMessage)).getText().toString());
        shop.findViewById(R.id.shopFullVersionView).performClick();
        // Lets any purchase attempt finish before the licence is read.
        MainLooper.settle();
        // A failed purchase leaves the app unpaid.
        assertFalse(LicenseState.isFullVersion(shop));
    }
}
