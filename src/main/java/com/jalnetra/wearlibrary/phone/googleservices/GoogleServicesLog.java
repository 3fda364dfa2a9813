/*
 * Sends error and debug messages to Android's Log under one fixed tag, accepting plain text, a
 * throwable, or text with a JSONException.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.util.Log;

import org.json.JSONException;

public class GoogleServicesLog {

	private static final String TAG = "A4GS";

	public static void e(String str) {
		Log.e(TAG, str);
	}

	public static void e(Throwable e) {
		Log.e(TAG, "Exception", e);
	}

	public static void d(String str) {
		Log.d(TAG, str);
	}

	public static void e(String str, JSONException e) {
		Log.e(TAG, str, e);
	}

}
