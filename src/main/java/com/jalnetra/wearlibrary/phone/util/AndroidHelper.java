/*
 * Returns the application context of a given context, or the given context itself when that is
 * null.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

public class AndroidHelper {

	public static Context getApplicationContext(Context context) {
		Context ac = context.getApplicationContext();
		if (ac == null) ac = context;
		return ac;
	}
}
