/*
 * Shows a single-choice list built from parallel text and value arrays passed in the launching
 * intent, and returns the picked value to the caller. A caller starts it through one of the show
 * overloads and reads EXTRA_PREF_NAME and EXTRA_PREF_VALUE in onActivityResult. getPreferences and
 * getPreferencesTitle override the base-class hooks that supply the rows and heading.
 * onPreferenceClick reports the preference name that getPreferences stored, so it relies on that
 * method having run first.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.List;

/** Allows picking option from a list. */
public class ListPreferenceActivity extends WearPreferencesActivityBase {

	private static final String EXTRA_ICON = "EXTRA_ICON";
	private static final String EXTRA_TEXTS = "EXTRA_TEXTS";
	private static final String EXTRA_VALUES = "EXTRA_VALUES";
	public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";
	public static final String EXTRA_PREF_VALUE = "EXTRA_PREF_VALUE";
	public static final String EXTRA_PREF_TITLE = "EXTRA_PREF_TITLE";
	private String prefValue;
	private String prefName;

	public static void show(Activity activity, int request, String title, String prefName, String prefValue, String[] prefValues,
			String[] prefTexts, int icon) {
		// Resolves the resource id to a drawable and delegates, so only a BitmapDrawable resource
		// keeps its icon.
		show(activity, request, title, prefName, prefValue, prefValues, prefTexts, activity.getResources().getDrawable(icon));
	}

	public static void show(Activity activity, int request, String title, String prefName, String prefValue, String[] prefValues,
			String[] prefTexts, Drawable icon) {
		Intent intent = new Intent(activity, ListPreferenceActivity.class);
		intent.putExtra(EXTRA_PREF_VALUE, prefValue);
		intent.putExtra(EXTRA_PREF_TITLE, title);
		intent.putExtra(EXTRA_PREF_NAME, prefName);
		// Only a bitmap is put in the intent, so any other drawable type is sent as null.
		intent.putExtra(EXTRA_ICON, icon instanceof BitmapDrawable? ((BitmapDrawable) icon).getBitmap(): null);
		intent.putExtra(EXTRA_TEXTS, prefTexts);
		intent.putExtra(EXTRA_VALUES, prefValues);
		activity.startActivityForResult(intent, request);
	}

	@Override
	protected void onPreferenceClick(Preference preference) {
		super.onPreferenceClick(preference);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PREF_NAME, prefName);
		// Each row's key is the value at the same index, so with texts {"Small","Large"} and
		// values {"s","l"} tapping Large returns "l".
		intent.putExtra(EXTRA_PREF_VALUE, preference.getKey());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected List<Preference> getPreferences() {
		Intent intent = getIntent();
		prefValue = intent.getStringExtra(EXTRA_PREF_VALUE);
		prefName = intent.getStringExtra(EXTRA_PREF_NAME);

		Bitmap icon = intent.getParcelableExtra(EXTRA_ICON);
		String[] prefValues = intent.getStringArrayExtra(EXTRA_VALUES);
		String[] prefTexts = intent.getStringArrayExtra(EXTRA_TEXTS);

		List<Preference> preferences = new ArrayList<Preference>();
		// One row per entry of the texts array; the values array must be at least as long, since
		// index i is read from both, and every row gets the same icon.
		for (int i = 0; i < prefTexts.length; i++) {
			Preference preference = new Preference(this);
			preference.setTitle(prefTexts[i]);
			preference.setIcon(new BitmapDrawable(icon));
			preference.setKey(prefValues[i]);
			preferences.add(preference);
		}
		return preferences;
	}

	@Override
	protected String getPreferencesTitle() {
		return getIntent().getStringExtra(EXTRA_PREF_TITLE);
	}
}
