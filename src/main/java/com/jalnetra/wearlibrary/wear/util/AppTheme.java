/*
 * Turns the "app_theme" preference into a style resource: "dark" and "light" are fixed, while
 * "default", a missing key or any other value gives the dark style on Android Wear 2 and the light
 * one elsewhere.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;

public class AppTheme {

	public static int getAppTheme(Context context) {
		String theme = DefaultSharedPreferences.get(context).getString("app_theme", "default");
		switch (theme) {
			case "dark":
				return R.style.WearAppThemeDark;

			case "light":
				return R.style.WearAppTheme;

			default:
			case "default":
				if (VersionHelper.isAndroidWear2(context)) {
					return R.style.WearAppThemeDark;
				}
				else {
					return R.style.WearAppTheme;
				}
		}
	}
}
