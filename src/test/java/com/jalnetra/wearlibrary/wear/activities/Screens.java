package com.jalnetra.wearlibrary.wear.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.MainLooper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user does with the library's screens: open the one asked for, tap texts, read the result. */
final class Screens {

    /** Starts the screen last asked for (from any activity), as Android would. */
    static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        MainLooper.settle();
        return activity;
    }

    /** The screen finished with RESULT_OK: its result as the caller receives it. */
    static Intent result(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** Taps the text on screen: the view, or the row of the list it is in. */
    static void click(Activity activity, String text) throws Exception {
        View view = shown(activity, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        MainLooper.settle();
    }

    static TextView shown(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), TextView.class, text);
        if (view == null) {
            throw new AssertionError("not on screen: " + text);
        }
        return view;
    }

    /** The first view of the type shown (with the text, if one is given). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
