/*
 * A settings screen built from R.xml.settings that reports RESULT_OK after any preference change,
 * so a caller started through showSettings can react. Preference clicks open the in-app shop
 * unless the full version is licensed. During a mode change it clears bookmarks and then reloads
 * the favorites.
 */
package com.jalnetra.wearbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.util.ArrayList;

public class SettingsActivity extends WearPreferencesActivityBase {
  public static void showSettings(Activity activity, int requestCode) {
    activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
  }

  @Override
  protected int getPreferencesXml() {
    return R.xml.settings;
  }

  @Override
  protected void onPreferenceChanged(String key, Object newValue) {
    super.onPreferenceChanged(key, newValue);
    setResult(Activity.RESULT_OK);
  }

  @Override
  protected void onPreferenceClick(Preference preference) {
    // Keyless preferences fall through to the base handler. For a key such as "theme", the shop
    // opens with the tag "pref_theme".
    if (!LicenseState.isFullVersion(this) && preference.getKey() != null) {
      InAppShop.getInstance().showShop(this, "pref_" + preference.getKey());
    } else {
      super.onPreferenceClick(preference);
    }
  }

  @Override
  protected void prepareForModeChange() {
    final Context context = this;
    // FavoritesApi must already be initialized. A clear is sent for every delivered favorite,
    // history entries included; for a URL without an "L_" key the store is left unchanged. The
    // results of the clears are ignored.
    FavoritesApi.getInstance().queryFavorites(new PhoneData.PhoneDataCallback<ArrayList<FavoritesApi.Favorite>>() {
      @Override
      public void onDataReceived(ArrayList<FavoritesApi.Favorite> favorites) {
        if (favorites != null && favorites.size() != 0) {
          for (FavoritesApi.Favorite favorite : favorites) {
            FavoritesApi.getInstance().clearBookmark(favorite.url, new PhoneActions.PhoneActionCallback() {
              @Override
              public void onSuccess() {

              }

              @Override
              public void onFail(String message) {

              }

              @Override
              public void onTimeout() {

              }
            });
          }
        }
      }

      @Override
      public Context getContext() {
        return context;
      }
    });
  }

  @Override
  protected void reloadAfterModeChange() {
    FavoritesApi.getInstance().reloadFavorites();
  }
}
