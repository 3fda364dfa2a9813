/*
 * Holds a single static method that accepts a Context and returns nothing.
 */
package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;

public class CompanionApp {
	public static void setHasEverConnected(Context context) {}
}
