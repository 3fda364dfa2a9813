/*
 * Lets the user choose which of the phone's website bookmarks a website complication opens.
 * onCreate asks FavoritesApi for the favorites asynchronously, keeps only those that isWibBookmark
 * accepts, then calls refreshList so the base class rebuilds its list through getPreferences.
 * Tapping an entry stores its title and browser icon as the complication's text, and sets a tap
 * action that opens WibBrowserActivity with the entry's URL. It then finishes with RESULT_OK.
 */
package com.jalnetra.wearbrowser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.jalnetra.wearbrowser.FavoritesApi.Favorite;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebsiteComplicationConfigActivity extends WearPreferencesActivityBase {

    /**
     * Stays null until the phone answers, and getPreferences reads null as "nothing loaded yet".
     */
    private ArrayList<Favorite> favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FavoritesApi.getInstance().queryFavorites(new PhoneDataCallback<ArrayList<Favorite>>() {
            @Override
            public void onDataReceived(ArrayList<Favorite> items) {
                // Filter to only website bookmarks
                favorites = new ArrayList<>();
                for (Favorite favorite : items) {
                    if (FavoritesApi.isWibBookmark(favorite)) {
                        favorites.add(favorite);
                    }
                }

                // Rebuilds the list now that the filtered favorites exist.
                refreshList();
            }

            @Override
            public Context getContext() {
                return WebsiteComplicationConfigActivity.this;
            }
        });
    }

    @Override
    protected List<Preference> getPreferences() {
        // Before the data arrives, an empty list is shown instead of failing on the null field.
        List<Preference> prefs = Collections.emptyList();
        if (favorites != null) {
            prefs = new ArrayList<Preference>();
            for (Favorite favorite : favorites) {
                Preference preference = new Preference(this);
                preference.setTitle(favorite.title);
                preference.setIcon(R.drawable.action_browser);
                // The key carries the URL, and onPreferenceClick parses it back into the tap
                // action's Uri.
                preference.setKey(favorite.url);
                prefs.add(preference);
            }
        }
        return prefs;
    }

    @Override
    protected void onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        ComplicationsData.setTextAndIcon(this, "WEBSITE_COMPLICATION", preference.getTitle().toString(), R.drawable.action_browser);
        ComplicationsData.setTapAction(this, "WEBSITE_COMPLICATION", WibBrowserActivity.class, Uri.parse(preference.getKey()));
        setResult(RESULT_OK);
        finish();
    }

}
