package com.jalnetra.wearbrowser;

import static com.jalnetra.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.wear.activities.ListPreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.WearShopActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// Settings from the launcher's drawer: the free version opens the shop, the full one the editors.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpenTheShopUnpaidAndTheThemeEditorLicensed() throws Exception {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Lets the launcher finish loading before its drawer is tapped.
        MainLooper.settle();
        tap(favorites, "Settings");
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // Without a license, Theme opens the shop.
        tap(settings, "Theme");
        assertEquals(WearShopActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // After the license update, the same tap opens the list editor for a result.
        LicenseState.updateLicenseState(settings, true, false);
        tap(settings, "Theme");
        ShadowActivity.IntentForResult editor = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ListPreferenceActivity.class.getName(), editor.intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ListPreferenceActivity.class, editor.intent).setup().get();
        tap(list, "Dark");
        // Robolectric does not pass results between activities, so the list's result is handed
        // back by hand.
        shadowOf(settings).receiveResult(editor.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(settings).getString("app_theme", null));
        // Settings itself finishes with RESULT_OK after the change.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
