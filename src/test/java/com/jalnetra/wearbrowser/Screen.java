package com.jalnetra.wearbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** Finds what the user sees on a screen and touches it. */
final class Screen {

    /** The shown view under root whose text is the given one, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the screen's list that shows the text, or null. */
    static View row(Activity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.searchableList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** Touches the view's middle with the given actions in turn (ACTION_DOWN, ACTION_UP...). */
    static void touch(View view, int... actions) {
        long time = SystemClock.uptimeMillis();
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action,
                    view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }

    /** The intent of the activity of that class the app started last, as Android would start it. */
    static Intent started(Class<? extends Activity> activityClass) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(activityClass.getName())) return intent;
        }
        throw new AssertionError(activityClass.getSimpleName() + " was not started");
    }
}
