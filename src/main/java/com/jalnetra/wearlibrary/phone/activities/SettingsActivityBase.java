/*
 * Base screen for a settings page: subclasses supply the preference XML, an optional preferences
 * file name, titles and callbacks, and this class inflates the tree, keeps summaries in step with
 * stored values and forwards changes. Each stored change while the screen is resumed refreshes the
 * summaries, and 200 ms later tells ApplicationSettings and the subclass hook. The custom file
 * name is applied in onCreate and onResume and reset to the package default in onStop. A save hook
 * runs on stop once any change was handled.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.phone.util.VibrationPreference;

import java.util.Set;

public abstract class SettingsActivityBase extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set by any handled preference change; makes onStop call onSavePreferences.
	 */
	private boolean changed;
	/**
	 * True only between onResume and onPause; change events outside that window are ignored.
	 */
	private boolean isRunning;
	/**
	 * False while defaults and the XML are applied, so onVibrationSettingChanged drops calls that
	 * arrive during inflation.
	 */
	private boolean isInitialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_settings );

		changed = false;

		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// the subclass's named file rather than the default one.
		setPreferencesFile();

		isInitialized = false;
		PreferenceManager.setDefaultValues( this, getPreferencesXml(), false );
		addPreferencesFromResource(getPreferencesXml());
		isInitialized = true;

		Toolbar toolbar = (Toolbar) findViewById( R.id.settingsToolbar );
		toolbar.setTitle( getSettingsTitle() );
		if (getSettingsSubTitle() != null)
			toolbar.setSubtitle(getSettingsSubTitle());
		setSupportActionBar( toolbar );

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowHomeEnabled( true );

		// Let an attached preference's change update the summary.
		getPreferenceManager()
				.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener( this );

		// Walks the whole tree: click hooks first, then summaries built from the stored values.
		setOnClickListeners(getPreferenceScreen());
		fillSummaries(getPreferenceScreen());
	}

	protected abstract int getPreferencesXml();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getSettingsTitle();
	protected abstract String getSettingsSubTitle();


	private void setOnClickListeners(PreferenceGroup parent) {
		for (int i=0; i<parent.getPreferenceCount(); i++) {
			final Preference pref = parent.getPreference( i );

			// Exact class match, so only plain Preference rows report clicks through
			// onClickPreference; list, text and other subclasses keep their own click behaviour.
			if (pref.getClass() == Preference.class)
				pref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						onClickPreference(pref.getKey());
						return true;
					}
				} );

			if (pref instanceof PreferenceGroup)
				setOnClickListeners((PreferenceGroup) pref);
		}
	}

	/**
	 * Rebuilds the summary of each supported preference under parent from stored values, recursing
	 * into nested groups.
	 */
	private void fillSummaries(PreferenceGroup parent) {
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();

		for (int i=0; i<parent.getPreferenceCount(); i++) {
			Preference pf = parent.getPreference( i );

			if (pf instanceof EditTextPreference) {
				String val = pref.getString( pf.getKey(), "" );

				// Shows at most two non-blank trimmed lines, adding an ellipsis line when a third
				// exists: "a\n\n b\nc\nd" becomes "a\nb\n…". Text made only of blank lines yields
				// an empty summary, not "not set".
				if (val.length() != 0) {
					String[] lines = val.split("\n");

					StringBuilder sb = new StringBuilder();
					int cnt = 1;
					for (String line : lines) {
						if (line.trim().length() > 0) {

							if (sb.length() > 0)
								sb.append( "\n" );

							if (cnt++ >= 3) {
								sb.append("\u2026");
								break;
							}

							sb.append(line.trim());
						}
					}

					pf.setSummary( sb.toString() );

				} else {
					pf.setSummary( getString(R.string.not_set) );
				}

			} else if (pf instanceof VibrationPreference) {

				// Checked before the generic ListPreference branch so a value matching no entry
				// shows the user-pattern text instead of "user defined"; the cast relies on it
				// being a ListPreference.
				CharSequence entry = ((ListPreference) pf).getEntry();
				if (entry != null)
					pf.setSummary(entry);
				else
					pf.setSummary(R.string.user_pattern);

			} else if (pf instanceof ListPreference) {

				CharSequence entry = ((ListPreference) pf).getEntry();
				if (entry != null)
					pf.setSummary(entry);
				else
					pf.setSummary(R.string.user_defined);

			} else if (pf instanceof MultiSelectListPreference) {
				MultiSelectListPreference lp = (MultiSelectListPreference) pf;
				Set<String> vals = lp.getValues();
				String summary = "";
				// Joins the entry labels of the selected values with ", " in set iteration order;
				// an empty or null selection falls back to "not set".
				if (vals != null) {
					CharSequence[] entries = lp.getEntries();
					for (CharSequence val : vals) {
						if (summary.length() > 0)
							summary += ", ";

						int idx = lp.findIndexOfValue( val.toString() );
						if (idx >= 0
								&& idx < entries.length )
							summary += entries[idx];
					}
				}
				if (summary.length() == 0)
					summary = getString( R.string.not_set );

				pf.setSummary(summary);

			} else if (pf instanceof PreferenceGroup) {
				fillSummaries((PreferenceGroup) pf);
			}
		}
	}

	private void setPreferencesFile()
	{
		// A null name keeps the PreferenceManager's default file.
		if (getPreferencesFileName() != null) {
			PreferenceManager preferenceManager = getPreferenceManager();
			preferenceManager.setSharedPreferencesName(getPreferencesFileName());
			preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		}
	}

	protected abstract String getPreferencesFileName();

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		// Once paused or destroyed, neither summaries nor sync react until the next onResume.
		if (isDestroyed() || !isRunning)
			return;

		fillSummaries( getPreferenceScreen() );

		// Posted on a Handler bound to the calling thread's looper; ApplicationSettings then bumps
		// the file's sync version and sends the file out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Connection.get(SettingsActivityBase.this, ApplicationSettings.class)
						.onChangePreferences(getPreferencesFileName(), key);
				onChangePreference(key);
			}
		}, 200);
		changed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;

		// Re-applied because onStop switches the manager back to the default file.
		setPreferencesFile();
	}

	protected abstract void onClickPreference(String key);

	protected abstract void onChangePreference(String key);

	public abstract boolean onInterceptChangePreference(String key);

	protected abstract void onSavePreferences();

	@Override
	protected void onStop() {
		super.onStop();

		if (getPreferencesFileName() != null)
			getPreferenceManager().setSharedPreferencesName( getPackageName() + "_preferences" );

		if (changed) {
			onSavePreferences();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards billing results to the shop singleton when one exists; otherwise they are
		// ignored.
		if (InAppShop.getInstance() != null)
			InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ignored until onCreate has finished inflating; afterwards the value goes to the watch
	 * through ApplicationSettings.
	 */
	public void onVibrationSettingChanged(String value) {
		if (isInitialized) {
			Connection.get(this, ApplicationSettings.class).onVibrationSettingChanged(value);
		}
	}
}
