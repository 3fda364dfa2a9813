package com.jalnetra.wearlibrary.phone.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.google.android.gms.wearable.Wearable;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.connection.PhoneConnectionService;
import com.jalnetra.wearlibrary.phone.features.HttpBridge;
import com.jalnetra.wearlibrary.phone.marketing.PhoneInAppShop;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;
import com.jalnetra.wearlibrary.phone.proxy.ProxyServerLauncher;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Example host: a phone app on the phone companion library (which has no app of its own). Its
 * start registers the library's protocols, runs the proxy behind the HTTP bridge and sets up the
 * what's-new notification of a package upgrade.
 */
public class ExamplePhoneApp extends Application {
    /**
     * The notification id handed to WhatsNewNotification.
     */
    private static final int WHATS_NEW_NOTIFICATION = 1;
    /**
     * Static because the proxy starts only once per process, while besideWatch creates new
     * instances.
     */
    private static int proxyPort;
    /**
     * Set by besideWatch before onCreate runs.
     */
    private boolean besideWatch;

    @Override
    public void onCreate() {
        super.onCreate();
        Connection.addApi(this);
        // The proxy and the bridge get the same port: the bridge sits in front of the proxy
        // listening there.
        ProxyServerLauncher.start(this, proxyPort());
        HttpBridge.start(this, proxyPort());
        // Android 12 and later require an explicit mutability flag on every PendingIntent.
        PendingIntent companion = PendingIntent.getActivity(this, 0,
                new Intent(this, ExampleCompanionActivity.class), PendingIntent.FLAG_IMMUTABLE);
        if (!besideWatch) { // one shop per process: beside the watch app, the watch's stays
            PhoneInAppShop.init(this, R.drawable.ic_launcher, R.string.app_name, companion);
        }
        WhatsNewNotification.init(this, WHATS_NEW_NOTIFICATION, R.drawable.ic_launcher, R.string.app_name, companion);
    }

    /** The phone app beside the watch app in this process: its own application and preferences. */
    public static ExamplePhoneApp besideWatch(Application watchApp) {
        ExamplePhoneApp phone = new ExamplePhoneApp();
        // Must be set before onCreate, or a second shop would be initialised over the watch's.
        phone.besideWatch = true;
        // Attached first so that onCreate's context calls go to the watch app's base context.
        phone.attachBaseContext(watchApp);
        phone.onCreate();
        return phone;
    }

    /** Pairs the phone with the watch: its node, its listener service and its capability. */
    public ExamplePhoneApp pair() {
        // The same capability the watch tests add to put a phone in reach.
        Wearable.addPeerNode("phone", "Phone", this, new PhoneConnectionService(), "jalnetra_phone");
        return this;
    }

    /** Declares a phone screen as the example manifest does (Robolectric reads only the app's). */
    public static void declare(Class<? extends Activity> screen) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = screen.getName();
        info.packageName = app.getPackageName();
        // The theme the phone screens would get from the example manifest.
        info.theme = R.style.PhoneAppTheme;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    @Override
    public Context getApplicationContext() {
        // Returns this instead of the watch app. Library code asking for the application context
        // then gets the phone app and its prefixed preferences.
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Keeps the two apps' files apart in one process. Beside the watch, "settings" becomes
        // "phone_settings"; alone, the names are unchanged.
        return super.getSharedPreferences(besideWatch ? "phone_" + name : name, mode);
    }

    /** ProxyServerLauncher starts its LittleProxy once only, so its port is chosen once. */
    private static int proxyPort() {
        // Zero means no port has been chosen yet.
        if (proxyPort == 0) {
            // Binding port 0 on loopback lets the system pick a free port. The socket closes again
            // before the proxy binds that number.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                proxyPort = socket.getLocalPort();
            } catch (IOException e) {
                // onCreate cannot throw checked exceptions.
                throw new UncheckedIOException(e);
            }
        }
        return proxyPort;
    }
}
