package com.jalnetra.wearbrowser;

import com.jalnetra.wearlibrary.wear.features.CompanionApp;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Android starts it in a new process: the statics an earlier test left in the shared
 * sandbox (the watch and phone connections, the companion flag) are cleared before it starts.
 * Use with @Config(application = NewProcessApplication.class).
 */
public class NewProcessApplication extends WearBrowserApplication {
    @Override
    public void onCreate() {
        // These are cleared before super.onCreate, so the app builds new connections rather than
        // reusing an earlier test's.
        ReflectionHelpers.setStaticField(com.jalnetra.wearlibrary.wear.connection.Connection.class, "instance", null);
        ReflectionHelpers.setStaticField(com.jalnetra.wearlibrary.phone.connection.Connection.class, "instance", null);
        ReflectionHelpers.setStaticField(CompanionApp.class, "hasEverConnected", false);
        super.onCreate();
    }
}
