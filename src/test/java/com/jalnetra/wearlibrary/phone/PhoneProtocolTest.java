package com.jalnetra.wearlibrary.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jalnetra.MainLooper;
import com.jalnetra.wearlibrary.phone.example.ExamplePhoneApp;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

// The watch app and the phone library in one process, joined through the data layer stand-in.
@RunWith(RobolectricTestRunner.class)
public class PhoneProtocolTest {
    private Application watch;

    @Before
    public void startWatch() throws Exception {
        // The watch library's connection outlives an app start in this JVM: start the app afresh.
        Field instance = Connection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        watch = RuntimeEnvironment.getApplication();
        watch.onCreate();
    }

    @Test
    public void licenseQueryGetsPhoneLicence() throws Exception {
        ExamplePhoneApp phone = ExamplePhoneApp.besideWatch(watch);
        // paid on the phone before pairing: its own push reaches no watch, so the watch has to ask
        com.jalnetra.wearlibrary.phone.features.LicenseState.updateLicenseState(phone, true, false);
        assertFalse(LicenseState.isFullVersion(watch));
        phone.pair();
        LicenseState.queryLicenseState(watch);
        MainLooper.idleUntil(() -> LicenseState.isFullVersion(watch));
    }

    @Test
    public void connectivityQueryGetsPhoneNetwork() throws Exception {
        ExamplePhoneApp.besideWatch(watch).pair();
        shadowOf(watch.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertFalse(ConnectivityStatus.hasPhoneWifi(watch));
        final boolean[] changed = new boolean[1];
        ConnectivityStatus.checkConnectivity(watch, () -> changed[0] = true);
        MainLooper.idleUntil(() -> changed[0]);
        assertTrue(ConnectivityStatus.hasPhoneWifi(watch));
    }

    @Test
    public void urlFromWatchOpensOnPhone() throws Exception {
        ExamplePhoneApp.besideWatch(watch).pair();
        PhoneIntents.openUrl(watch, "https://example.com/page");
        MainLooper.idleUntil(() -> shadowOf(watch).peekNextStartedActivity() != null);
        Intent intent = shadowOf(watch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/page"), intent.getData());
    }

    @Test
    public void httpBridgeCarriesRequestThroughPhoneProxy() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("served " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // LittleProxy 1.1.2 connects directly only with Guava < 22, and Robolectric needs a newer
        // one: the local server is the phone's network proxy, which ProxyServerLauncher chains to.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ExamplePhoneApp.besideWatch(watch).pair();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        final Proxy bridge = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", Connection.get(watch, HttpBridge.class).getPort()));
        final AtomicReference<String> body = new AtomicReference<>();
        new Thread(() -> {
            try (InputStream in = new URL(url).openConnection(bridge).getInputStream()) {
                body.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                body.set(e.toString());
            }
        }).start();
        try {
            MainLooper.idleUntil(() -> body.get() != null);
        } finally {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("served " + url, body.get());
    }
}
