/*
 * Complication provider whose only logic of its own is returning the key "WIB_COMPLICATION" to its
 * base class.
 */
package com.jalnetra.wearbrowser;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;

public class BrowserComplication extends ComplicationProviderServiceBase {

    @Override
    protected String getComplication() {
        return "WIB_COMPLICATION";
    }
}
