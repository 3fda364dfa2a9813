// Stand-in for Chromium's ContentApplication: an Application that sets up the browser's command line.
package org.chromium.content.app;

import android.app.Application;

import org.chromium.base.CommandLine;

public class ContentApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initCommandLine();
    }

    public void initCommandLine() {
        if (!CommandLine.isInitialized()) CommandLine.init(new String[0]);
    }
}
