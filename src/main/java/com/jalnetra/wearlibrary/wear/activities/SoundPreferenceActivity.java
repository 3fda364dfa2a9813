/*
 * Lets the user choose a sound and a volume on the watch and hands both choices back to the
 * calling activity. The caller passes the current sound and volume values and the keys they are
 * stored under. Each of the two rows opens ListPreferenceActivity with the matching value and
 * label arrays. A returned value is applied only for the full version; otherwise the in-app shop
 * is opened. Each applied change plays the new sound, relabels the rows and replaces this
 * activity's result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.ArrayList;
import java.util.List;

public class SoundPreferenceActivity extends WearPreferencesActivityBase {
	/**
	 * Request codes tell onActivityResult which of the two list pickers answered.
	 */
	private static final int REQUEST_RESOURCE = 2998;
	private static final int REQUEST_VOLUME = 3289;
	
	public static final String EXTRA_RESOURCE_KEY = "EXTRA_RESOURCE_KEY";
	public static final String EXTRA_VOLUME_KEY = "EXTRA_VOLUME_KEY";
	public static final String EXTRA_RESOURCE = "EXTRA_RESOURCE";
	public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
	
	private String soundResource;
	private String soundVolume;
	private String soundResourceKey;
	private String soundVolumeKey;
	private String soundResourceText;
	private String soundVolumeText;
	
	/**
	 * Rebuilt on each getPreferences call; index 0 is always the sound row, which
	 * onPreferenceClick depends on.
	 */
	private List<Preference> preferences;
	
	/**
	 * The caller gets RESULT_OK with all four extras only after a value has been changed; if
	 * nothing is changed, Android's default result, RESULT_CANCELED, is returned.
	 */
	public static void show(Activity activity, int requestCode, String soundResourceKey, String soundVolumeKey, String soundResource, String soundVolume) {
		Intent intent = new Intent(activity, SoundPreferenceActivity.class);
		intent.putExtra(EXTRA_RESOURCE_KEY, soundResourceKey);
		intent.putExtra(EXTRA_VOLUME_KEY, soundVolumeKey);
		intent.putExtra(EXTRA_RESOURCE, soundResource);
		intent.putExtra(EXTRA_VOLUME, soundVolume);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundResource = getIntent().getStringExtra(EXTRA_RESOURCE);
		soundVolume = getIntent().getStringExtra(EXTRA_VOLUME);
		soundResourceKey = getIntent().getStringExtra(EXTRA_RESOURCE_KEY);
		soundVolumeKey = getIntent().getStringExtra(EXTRA_VOLUME_KEY);
		// The labels start empty, so a value that is not in the resource arrays gives a row with a
		// blank title.
		soundResourceText = "";
		soundVolumeText = "";
		
		// Plays the current sound as a preview on opening, and shows a toast when the device
		// reports that it has no speaker.
		VibrationAndSound.playSound(this, soundResource, soundVolume);
		if (!VibrationAndSound.hasSpeaker(this))
			Toast.makeText(this, R.string.no_speaker, Toast.LENGTH_SHORT).show();
		
		refresh();
	}
	
	/**
	 * The value and entry arrays are parallel: if soundResource equals pref_sounds_values[2], the
	 * title becomes pref_sounds_entries[2]. If a value appears twice, the last match wins. If
	 * nothing matches, the label keeps its previous text.
	 */
	private void refresh() {
		final String[] soundResources = getResources().getStringArray(R.array.pref_sounds_values);
		final String[] soundResourcesText = getResources().getStringArray(R.array.pref_sounds_entries);
		final String[] soundVolumes = getResources().getStringArray(R.array.pref_sound_volume_values);
		final String[] soundVolumesText = getResources().getStringArray(R.array.pref_sound_volume_entries);
		
		for (int i = 0; i < soundResources.length; i ++)
			if (soundResource.equals(soundResources[i]))
				soundResourceText = soundResourcesText[i];
		for (int i = 0; i < soundVolumes.length; i ++)
			if (soundVolume.equals(soundVolumes[i]))
				soundVolumeText = soundVolumesText[i];
		
		// The labels are resolved first because getPreferences reads soundResourceText and
		// soundVolumeText.
		refreshList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In both branches, a user without the full version is sent to the shop and the picked
		// value is dropped, so the current value and the result stay unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RESOURCE){
			if (!LicenseState.isFullVersion(this)) {
				InAppShop.getInstance().showShop(this, "sound_setting");
				return;
			}
			// ListPreferenceActivity returns the chosen value under "EXTRA_PREF_VALUE".
			soundResource = data.getStringExtra("EXTRA_PREF_VALUE");
			onValueChanged();
		} else
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VOLUME) {
			if (!LicenseState.isFullVersion(this)) {
				InAppShop.getInstance().showShop(this, "sound_setting");
				return;
			}
			soundVolume = data.getStringExtra("EXTRA_PREF_VALUE");
			onValueChanged();
		}
	}

	/**
	 * The activity stays open after a change, so later changes overwrite this result. Both values
	 * are sent back with their keys so the caller can store each one under its own key.
	 */
	private void onValueChanged() {
		VibrationAndSound.playSound(this, soundResource, soundVolume);
		refresh();
		Intent intent = new Intent();
		intent.putExtra(SoundPreferenceActivity.EXTRA_RESOURCE, soundResource);
		intent.putExtra(SoundPreferenceActivity.EXTRA_RESOURCE_KEY, soundResourceKey);
		intent.putExtra(SoundPreferenceActivity.EXTRA_VOLUME, soundVolume);
		intent.putExtra(SoundPreferenceActivity.EXTRA_VOLUME_KEY, soundVolumeKey);
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void onPreferenceClick(Preference preference) {
		// The clicked row is compared with the first row; any other row is treated as the volume
		// row.
		if (preferences.get(0).equals(preference)) {
			String[] values = getResources().getStringArray(R.array.pref_sounds_values);
			String[] entries = getResources().getStringArray(R.array.pref_sounds_entries);
			ListPreferenceActivity.show(
					this,
					REQUEST_RESOURCE,
					preference.getTitle().toString(),
					soundResourceKey,
					soundResource, 
					values, 
					entries, 
					R.drawable.action_music);
		} else {
			String[] values = getResources().getStringArray(R.array.pref_sound_volume_values);
			String[] entries = getResources().getStringArray(R.array.pref_sound_volume_entries);
			ListPreferenceActivity.show(
					this,
					REQUEST_VOLUME,
					preference.getTitle().toString(),
					soundVolumeKey,
					soundVolume,
					values,
					entries,
					R.drawable.action_volume);
		}
	}

	@Override
	protected List<Preference> getPreferences() {
		preferences = new ArrayList<Preference>();
		
		Preference preference = new Preference(this);
		preference.setTitle(soundResourceText);
		preference.setIcon(R.drawable.action_music);
		// The caller's storage keys also serve as the preference keys of the rows.
		preference.setKey(soundResourceKey);
		preference.setOrder(0);
		preferences.add(preference);

		preference = new Preference(this);
		preference.setTitle(soundVolumeText);
		preference.setIcon(R.drawable.action_volume);
		preference.setKey(soundVolumeKey);
		preferences.add(preference);
		
		return preferences;
	}
}
