/*
 * Shows a checkbox list built from parallel text and value arrays and keeps the set of checked
 * values in a preferences file named by the caller. show packs the currently selected values, the
 * file name, the preference name, an icon and the arrays into the intent. getPreferences rebuilds
 * the checkboxes from those extras and keeps them in a field. onPreferenceChanged reads that field
 * on each change to write the full checked set under the preference name and pass it on to the
 * base class.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jalnetra.util.IntentHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Allows selecting multiple options. */
public class MultiSelectListPreferenceActivity extends WearPreferencesActivityBase {

	private static final String EXTRA_ICON = "EXTRA_ICON";
	private static final String EXTRA_TEXTS = "EXTRA_TEXTS";
	private static final String EXTRA_VALUES = "EXTRA_VALUES";
	private static final String EXTRA_PREFERENCES_FILE_NAME = "EXTRA_PREFERENCES_FILE_NAME";
	public static final String EXTRA_PREF_VALUES = "EXTRA_PREF_VALUES";
	public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";
	/**
	 * Filled by getPreferences and read by onPreferenceChanged; every entry is a
	 * CheckBoxPreference, which the cast there depends on.
	 */
	private List<Preference> preferences;

	public static void show(Activity activity, int request, String prefName, String preferencesFileName, HashSet<String> prefValues, String[] prefValuesVariants,
			String[] prefTexts, int icon) {
		show(activity, request, prefName, preferencesFileName, prefValues, prefValuesVariants, prefTexts, activity.getResources().getDrawable(icon));
	}

	public static void show(Activity activity, int request, String prefName, String preferencesFileName, HashSet<String> prefValues, String[] prefValuesVariants,
			String[] prefTexts, Drawable icon) {
		Intent intent = new Intent(activity, MultiSelectListPreferenceActivity.class);
		// Written with IntentHelper and read back in getPreferences with IntentHelper.getObject
		// under the same key.
		IntentHelper.putExtra(intent, EXTRA_PREF_VALUES, prefValues);
		intent.putExtra(EXTRA_PREFERENCES_FILE_NAME, preferencesFileName);
		intent.putExtra(EXTRA_PREF_NAME, prefName);
		intent.putExtra(EXTRA_ICON, icon instanceof BitmapDrawable? ((BitmapDrawable) icon).getBitmap(): null);
		intent.putExtra(EXTRA_TEXTS, prefTexts);
		intent.putExtra(EXTRA_VALUES, prefValuesVariants);
		activity.startActivityForResult(intent, request);
	}

	@Override
	protected List<Preference> getPreferences() {
		Intent intent = getIntent();
		Bitmap icon = intent.getParcelableExtra(EXTRA_ICON);
		HashSet<String> prefValues = (HashSet<String>) IntentHelper.getObject(getIntent(), EXTRA_PREF_VALUES);
		String[] prefValuesVariants = intent.getStringArrayExtra(EXTRA_VALUES);
		String[] prefTexts = intent.getStringArrayExtra(EXTRA_TEXTS);

		preferences = new ArrayList<Preference>();
		for (int i = 0; i < prefTexts.length; i++) {
			CheckBoxPreference preference = new CheckBoxPreference(this);
			preference.setTitle(prefTexts[i]);
			preference.setIcon(new BitmapDrawable(icon));
			preference.setKey(prefValuesVariants[i]);
			// A box starts checked when its value is in the passed set: variants {"a","b","c"}
			// with the set {"b"} check only the second row. The set must be non-null.
			preference.setChecked(prefValues.contains(prefValuesVariants[i]));
			preferences.add(preference);
		}
		return preferences;
	}

	@Override
	protected String getPreferencesFile() {
		return getIntent().getStringExtra(EXTRA_PREFERENCES_FILE_NAME);
	}

	@Override
	protected void onPreferenceChanged(String key, Object newValue) {
		// The incoming key is replaced by the preference name from the intent, so the stored entry
		// is keyed by that name rather than by one row's value.
		key = getIntent().getStringExtra(EXTRA_PREF_NAME);
		// The set is rebuilt from the state of all boxes, so the stored entry reflects every box,
		// not only the one that changed.
		Set<String> values = new HashSet<String>();
		for (Preference p : preferences) {
			CheckBoxPreference checkBox = (CheckBoxPreference) p;
			if (checkBox.isChecked())
				values.add(checkBox.getKey());
		}
		// commit writes synchronously before the base class is told, and the base class receives
		// the whole set instead of the single row's value.
		getPrefs().edit().putStringSet(key, values).commit();
		super.onPreferenceChanged(key, values);
	}
}
