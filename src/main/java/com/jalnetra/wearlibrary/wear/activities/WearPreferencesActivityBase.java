/*
 * Shows a watch settings screen built on the platform PreferenceActivity, but drawn by its own
 * list layout. onCreate inflates a subclass-supplied preference XML, keeps either the top-level
 * entries or the children of one category named in the launch intent, may append a standalone-mode
 * switch, and passes that flat list to one of two layouts chosen by Wear version. Clicks come back
 * to onPreferenceClick, which toggles in place, runs an action, reopens this activity for a
 * category, or starts an editor activity whose result returns through onActivityResult. Values
 * stored here go through onPreferenceChanged, which reports them via Connection to
 * ApplicationSettings and rebuilds the list.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.CallSuper;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivityDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ActionPreference;
import com.jalnetra.wearlibrary.wear.util.ActivityRunningBroadcaster;
import com.jalnetra.wearlibrary.wear.util.SeekBarPreference;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.PreferencesListLayout1;
import com.jalnetra.wearlibrary.wear.views.PreferencesListLayout2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class WearPreferencesActivityBase extends PreferenceActivity {

    /**
     * Intent extra holding the title of the category to show; when absent the screen shows the top
     * level.
     */
    private static final String EXTRA_ROOT_PREFERENCE = "EXTRA_ROOT_PREFERENCE";
    private static final int REQUEST_PERMISSIONS = 8343;

    /**
     * Request codes for the child editor activities; each must differ from the others so
     * onActivityResult can tell which editor returned.
     */
    private static final int LIST_REQUEST_CODE = 45787;
    private static final int EDIT_TEXT_REQUEST_CODE = 34201;
    private static final int MULTI_SELECT_LIST_REQUEST_CODE = 20532;
    private static final int SEEK_BAR_REQUEST_CODE = 42112;
    private static final int USE_COMPANION_APP_REQUEST_CODE = 25113;
    private static final int USE_STANDALONE_APP_REQUEST_CODE = 13321;

    /**
     * Only one of these two layouts is created, by setContentView, depending on the Wear version;
     * refreshList fills whichever is non-null.
     */
    private PreferencesListLayout1 layoutAW1;
    private PreferencesListLayout2 layoutAW2;
    private ActivityRunningBroadcaster activityRunningBroadcaster;

    /**
     * Receives the activity lifecycle calls to enable ambient mode; its ambient callbacks do
     * nothing.
     */
    private WearableActivityDelegate delegate;

    /**
     * Flat list of entries actually displayed; findPreference searches only this list, not nested
     * category children.
     */
    private List<Preference> preferences = new ArrayList<>();
    /**
     * Screen title taken from the chosen category or the root screen; addChangeModePreference
     * compares it, so it must be set before that call.
     */
    private String title;

    /**
     * Subclass hook naming the SharedPreferences file; null means the default preferences from
     * DefaultSharedPreferences.
     */
    protected String getPreferencesFile() {
        return null;
    }

    public WearPreferencesActivityBase() {
    }

    /**
     * Subclass hook giving the preference XML resource; -1 means none, leaving the list empty
     * apart from a possible mode switch.
     */
    protected int getPreferencesXml() {
        return -1;
    }

    /**
     * Starts a new instance of the same concrete subclass, copying the current extras so subclass
     * extras survive, then sets the category title; clicking a category titled "Display" opens a
     * screen holding only that category's children.
     */
    private void showPreferences(Activity activity, String rootPreference) {
        Intent i = new Intent(activity, activity.getClass());
        i.putExtras(activity.getIntent());
        i.putExtra(EXTRA_ROOT_PREFERENCE, rootPreference);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new WearableActivityDelegate(new WearableActivityDelegate.AmbientCallback() {
            @Override
            public void onEnterAmbient(Bundle ambientDetails) {
            }

            @Override
            public void onExitAmbient() {
            }

            @Override
            public void onUpdateAmbient() {
            }
        });
        delegate.onCreate(this);
        delegate.setAmbientEnabled();
        WatchLayout.init(this);
        // The theme must be applied before setContentView builds the views below.
        setTheme(getAppTheme());
        activityRunningBroadcaster = new ActivityRunningBroadcaster(this);

        String rootPreference = getIntent().getStringExtra(EXTRA_ROOT_PREFERENCE);

        if (getPreferencesXml() != -1) {
            PreferenceManager.setDefaultValues(this, getPreferencesXml(), false);
            PreferenceManager preferenceManager = getPreferenceManager();
            // The file name is set before inflation so the inflated entries read and write that
            // file.
            if (getPreferencesFile() != null) {
                preferenceManager.setSharedPreferencesName(getPreferencesFile());
            }
            addPreferencesFromResource(getPreferencesXml());
            PreferenceScreen ps = getPreferenceScreen();

            // Only the first category whose title equals the extra contributes its children,
            // unfiltered by showPreference; if none matches, the list stays empty and the title
            // null.
            if (rootPreference != null) {
                boolean loop = true;
                for (int i = 0; i < ps.getPreferenceCount() && loop; i++) {
                    Preference p = ps.getPreference(i);
                    if (p instanceof PreferenceCategory && p.getTitle().equals(rootPreference)) {
                        PreferenceCategory pc = (PreferenceCategory) p;
                        for (int pi = 0; pi < pc.getPreferenceCount(); pi++) {
                            preferences.add(pc.getPreference(pi));
                        }
                        loop = false;
                        title = p.getTitle() == null ? null : p.getTitle().toString();
                    }
                }
            } else {
                // At the top level, categories are kept as single entries; clicking one opens its
                // children in a new screen.
                for (int i = 0; i < ps.getPreferenceCount(); i++) {
                    if (showPreference(ps.getPreference(i))) {
                        preferences.add(ps.getPreference(i));
                    }
                }
                title = ps.getTitle() == null ? null : ps.getTitle().toString();
            }
        }

        // Runs after title is set because the mode switch is only added on the application
        // settings screen.
        addChangeModePreference(preferences);

        // The layout must exist before refreshList, which otherwise has nothing to fill.
        setContentView();
        refreshList();
    }

    @Override
    @CallSuper
    protected void onStop() {
        delegate.onStop();
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }

    /**
     * If any permission is missing, all listed permissions are requested again, including granted
     * ones.
     */
    protected void checkPermissions(String... permissions) {
        if (!hasPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Checks every permission without stopping early; an empty array yields true.
     */
    private boolean hasPermissions(String[] permissions) {
        boolean hasPermissions = true;
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
            }
        }
        return hasPermissions;
    }

    /**
     * On Wear 2 hides the entry keyed "keyboard_settings"; on other versions keeps everything.
     * Applied only to top-level entries.
     */
    protected boolean showPreference(Preference p) {
        return !VersionHelper.isAndroidWear2(this) || !"keyboard_settings".equals(p.getKey());
    }

    protected int getAppTheme() {
        return R.style.WearAppThemeDark;
    }

    protected String getPreferencesTitle() {
        return title;
    }

    /**
     * Dispatches by type in this order; a type matching none of the branches does nothing.
     */
    protected void onPreferenceClick(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            showPreferences(WearPreferencesActivityBase.this, preference.getTitle().toString());
        } else if (preference instanceof ActionPreference) {
            ActionPreference actionPreference = (ActionPreference) preference;
            actionPreference.getAction().run();
        } else if (preference instanceof CheckBoxPreference) {
            final CheckBoxPreference checkPreference = (CheckBoxPreference) preference;
            boolean currentValue = checkPreference.isChecked();
            // The mode switch is not toggled or reported here; its checked state changes, and is
            // reported, only after the confirm activity returns OK.
            if ("setting_change_mode".equals(preference.getKey())) {
                handleChangeModePreferenceClick(currentValue);
            } else {
                // setChecked persists the new value through the preference manager attached in
                // onPreparePreferences, then the change is reported and the list rebuilt.
                checkPreference.setChecked(!currentValue);
                onPreferenceChanged(preference.getKey(), !currentValue);
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Entries and values are converted to plain strings so they can travel as intent
            // extras.
            CharSequence[] entries = listPreference.getEntries();
            String[] entriesStr = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                entriesStr[i] = entries[i].toString();
            }

            CharSequence[] vals = listPreference.getEntryValues();
            String[] valsStr = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                valsStr[i] = vals[i].toString();
            }

            // Reads the stored value directly; null when nothing is stored yet.
            String curVal = getPrefs().getString(preference.getKey(), null);

            ListPreferenceActivity.show(this, LIST_REQUEST_CODE,
                    preference.getTitle().toString(),
                    preference.getKey(),
                    curVal,
                    valsStr,
                    entriesStr,
                    preference.getIcon());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference etPreference = (EditTextPreference) preference;
            // When unset, the placeholder text is passed to the editor as the current value.
            String currentVal =
                    etPreference.getText() == null ? getString(R.string.settings_edit_text_not_set) :
                            etPreference.getText();
            EditTextPreferenceActivity.show(this, EDIT_TEXT_REQUEST_CODE, preference.getKey(),
                    currentVal);
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference =
                    (MultiSelectListPreference) preference;

            CharSequence[] entries = multiSelectListPreference.getEntries();
            String[] entriesStr = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                entriesStr[i] = entries[i].toString();
            }

            CharSequence[] vals = multiSelectListPreference.getEntryValues();
            String[] valsStr = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                valsStr[i] = vals[i].toString();
            }

            // Copies the stored set, since a set returned by SharedPreferences must not be
            // modified in place.
            HashSet<String> curVal = new HashSet<>(getPrefs().getStringSet(preference.getKey(),
                    new HashSet<String>()));

            MultiSelectListPreferenceActivity.show(this, MULTI_SELECT_LIST_REQUEST_CODE,
                    preference.getKey(),
                    getPreferencesFile(),
                    curVal,
                    valsStr,
                    entriesStr,
                    preference.getIcon());
        } else if (preference instanceof SeekBarPreference) {
            // Stored value or 0 when unset; the seek bar editor returns its result under
            // SEEK_BAR_REQUEST_CODE.
            final int currentValue = getPrefs().getInt(preference.getKey(), 0);

            final SeekBarPreference seekbarPreference = (SeekBarPreference) preference;
            SeekBarPreferenceActivity.show(this, preference.getKey(),
                    preference.getTitle().toString(),
                    seekbarPreference.getUnit(),
                    seekbarPreference.getUnitConverter(),
                    currentValue,
                    seekbarPreference.getMaxValue(),
                    seekbarPreference.getMinValue(),
                    seekbarPreference.getStepValue(),
                    SEEK_BAR_REQUEST_CODE);
        }
    }

    /**
     * Returns the same file the preference manager was pointed at, so values read here match those
     * written by setChecked.
     */
    protected SharedPreferences getPrefs() {
        if (getPreferencesFile() == null) {
            return DefaultSharedPreferences.get(this);
        } else {
            return getSharedPreferences(getPreferencesFile(),
                    MODE_PRIVATE);
        }
    }

    protected List<Preference> getPreferences() {
        return preferences;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Google API helper sees every result first and runs onGoogleApiSignInActivitySuccess
        // when it reports a successful sign-in.
        GoogleApiProviderBase.onActivityResult(this, requestCode, resultCode, data,
                new Runnable() {
                    @Override
                    public void run() {
                        WearPreferencesActivityBase.this.onGoogleApiSignInActivitySuccess();
                    }
                });

        // The list and text editors both return the key and new value as extras; cancelled results
        // are ignored.
        if (requestCode == LIST_REQUEST_CODE && resultCode == RESULT_OK) {
            setStringPreference(data.getStringExtra("EXTRA_PREF_NAME"),
                    data.getStringExtra("EXTRA_PREF_VALUE"));
        } else if (requestCode == EDIT_TEXT_REQUEST_CODE && resultCode == RESULT_OK) {
            String s = data.getStringExtra("EXTRA_PREF_VALUE");
            setStringPreference(data.getStringExtra("EXTRA_PREF_NAME"), s);
        } else if (requestCode == USE_COMPANION_APP_REQUEST_CODE && resultCode == RESULT_OK ||
                requestCode == USE_STANDALONE_APP_REQUEST_CODE && resultCode == RESULT_OK) {
            // Confirmed mode change: the subclass prepares, the choice is stored, the switch is
            // set (companion unchecked, standalone checked), the change is reported, then the
            // subclass reloads. For example, a checked switch whose companion confirm returns OK
            // ends up unchecked.
            CheckBoxPreference changeMode = (CheckBoxPreference) findPreference("setting_change_mode");
            prepareForModeChange();
            if (requestCode == USE_COMPANION_APP_REQUEST_CODE) {
                CompanionApp.setUserChoiceCompanion(this);
                changeMode.setChecked(false);
            } else {
                CompanionApp.setUserChoiceStandalone(this);
                changeMode.setChecked(true);
            }
            onPreferenceChanged(changeMode.getKey(), changeMode.isChecked());
            reloadAfterModeChange();
        } else if (requestCode == SEEK_BAR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String key = data.getStringExtra("EXTRA_PREF_KEY");
                int currentValue = data.getIntExtra("EXTRA_CURRENT_VALUE", 0);
                setIntPreference(key, currentValue);
            }
        }
    }

    protected void setStringPreference(String key, String value) {
        // commit writes synchronously, so the value is stored before onPreferenceChanged refreshes
        // the list.
        getPrefs().edit().putString(key, value).commit();
        onPreferenceChanged(key, value);
    }

    protected void setIntPreference(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
        onPreferenceChanged(key, value);
    }

    /**
     * Passes the file name (null for the default file) with the change, then rebuilds the list so
     * summaries show new values.
     */
    protected void onPreferenceChanged(String key, Object newValue) {
        Connection.get(this, ApplicationSettings.class).onPreferenceChanged(getPreferencesFile(),
                key, newValue);
        refreshList();
    }

    /**
     * Attaches each entry to the preference manager by calling the hidden onAttachedToHierarchy
     * reflectively, so entries built in code, such as the mode switch, also read and persist
     * values. Any reflection failure is ignored and leaves that entry unattached. Runs on every
     * refresh.
     */
    protected void onPreparePreferences(List<Preference> preferences) {
        PreferenceManager preferenceManager = getPreferenceManager();
        if (getPreferencesFile() != null) {
            preferenceManager.setSharedPreferencesName(getPreferencesFile());
        }
        for (Preference p : preferences) {
            try {
                Method method = Preference.class.getDeclaredMethod("onAttachedToHierarchy",
                        PreferenceManager.class);
                method.setAccessible(true);
                method.invoke(p, preferenceManager);
            } catch (NoSuchMethodException e) {
                // Preference class does not have that method ... ignoring
            } catch (InvocationTargetException | IllegalAccessException e) {
                // ignore
            }
        }
    }

    private void setContentView() {
        FrameLayout frame = new FrameLayout(this);

        // PreferenceActivity, being a ListActivity, requires a content view holding a list with
        // this id; the real entries are drawn by the custom layout instead.
        ListView list = new ListView(this); // hidden list carrying the "android.R.id.list" id
        list.setVisibility(View.GONE);
        list.setId(android.R.id.list);
        frame.addView(list);

        // Both layouts forward clicks and preference lookups back to this activity.
        if (VersionHelper.isAndroidWear2(this)) {
            layoutAW2 = new PreferencesListLayout2(this) {
                @Override
                protected void onPreferenceClick(Preference preference) {
                    WearPreferencesActivityBase.this.onPreferenceClick(preference);
                }

                ;

                @Override
                protected SharedPreferences getPrefs() {
                    return WearPreferencesActivityBase.this.getPrefs();
                }
            };
            // -1 is MATCH_PARENT for both width and height.
            frame.addView(layoutAW2, -1, -1);
        } else {
            layoutAW1 = new PreferencesListLayout1(this) {
                @Override
                protected void onPreferenceClick(Preference preference) {
                    WearPreferencesActivityBase.this.onPreferenceClick(preference);
                }

                ;

                @Override
                protected SharedPreferences getPrefs() {
                    return WearPreferencesActivityBase.this.getPrefs();
                }
            };
            frame.addView(layoutAW1, -1, -1);
        }

        setContentView(frame);
    }

    protected void refreshList() {
        List<Preference> preferences = getPreferences();
        onPreparePreferences(preferences);
        if (layoutAW1 != null) {
            layoutAW1.setListItems(preferences, getPreferencesTitle());
        } else if (layoutAW2 != null) {
            layoutAW2.setListItems(preferences, getPreferencesTitle());
        }
    }

    /**
     * Replaces the platform lookup with an exact key match over the flat list; a null key or empty
     * list returns null.
     */
    public Preference findPreference(String key) {
        if (preferences != null && !preferences.isEmpty() && key != null) {
            for (Preference p : preferences) {
                if (p.getKey() != null && p.getKey().equals(key)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * currentValue true means the watch currently runs standalone. Switching to companion mode
     * first needs a phone connection; without one the phone app install is offered and nothing
     * changes. Switching to standalone just asks for confirmation.
     */
    private void handleChangeModePreferenceClick(boolean currentValue) {
        if (currentValue) {
            Connection.checkConnection(WearPreferencesActivityBase.this, new Connection.ConnectionCallback() {
                @Override
                public void isConnected(boolean connected) {
                    if (connected) {
                        ConfirmActivity.show(WearPreferencesActivityBase.this,
                                USE_COMPANION_APP_REQUEST_CODE,
                                R.string.settings_mode_change_companion,
                                R.string.settings_mode_change_companion_question);
                    } else {
                        PhoneIntents.installPhoneApp(WearPreferencesActivityBase.this);
                    }
                }
            });
        } else {
            ConfirmActivity.show(this,
                    USE_STANDALONE_APP_REQUEST_CODE,
                    R.string.settings_mode_change_standalone,
                    R.string.settings_mode_change_standalone_question);
        }
    }

    /**
     * Subclass hook called after confirmation, before the new mode is stored.
     */
    protected void prepareForModeChange() {
        // no action
    }

    /**
     * Subclass hook called after the new mode is stored and reported.
     */
    protected void reloadAfterModeChange() {
        // no action
    }

    /**
     * Subclass hook run when GoogleApiProviderBase reports a successful sign-in result.
     */
    protected void onGoogleApiSignInActivitySuccess() {
        // no action
    }

    public void addChangeModePreference(List<Preference> preferences) {
        // the mode switch is only offered on Android Wear 2 in the application settings screen
        if (preferences != null && VersionHelper.isAndroidWear2(this) &&
                JalnetraWearApps.canSwitchStandaloneMode(this) &&
                getString(R.string.settings_application).equals(title)) {
            CheckBoxPreference standaloneMode = new CheckBoxPreference(this);
            standaloneMode.setKey("setting_change_mode");
            standaloneMode.setTitle(R.string.settings_mode_standalone);
            // The stored value is synced with the actual run mode each time, so the switch shows
            // the current mode rather than a stale value.
            if (WatchApp.runStandalone(this)) {
                getPrefs().edit().putBoolean(standaloneMode.getKey(), true).apply();
            } else {
                getPrefs().edit().putBoolean(standaloneMode.getKey(), false).apply();
            }
            // Appended last, after all XML entries.
            preferences.add(standaloneMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
        // Lets the broadcaster track that this screen is in the foreground; onPause reverses it.
        activityRunningBroadcaster.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
        activityRunningBroadcaster.onPause();
    }

}
