/*
 * Abstract list screen that shows Android Preference objects as two-line items: the title plus a
 * status line, tinted with the theme's preference colours. Subclasses supply the SharedPreferences
 * that current values are read from and handle item taps. The items and an optional title come in
 * through setListItems. For each item the adapter picks a status line by preference type, and the
 * bullet icon is read from the Preference by reflection.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

public abstract class PreferencesListLayout1 extends ListActivityLayout {

    public PreferencesListLayout1(Context context) {
        super(context);
        init();
    }

    public PreferencesListLayout1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferencesListLayout1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setListAdapter(new ListViewAdapterAW1<Preference>() {
            @Override
            public CharSequence getText(Preference pref) {
                boolean isSet;
                // A checkbox value is read as a boolean; if that throws ClassCastException, the
                // value is taken as whether the string set stored under the key contains the key
                // itself.
                if (pref instanceof CheckBoxPreference) {
                    try {
                        isSet = getPrefs().getBoolean(pref.getKey(), false);
                    } catch (ClassCastException e) {
                        isSet = getPrefs().getStringSet(pref.getKey(), new HashSet<String>()).contains(pref.getKey());
                    }
                    String text = getResources().getString(isSet ? R.string.settings_checkbox_pref_on : R.string.settings_checkbox_pref_off);
                    // A summary, when present, follows the on/off word after a dash.
                    if (pref.getSummary() != null) {
                        text = text + " - " + pref.getSummary();
                    }
                    return makePreferencesLabel(pref.getTitle().toString(), text);
                } else if (pref instanceof ListPreference) {
                    String currentValue;
                    SharedPreferences prefs = getPrefs();
                    String key = pref.getKey();
                    ListPreference listPref = (ListPreference) pref;

                    // Falls back to the ListPreference's own value when the key is absent from
                    // these prefs.
                    currentValue = prefs.getString(key, listPref.getValue());

                    CharSequence[] entries = listPref.getEntries();
                    CharSequence[] entryValues = listPref.getEntryValues();

                    String displayString = null;
                    // Maps the stored value to its display entry. There is no break, so the last
                    // match wins; with no match the label shows only the title, because a null
                    // description is skipped.
                    for (int i = 0; i < entries.length; i++) {
                        if (entryValues[i].equals(currentValue)) {
                            displayString = entries[i].toString();
                        }
                    }
                    return makePreferencesLabel(pref.getTitle().toString(), displayString);
                } else if (pref instanceof EditTextPreference) {
                    CharSequence entryText = ((EditTextPreference) pref).getText();
                    // Null or empty text shows the not-set string instead.
                    if (entryText != null && entryText.length() > 0) {
                        return makePreferencesLabel(pref.getTitle().toString(), entryText.toString());
                    } else {
                        return makePreferencesLabel(pref.getTitle().toString(), context.getString(R.string.settings_edit_text_not_set));
                    }
                } else if (pref.getSummary() != null) {
                    return makePreferencesLabel(pref.getTitle().toString(), pref.getSummary().toString());
                } else {
                    return makePreferencesLabel(pref.getTitle().toString());
                }
            }

            @Override
            public int getBulletIcon(Preference item) {
                return getIconRes(item);
            }
        });

        // Only plain item taps do anything; long clicks and taps in the top empty region are
        // ignored.
        setOnItemClickListener(new WearListView.OnItemClickListener<Preference>() {
            @Override
            public void onItemClick(Preference item) {
                onPreferenceClick(item);
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }

            @Override
            public void onItemLongClick(Preference item) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }
        });
    }

    protected abstract void onPreferenceClick(Preference pref);

    protected abstract SharedPreferences getPrefs();

    @Override
    protected int getLayoutBackgroundColor() {
        return AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_prefs_background);
    }

    public void setListItems(List<Preference> preferences, String title) {
        setListItems(preferences);

        // A null title leaves the current title unchanged.
        if (title != null) {
            setTitle(title);
        }
    }

    private static class ListViewAdapterAW1<T> extends WearListViewAdpater<T> {
        protected CharSequence makePreferencesLabel(String mainText) {
            return makePreferencesLabel(mainText, null);
        }

        /**
         * The whole label, title and description alike, takes the theme's preference text colour;
         * the description goes on its own line.
         */
        protected CharSequence makePreferencesLabel(String mainText, String description) {
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(mainText);
            if (description != null) {
                spannableBuilder.append("\n").append(description);
            }
            spannableBuilder.setSpan(new ForegroundColorSpan(AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_text)), 0, spannableBuilder.length(), 0);

            return spannableBuilder;
        }

        @Override
        public int getBulletColor(T item) {
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet);
        }

        @Override
        public int getIconTintColor(T item) {
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_text);
        }

        @Override
        public boolean isBulletFilled(T item) {
            // The fill attribute is read as a colour, and only whether it is nonzero matters.
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet_fill) != 0;
        }
    }

    /**
     * Reads Preference's private mIconResId field and returns 0 when the field is missing or not
     * accessible; the adapter uses the result as the bullet icon.
     */
    private int getIconRes(Preference pref) {
        // Use reflection to get the icon
        int iconRes = 0;
        try {
            Class prefClass = Preference.class;
            Field fIconRes = prefClass.getDeclaredField("mIconResId");
            fIconRes.setAccessible(true);
            iconRes = (Integer) fIconRes.get(pref);
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }

        return iconRes;
    }

}
