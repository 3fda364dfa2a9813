/*
 * Callback that receives the Context to run with at call time.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

public interface ContextRunnable {
	
	void run(Context context);
	
}
