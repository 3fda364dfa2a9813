package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Share, open on phone and Wi-Fi from the browser's drawer, with no phone connected.
@RunWith(RobolectricTestRunner.class)
public class BrowserDrawerTest {
    private static final String PAGE = "https://www.google.com/search?q=watch";

    @Test
    public void drawerSharesOpensOnPhoneAndOpensWifi() throws Exception {
        WibBrowserActivity browser = Robolectric.buildActivity(WibBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup().get();
        MainLooper.settle();

        tap(browser, "Share");
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        Activity chooser = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        MainLooper.settle();
        assertNotNull(find(chooser.getWindow().getDecorView(), "Message"));

        tap(browser, "Open on phone");
        Intent confirm = shadowOf(browser).getNextStartedActivity();
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
                confirm.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, -1));

        tap(browser, "Wi-Fi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Install the Wi-Fi manager", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(browser).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        assertEquals("com.jalnetra.wearwifi", store.getData().getQueryParameter("id"));
    }

    /** Taps the view showing the text, as the user would: its nearest clickable view. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
