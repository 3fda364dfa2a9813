package com.jalnetra.wear.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalnetra.wearbrowser.R;
import com.jalnetra.wearbrowser.WibBrowserActivity;

import org.chromium.content_shell.Shell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The browser started as the app starts it, on the stand-in for Chromium's native content shell;
// back and forward through the bubbles that scrolling to the page's top brings.
@RunWith(RobolectricTestRunner.class)
public class BrowserShellTest {
    /**
     * A URL the browser treats as free, so no site lock covers the page.
     */
    private static final String FIRST = "https://www.google.com/";
    private static final String SECOND = "https://www.bing.com/";
    /**
     * Holds "url …" and "loaded …" events in arrival order. assertLoaded clears it, so each check
     * sees exactly one load.
     */
    private final List<String> reported = new ArrayList<>();
    private Browser browser;

    @Test
    public void loadsUrlsAndGoesBackAndForward() throws Exception {
        ActivityController<WibBrowserActivity> controller = Robolectric.buildActivity(
                WibBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(FIRST))).setup();
        // Runs the first load's callbacks before the URL and title are read.
        shadowOf(Looper.getMainLooper()).idle();
        browser = controller.get().getActiveBrowser();
        assertEquals(FIRST, browser.getPageUrl());
        assertEquals(FIRST, browser.getPageTitle());

        // Hear what reaches the listener WibBrowserView registered, still passing everything on.
        Field field = Shell.class.getDeclaredField("browserListener");
        // The field name must match Shell's private field; if it is renamed, this line throws
        // NoSuchFieldException.
        field.setAccessible(true);
        final BrowserListener viewListener = (BrowserListener) field.get(browser.getShell());
        // Installed after the first load, so that load never reaches reported.
        browser.setBrowserListener(new BrowserListener() {
            public void aboutToShowSoftKeyboard1() { viewListener.aboutToShowSoftKeyboard1(); }
            public void didFinishLoad1(String url) { reported.add("loaded " + url); viewListener.didFinishLoad1(url); }
            public void didFinishInitialization() { viewListener.didFinishInitialization(); }
            public void onUpdateUrl1(String url) { reported.add("url " + url); viewListener.onUpdateUrl1(url); }
            public void onLoadProgressChanged1(double progress) { viewListener.onLoadProgressChanged1(progress); }
            public void onScrollOffsetOrExtentChanged(int x, int y) { viewListener.onScrollOffsetOrExtentChanged(x, y); }
        });

        // A new intent on the running activity loads SECOND into the same browser, giving it two
        // history entries.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SECOND)));
        assertLoaded(SECOND);
        assertTrue(browser.canGoBack());
        assertFalse(browser.canGoForward());

        // Scrolling the page down and back to its top shows the back bubble.
        View back = controller.get().findViewById(R.id.shellBackButton);
        View forward = controller.get().findViewById(R.id.shellForwardButton);
        // Down at y 300, up to 200, back to 300, 20 ms apart. The page leaves its top and returns
        // to it.
        drag(controller.get(), 300, 200, 300, 300);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, forward.getVisibility());

        back.performClick();
        assertLoaded(FIRST);
        assertFalse(browser.canGoBack());
        assertTrue(browser.canGoForward());
        // After going back only forward remains, so once the wait has passed the back bubble is
        // gone.
        assertBubbles(View.GONE, View.VISIBLE, back, forward);

        forward.performClick();
        assertLoaded(SECOND);
        assertFalse(browser.canGoForward());
        assertBubbles(View.GONE, View.GONE, back, forward);

        controller.pause().stop().destroy();
        // Destroying the activity must also end the shell.
        assertFalse(browser.isAlive());
    }

    // A finger moving over the page through the given heights.
    private static void drag(Activity activity, float... ys) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first height is DOWN, the last is UP and any between are MOVE. With two heights
            // there is no MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x stays at 150; only the height changes.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, 150, ys[i], 0));
        }
    }

    // A bubble with no more steps to take goes a second after the tap.
    private static void assertBubbles(int backVisibility, int forwardVisibility, View back, View forward) {
        // 1300 ms covers the one-second hide with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(backVisibility, back.getVisibility());
        assertEquals(forwardVisibility, forward.getVisibility());
    }

    private void assertLoaded(String url) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events, with the URL update before the finished load. Any extra callback
        // fails here.
        assertEquals(Arrays.asList("url " + url, "loaded " + url), reported);
        assertEquals(url, browser.getPageUrl());
        reported.clear();
    }
}
