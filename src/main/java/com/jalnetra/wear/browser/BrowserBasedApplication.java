/*
 * Prepares a Chromium-based app process: it registers the native libraries, names the resource
 * files to extract and the data directory suffix, and replaces the base command-line setup with
 * nothing. In the main process only, it starts crash reporting and the wear connection, gives the
 * HTTP bridge the subclass's proxy port and watches the watch's connectivity. When VersionHelper
 * does not report Android Wear 2, each connectivity change switches both the JVM proxy properties
 * and the process http_proxy environment variable between a local proxy on that port and no proxy.
 */
package com.jalnetra.wear.browser;

import android.util.Log;

import com.jalnetra.util.ApplicationHelper;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.WearCrashReporting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.chromium.base.PathUtils;
import org.chromium.base.ResourceExtractor;
import org.chromium.base.library_loader.NativeLibraries;
import org.chromium.content.app.ContentApplication;

public abstract class BrowserBasedApplication extends ContentApplication {

    private static final String PRIVATE_DATA_DIRECTORY_SUFFIX = "content_shell";

    /**
     * File names handed to ResourceExtractor as the ones that must be extracted.
     */
    private static final String[] MANDATORY_PAK_FILES = new String[] {
            "content_shell.pak",
            "icudtl.dat",
            "natives_blob.bin",
            "snapshot_blob.bin"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NativeLibraries.register(this);
        initializeApplicationParameters();

        //don't start connection if app is running in separate process
        if (ApplicationHelper.isRunningOnSubProcess(this)) {
            return;
        }

        WearCrashReporting.init(this);
        Connection.addApi(this);

        Connection.get(this, HttpBridge.class).setPort(getHttpProxyPort());

        Connection.get(this, ConnectivityStatus.class).setWatchWifiCallback(new ConnectivityStatus.WatchConnectivityCallback() {
            @Override
            public void onWatchConnectivityChanged(boolean hasInternetConnection) {
                if (!VersionHelper.isAndroidWear2(getApplicationContext())) {
                    setProxyPort(hasInternetConnection);
                    setProxyEnvironmentVariable(hasInternetConnection);
                }
            }
        });
    }

    @Override
    public void initCommandLine() {
        // Intentional no-op to replace the base class
        // implementation
    }

    private void setProxyPort(boolean hasInternetConnection) {
        if (hasInternetConnection) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");

            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        } else {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(getHttpProxyPort()));

            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(getHttpProxyPort()));
        }
    }

    private void setProxyEnvironmentVariable(boolean hasInternetConnection) {
        String variableName = "http_proxy";

        if (hasInternetConnection) {
            try {
                // Reflection on libcore.io.Libcore.os reaches the Os unsetenv and setenv calls,
                // because the public Java API cannot change the process environment; any failure
                // is only logged.
                Class<?> libcore = Class.forName("libcore.io.Libcore");
                Class<?> os = Class.forName("libcore.io.Os");
                Method setenvMethod = os.getMethod("unsetenv", String.class);
                Field unixOsField = libcore.getField("os");

                Object unixOs = unixOsField.get(null);
                setenvMethod.invoke(unixOs, variableName);
            } catch (Exception e) {
                Log.e("wear", "xxx", e);
            }
        } else {
            try {
                String value = "http://127.0.0.1" + ":" + getHttpProxyPort();
                Class<?> libcore = Class.forName("libcore.io.Libcore");
                Class<?> os = Class.forName("libcore.io.Os");
                Method setenvMethod = os.getMethod("setenv", String.class, String.class, boolean.class);
                Field unixOsField = libcore.getField("os");

                Object unixOs = unixOsField.get(null);
                setenvMethod.invoke(unixOs, variableName, value, true);
            } catch (Exception e) {
                Log.e("wear", "xxx", e);
            }
        }
    }
    public void initializeApplicationParameters() {
        // Runs from onCreate before the sub-process check, so every process of the app gets these
        // settings.
        ResourceExtractor.setMandatoryPaksToExtract(MANDATORY_PAK_FILES);
        PathUtils.setPrivateDataDirectorySuffix(PRIVATE_DATA_DIRECTORY_SUFFIX);
    }

    public abstract int getHttpProxyPort();
}
