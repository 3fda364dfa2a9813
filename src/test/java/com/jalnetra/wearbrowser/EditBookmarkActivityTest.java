package com.jalnetra.wearbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditBookmarkActivityTest {
    private FavoritesActivity favorites;

    @Test
    public void renamesAndDeletesABookmarkFromALongPress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        favorites = Robolectric.buildActivity(FavoritesActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Favorites load asynchronously; this waits until the "eBay" row exists.
        MainLooper.idleUntil(() -> Screens.row(favorites, "eBay") != null);

        final EditBookmarkActivity edit = edit("eBay");
        EditText name = edit.findViewById(R.id.wearEditText);
        // The touch gives the field focus, so the keyboard types into it.
        Screens.touch(name, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // Backspace has no label, so it is found by its icon. One press leaves the field empty, as
        // checked below.
        Screens.touch(key(edit.getKeyboard(), R.drawable.key_bkspc), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // An empty name is not saved: the screen stays.
        assertEquals("", name.getText().toString());
        Screens.tap(edit.getDrawer(), "Save");
        MainLooper.settle();
        // Waits past any delayed finish before checking that the screen stayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(edit.isFinishing());
        // Bookmark names are stored under "L_" plus the URL in the "Favorites" preferences. The
        // empty name left it unchanged.
        assertEquals("eBay", app.getSharedPreferences("Favorites", 0).getString("L_http://m.ebay.com/", null));
        for (String key : new String[] {"s", "h", "o", "p"}) {
            Screens.tap(edit.getKeyboard(), key);
        }
        Screens.tap(edit.getDrawer(), "Save");
        // Waits for the list to show the new name before the stored value is checked.
        MainLooper.idleUntil(() -> Screens.row(favorites, "shop") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(edit.isFinishing());
        assertEquals("shop", app.getSharedPreferences("Favorites", 0).getString("L_http://m.ebay.com/", null));

        final EditBookmarkActivity delete = edit("shop");
        Screens.tap(delete.getDrawer(), "Delete");
        // Robolectric only records started activities, so the overlay animation that Delete starts
        // is run here by hand.
        Robolectric.buildActivity(OverlayActionAnimation.class, Screens.started(OverlayActionAnimation.class)).setup();
        // Two seconds lets the overlay animation play out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MainLooper.idleUntil(() -> Screens.row(favorites, "shop") == null && delete.isFinishing());
    }

    /** Long-presses the bookmark in the middle of the favorites list and opens the screen that starts. */
    private EditBookmarkActivity edit(String bookmark) {
        View row = Screens.row(favorites, bookmark);
        ViewGroup list = favorites.findViewById(R.id.searchableList);
        long time = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the parent, so this is the row's middle in the list's
        // coordinates when the row is a direct child.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for the long-press timeout fires the long press before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // The recorded intent is replayed to get the edit screen the long press started.
        return Robolectric.buildActivity(EditBookmarkActivity.class, Screens.started(EditBookmarkActivity.class)).setup().get();
    }

    /** The keyboard's key that shows the icon. */
    private static View key(View view, int icon) {
        // Depth-first search; it returns the first matching view, or null if none has the icon.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), icon);
            if (found != null) return found;
        }
        return null;
    }
}
