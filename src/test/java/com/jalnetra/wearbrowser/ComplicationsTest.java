package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A bookmark chosen for the website complication, then the data both complication providers give.
@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest {

    @Test
    public void chosenBookmarkFeedsWebsiteComplication() throws Exception {
        // Started with the action the complication configuration uses.
        final Activity config = Robolectric.buildActivity(WebsiteComplicationConfigActivity.class,
                new Intent("com.jalnetra.wearbrowser.CONFIG_WEBSITE_COMPLICATION")).setup().get();
        // The bookmark list fills asynchronously, so this waits for the row before tapping it.
        MainLooper.idleUntil(() -> Screens.find(config.getWindow().getDecorView(), TextView.class, "TechCrunch") != null);
        Screens.tap(config.getWindow().getDecorView(), "TechCrunch");
        // Choosing finishes the screen with RESULT_OK, which marks the complication as configured.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        ComplicationManager manager = new ComplicationManager();
        Robolectric.buildService(WebsiteComplication.class).create().get()
                .onComplicationUpdate(7, ComplicationData.TYPE_SHORT_TEXT, manager);
        ComplicationData website = manager.getComplicationData(7);
        // The short text is fixed, so the time passed to getText (0) does not change it.
        assertEquals("TechCrunch", website.getShortText().getText(config, 0).toString());
        assertEquals(R.drawable.action_browser, website.getIcon().getResId());
        Intent tap = shadowOf(website.getTapAction()).getSavedIntent();
        assertEquals(WibBrowserActivity.class.getName(), tap.getComponent().getClassName());
        // A tap opens the browser on the chosen bookmark's URL.
        assertEquals("http://techcrunch.com/", tap.getDataString());

        Robolectric.buildService(BrowserComplication.class).create().get()
                .onComplicationUpdate(8, ComplicationData.TYPE_ICON, manager);
        ComplicationData browser = manager.getComplicationData(8);
        assertEquals(R.drawable.action_browser, browser.getIcon().getResId());
        Intent launch = shadowOf(browser.getTapAction()).getSavedIntent();
        // A tap on the browser complication opens the app's launcher activity, not a page.
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(
                RuntimeEnvironment.getApplication().getPackageName()).getComponent(), launch.getComponent());
    }
}
