/*
 * Builds the keyboard settings screen by handing four preferences to WearPreferencesActivityBase,
 * which shows them under the keyboard_prefs title. There is one language list and three
 * checkboxes, for small keys, predictions and touch feedback. Each preference has its own storage
 * key and default value.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings activity for the keyboard: language, key size, predictions and touch feedback.
 */
public class KeyboardSettingsActivity extends WearPreferencesActivityBase {

    /**
     * Uses request code 0.
     */
    public static void show(Context context) {
        show(context, 0);
    }

    /**
     * Activities start this screen for a result with intentCode; any other context starts it with
     * a plain startActivity and gets no result.
     */
    public static void show(Context context, int intentCode) {
        Intent intent = new Intent(context, KeyboardSettingsActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, intentCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected String getPreferencesTitle() {
        return getResources().getString(R.string.keyboard_prefs);
    }

    @Override
    protected List<Preference> getPreferences() {
        ListPreference languages = new ListPreference(this);
        languages.setKey("keyboard_language");
        languages.setTitle(R.string.keyboard_pref_language);
        List<String> names = new ArrayList<String>();
        // Names are added in KEYBOARDS order, so entry i labels value KEYBOARDS[i] when both
        // arrays are set below.
        for (String keyboard : Keyboard.KEYBOARDS)
            names.add(Keyboard.getKeyboardName(this, keyboard));
        languages.setEntries(names.toArray(new String[names.size()]));
        languages.setEntryValues(Keyboard.KEYBOARDS);
        // The default is the keyboard returned by Keyboard.getSystemKeyboard.
        languages.setDefaultValue(Keyboard.getSystemKeyboard());
        languages.setIcon(R.drawable.action_keyboard);

        CheckBoxPreference smallKeys = new CheckBoxPreference(this);
        smallKeys.setKey("keyboard_small_keys");
        smallKeys.setTitle(R.string.keyboard_pref_small_keys);
        // Defaults: small keys off, predictions on, touch feedback on.
        smallKeys.setDefaultValue(false);
        smallKeys.setIcon(R.drawable.action_format_size);

        CheckBoxPreference predictions = new CheckBoxPreference(this);
        predictions.setKey("keyboard_predictions");
        predictions.setTitle(R.string.keyboard_pref_predictions);
        predictions.setDefaultValue(true);
        predictions.setIcon(R.drawable.action_abc);

        CheckBoxPreference touchFeedback = new CheckBoxPreference(this);
        touchFeedback.setKey("keyboard_touch_feedback");
        touchFeedback.setTitle(R.string.keyboard_pref_vibrate);
        touchFeedback.setDefaultValue(true);
        touchFeedback.setIcon(R.drawable.action_vibrate2);

        // The list order sets the display order, so predictions appears before small keys even
        // though it is built after them.
        return Arrays.asList(new Preference[]{languages, predictions, smallKeys, touchFeedback});
    }

}
