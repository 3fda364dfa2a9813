package com.jalnetra.wearlibrary.phone.example;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;

/** Example host: the phone app's settings screen, with the app's settings in default preferences. */
public class ExampleSettingsActivity extends SettingsActivityBase {

    @Override
    protected int getPreferencesXml() {
        return R.xml.settings;
    }

    @Override
    protected String getSettingsTitle() {
        return getString(R.string.settings_application);
    }

    @Override
    protected String getSettingsSubTitle() {
        return null;
    }

    @Override
    protected String getPreferencesFileName() {
        // No file name: the settings stay in default preferences, as the class comment says.
        return null;
    }

    /**
     * The example reacts to no click, change or save.
     */
    @Override
    protected void onClickPreference(String key) {
    }

    @Override
    protected void onChangePreference(String key) {
    }

    @Override
    public boolean onInterceptChangePreference(String key) {
        return false;
    }

    @Override
    protected void onSavePreferences() {
    }
}
