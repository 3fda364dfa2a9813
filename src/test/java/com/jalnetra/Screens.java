package com.jalnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.wearbrowser.WibBrowserActivity;
import com.jalnetra.wearlibrary.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a user does with the app's screens: open them, find and tap what they show, read their result. */
public final class Screens {

    /** Starts the activity the intent names, as Android would, and lets its background work land. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name its component. setup() takes the activity through create, start,
        // resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        MainLooper.settle();
        return (T) activity;
    }

    /** Opens the browser on the URL, as a link would. */
    public static WibBrowserActivity browse(String url) throws Exception {
        // An explicit intent that still carries ACTION_VIEW and the URL, as a link would deliver
        // them.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), WibBrowserActivity.class));
    }

    /** Starts the screen last asked for (from any activity). */
    public static Activity next() throws Exception {
        // Takes the oldest started intent off the queue; with none started, opening it fails.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The intent of the activity of that class the app started last. */
    public static Intent started(Class<? extends Activity> activityClass) {
        // Drains the started intents in order, dropping those of other classes, and returns the
        // first match. Intents after the match stay queued.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(activityClass.getName())) return intent;
        }
        throw new AssertionError(activityClass.getSimpleName() + " was not started");
    }

    /** The screen finished with RESULT_OK: its result as the caller receives it. */
    public static Intent result(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** The first shown view of the type under root (with the text, if one is given), or null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // "Shown" means the view and all its ancestors are visible. The text must equal the whole
        // displayed text.
        if (type.isInstance(root) && root.isShown()
                && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Depth first, in child order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Texts of hidden views and of everything under them are left out.
        if (root instanceof TextView && root.isShown()) texts.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** The row of the screen's list that shows the text, or null. */
    public static View row(Activity activity, String text) {
        // Only rows the list currently has as children are searched.
        ViewGroup list = activity.findViewById(R.id.searchableList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the text shown under root, as the user would: its nearest clickable view. */
    public static void tap(View root, String text) {
        View view = find(root, TextView.class, text);
        if (view == null) throw new AssertionError("not on screen: " + text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Taps the text on the screen, then lets the work it starts land. */
    public static void tap(Activity activity, String text) throws Exception {
        tap(activity.getWindow().getDecorView(), text);
        MainLooper.settle();
    }

    /** Touches the view's middle with the given actions in turn (ACTION_DOWN, ACTION_UP...). */
    public static void touch(View view, int... actions) {
        long time = SystemClock.uptimeMillis();
        for (int action : actions) {
            // Every event shares one down time, so the actions form a single gesture. Coordinates
            // are the view's middle in its own frame.
            view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action,
                    view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
    }
}
