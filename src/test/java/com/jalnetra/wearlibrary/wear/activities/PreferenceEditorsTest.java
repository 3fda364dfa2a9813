/*
 * The preference editors and the settings mode switch are driven the way a user would drive them,
 * on a round watch configuration. A plain caller activity starts each screen, next() fetches the
 * activity just started, and touch and tap feed it input. The test then checks either the result
 * intent or the value stored in default shared preferences. Results from dialog activities are
 * handed back to settings by hand with receiveResult, and after that the looper is settled.
 */
package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.Screens.find;
import static com.jalnetra.Screens.next;
import static com.jalnetra.Screens.open;
import static com.jalnetra.Screens.result;
import static com.jalnetra.Screens.tap;
import static com.jalnetra.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalnetra.MainLooper;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearbrowser.SettingsActivity;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

// The preference editors as the settings open them: edit text, seek bar, multi-select, and the mode switch's confirmation.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w227dp-h227dp-round-watch-xhdpi")
public class PreferenceEditorsTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets its own freshly set-up
     * caller.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void editorsReturnOrStoreWhatTheUserEntered() throws Exception {
        // The field starts as "Wear", and the single key tap below appends "s" to give "Wears".
        EditTextPreferenceActivity.show(caller, 1, "name", "Wear");
        WearActivityBase edit = (WearActivityBase) next();
        // The field gets a down and an up touch before the key taps on the editor's keyboard.
        touch(find(edit.getWindow().getDecorView(), EditText.class, null), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        tap(edit.getKeyboard(), "s");
        tap(edit.getDrawer(), "Save");
        assertEquals("Wears", result(edit).getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_VALUE));
        assertEquals("name", result(edit).getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_NAME));

        // The suffix " px" is appended to the label, so the touch below is checked on screen as
        // "15 px" and in the result as 15.
        SeekBarPreferenceActivity.show(caller, "size", "Size", " px", null, 10, 25, 5, 5, 2);
        WearActivityBase seek = (WearActivityBase) next();
        touch(find(seek.getWindow().getDecorView(), SeekBar.class, null), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertNotNull(find(seek.getWindow().getDecorView(), TextView.class, "15 px"));
        tap(seek.getDrawer(), "Save");
        assertEquals(15, result(seek).getIntExtra(SeekBarPreferenceActivity.EXTRA_CURRENT_VALUE, 0));
        assertEquals("size", result(seek).getStringExtra(SeekBarPreferenceActivity.EXTRA_PREF_KEY));

        // The caller handles no result for it: the editor stores the set itself.
        MultiSelectListPreferenceActivity.show(caller, 3, "sites", null, new HashSet<>(Arrays.asList("a")),
                new String[] {"a", "b", "c"}, new String[] {"Alpha", "Beta", "Gamma"}, R.drawable.action_check);
        // The initial set is {"a"}: tapping Beta adds "b" and tapping Alpha removes "a", which
        // leaves {"b"}.
        Activity multi = next();
        tap(multi, "Beta");
        tap(multi, "Alpha");
        // No result is delivered here, so the set is read straight from the caller's default
        // shared preferences.
        assertEquals(Collections.singleton("b"), DefaultSharedPreferences.get(caller).getStringSet("sites", null));
    }

    @Test
    public void modeSwitchChangesTheModeOnceConfirmed() throws Exception {
        // The licence state is set before the settings screen opens.
        LicenseState.updateLicenseState(caller, true, false);
        // This adds a peer node, so a phone is present when the switch asks to go to companion
        // mode.
        Wearable.addPeerNode("phone", "Phone", new ContextWrapper(caller), new WearableListenerService() { }, "jalnetra_phone");
        SettingsActivity settings = open(new Intent(caller, SettingsActivity.class));
        // The app starts out standalone, so the first confirmed switch must ask the companion
        // question.
        assertTrue(WatchApp.runStandalone(caller));
        // cancelled: no change is reported
        tap(settings, settings.getString(R.string.settings_mode_standalone));
        // The tap opened a confirmation activity, and its Cancel button sets a cancelled result.
        Activity cancelled = next();
        cancelled.findViewById(R.id.dialogButtonCancel).performClick();
        // The dialog's result is passed to settings by the test itself, and settings then reports
        // RESULT_CANCELED.
        shadowOf(settings).receiveResult(cancelled.getIntent(), Activity.RESULT_CANCELED, shadowOf(cancelled).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Confirming from standalone moves to companion mode, so runStandalone turns false.
        confirm(settings, R.string.settings_mode_change_companion_question);
        assertFalse(WatchApp.runStandalone(caller));
        // Switching back asks the standalone question and records it as the user's own choice.
        confirm(settings, R.string.settings_mode_change_standalone_question);
        assertTrue(CompanionApp.userChoiceStandalone(caller));
        assertTrue(WatchApp.runStandalone(caller));
    }

    /** Taps the mode switch and confirms the question it asks. */
    private static void confirm(Activity settings, int question) throws Exception {
        tap(settings, settings.getString(R.string.settings_mode_standalone));
        Activity confirm = next();
        // The assertion fails unless the dialog shows exactly the expected question string.
        assertNotNull(find(confirm.getWindow().getDecorView(), TextView.class, confirm.getString(question)));
        confirm.findViewById(R.id.dialogButtonOk).performClick();
        // The OK button's result intent is what settings receives, just as in the cancelled case.
        shadowOf(settings).receiveResult(confirm.getIntent(), Activity.RESULT_OK, result(confirm));
        // Settling runs the work that settings posts, so the caller's assertions see the new mode.
        MainLooper.settle();
    }
}
