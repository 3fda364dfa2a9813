package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.widget.TextView;

import com.jalnetra.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Share, open on phone and Wi-Fi from the browser's drawer, with no phone connected.
@RunWith(RobolectricTestRunner.class)
public class BrowserDrawerTest {
    private static final String PAGE = "https://www.google.com/search?q=watch";

    @Test
    public void drawerSharesOpensOnPhoneAndOpensWifi() throws Exception {
        WibBrowserActivity browser = Screens.browse(PAGE);

        Screens.tap(browser, "Share");
        // The share intent carries the page URL as plain text.
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        // Opening the share intent shows a chooser with a "Message" entry.
        Activity chooser = Screens.open(share);
        assertNotNull(Screens.find(chooser.getWindow().getDecorView(), TextView.class, "Message"));

        Screens.tap(browser, "Open on phone");
        // Even with no phone connected, the open-on-phone confirmation animation starts.
        Intent confirm = shadowOf(browser).getNextStartedActivity();
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
                confirm.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, -1));

        Screens.tap(browser, "Wi-Fi");
        // The toast comes after a delay, so the clock is moved one second before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Install the Wi-Fi manager", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(browser).getNextStartedActivity();
        // The Wi-Fi manager is offered through a market: link naming its package as id.
        assertEquals("market", store.getData().getScheme());
        assertEquals("com.jalnetra.wearwifi", store.getData().getQueryParameter("id"));
    }
}
