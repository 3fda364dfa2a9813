package com.jalnetra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shared Preferences Helper Class
 */
public class DefaultSharedPreferences {

    private static Context lastContext;
    private static SharedPreferences lastPrefs;

    /**
     * Get SharedPreferences for context
     * @param context current context
     * @return the preferences
     */
    public static SharedPreferences get(Context context) {
        // Compares by identity and caches only the most recently seen context, so alternating
        // between two contexts fetches the preferences again each time.
        if (lastContext == context) {
            return lastPrefs;
        }
        lastContext = context;
        lastPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return lastPrefs;
    }
}
