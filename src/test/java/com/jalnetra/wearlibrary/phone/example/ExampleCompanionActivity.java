package com.jalnetra.wearlibrary.phone.example;

import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;

/** Example host: the phone app's main screen on the library's companion screen. */
public class ExampleCompanionActivity extends CompanionAppActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no drawer; the watch app's install may take up to a minute; no watch screens to show
        setContent(0, R.string.community_discourse, R.string.app_name, R.drawable.ic_launcher, 60000, new int[0]);
    }
}
