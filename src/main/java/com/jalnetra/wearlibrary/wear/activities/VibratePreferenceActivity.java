/*
 * Lets the user pick a vibration pattern from a list and returns the choice to the activity that
 * opened it. `show` starts it for a result with a key and the current pattern, and `onCreate`
 * replays that pattern after a short delay. `getPreferences` builds the list from two parallel
 * string-array resources. A click either opens the recorder, opens the shop for users without the
 * full version, or returns the chosen pattern with the original key. A pattern recorded in
 * `VibrateRecordActivity` comes back through `onActivityResult` and is returned the same way.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.ArrayList;
import java.util.List;

public class VibratePreferenceActivity extends WearPreferencesActivityBase {
    /**
     * Private request code that ties the recorder's result to `onActivityResult`; any other
     * request code there is ignored.
     */
    private static final int REQUEST_RECORDING = 6576;
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";

    /**
     * The caller gets `key` back unchanged in the result, so it can tell which setting the
     * returned pattern belongs to.
     */
    public static void show(Activity activity, int requestCode, String key, String currentPattern) {
        Intent intent = new Intent(activity, VibratePreferenceActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATTERN, currentPattern);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pattern = getIntent().getStringExtra(EXTRA_PATTERN);
        // The literal "default" is never played, either here or after a click; any other value,
        // including null, is passed to `playPattern` one second after creation.
        if (!"default".equals(pattern)) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    VibrationAndSound.playPattern(VibratePreferenceActivity.this, pattern, true);
                }
            }, 1000);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful recording is forwarded; a cancelled recorder leaves this list open.
        if (requestCode == REQUEST_RECORDING && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            // The recorder's comma-separated pattern replaces a preset name as the result value,
            // under the same key as a list click.
            intent.putExtra(EXTRA_PATTERN, data.getStringExtra(EXTRA_PATTERN));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Entries are paired with values by index; the loop runs over the names, so the values array
     * must be at least as long as the names array.
     */
    @Override protected List<Preference> getPreferences() {
        String[] values = getResources().getStringArray(R.array.pref_vibrate_values);
        String[] names = getResources().getStringArray(R.array.pref_vibrate_entries);
        List<Preference> list = new ArrayList<Preference>();
        for (int i = 0; i < names.length; i++) {
            Preference pref = new Preference(this);
            pref.setTitle(names[i]);
            pref.setKey(values[i]);
            // "off" gets no icon, "record" gets the record icon, and every other value gets the
            // preset icon.
            if ("off".equals(pref.getKey()))
                pref.setIcon(0);
            else if ("record".equals(pref.getKey()))
                pref.setIcon(R.drawable.action_vibrate);
            else
                pref.setIcon(R.drawable.action_vibrate2);
            list.add(pref);
        }
        return list;
    }

    @Override protected void onPreferenceClick(Preference preference) {
        // Recording is reachable without a license check; the check happens in the recorder's save
        // button instead.
        if ("record".equals(preference.getKey())) {
            VibrateRecordActivity.show(this, REQUEST_RECORDING);
        } else if (!LicenseState.isFullVersion(this)) {
            InAppShop.getInstance().showShop(this, "vibrate_setting");
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            intent.putExtra(EXTRA_PATTERN, preference.getKey());
            setResult(RESULT_OK, intent);
            finish();
            // The chosen pattern is played as confirmation after `finish()` is called; "default"
            // is skipped as in `onCreate`.
            if (!"default".equals(preference.getKey()))
                VibrationAndSound.playPattern(this, preference.getKey(), true);
        }
        // Reached on every branch, including after `finish()`.
        super.onPreferenceClick(preference);
    }
}
