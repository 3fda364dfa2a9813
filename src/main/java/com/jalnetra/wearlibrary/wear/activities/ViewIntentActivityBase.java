/*
 * Base activity that shows a fixed layout and passes both the launching intent and any later
 * intent delivered to the running instance to the `onLoadFromIntent` hook, which does nothing
 * here.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;

public class ViewIntentActivityBase extends WearActivityBase {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewintentactivity_layout);
        if (getIntent() != null)
            onLoadFromIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLoadFromIntent(intent);
    }

    @Override public void onPause() {
        super.onPause();
        // Passing zero for both transition animations turns off the animation for the transition
        // that follows pausing.
        overridePendingTransition(0, 0);
    }

    /**
     * Can run more than once per instance, because `onNewIntent` calls it again for each later
     * intent.
     */
    protected void onLoadFromIntent(Intent intent) {
    }
}
