package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.preference.Preference;

/**
 * Preference entry that runs its action when clicked (WearPreferencesActivityBase.onPreferenceClick).
 */
public class ActionPreference extends Preference {
    /**
     * Held, not run here; the click handler runs it through getAction().
     */
    private final Runnable action;

    public ActionPreference(Context context, Runnable action) {
        super(context);
        this.action = action;
    }

    public Runnable getAction() {
        return action;
    }
}
