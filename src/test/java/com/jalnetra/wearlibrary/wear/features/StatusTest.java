package com.jalnetra.wearlibrary.wear.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.MainLooper;
import com.jalnetra.Screens;
import com.jalnetra.wearbrowser.NewProcessApplication;
import com.jalnetra.wearbrowser.R;
import com.jalnetra.wearbrowser.WibBrowserActivity;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.connection.PhoneConnectionService;
import com.jalnetra.wearlibrary.phone.features.ApiFactory;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;

// Watch network, phone connectivity and licence as the browser shows them; the phone is the phone library on a peer node.
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class StatusTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void browserShowsWatchNetworkPhoneConnectivityAndPhoneLicence() throws Exception {
        // No active network: opening the browser must toast offline and show the null signal icon.
        shadowOf(network).setActiveNetworkInfo(null);
        WibBrowserActivity browser = Screens.browse("https://example.com/");
        assertEquals(app.getString(R.string.watch_offline), ShadowToast.getTextOfLatestToast());
        assertIcon(browser, "stat_sys_signal_null");

        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo station = ShadowWifiInfo.newInstance();
        // The connection and the scan result carry the same BSSID.
        shadowOf(station).setBSSID("00:11:22:33:44:55");
        shadowOf(station).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(station);
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:44:55";
        scan.level = 5;
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        // The connectivity broadcast makes the open browser read the state again; settle lets that
        // run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainLooper.settle();
        assertIcon(browser, "stat_sys_wifi_signal_4_fully");

        // The phone comes in reach. One network state serves both here: it is the phone's mobile
        // network, and the watch's own while it is still connecting.
        Phone phone = new Phone(app);
        // Version 1.0 is accepted; the second test gives 2.0 and gets the incompatible toast.
        Connection.addProtocolVersion(phone, ApiFactory.class, "1.0");
        Connection.add(phone, com.jalnetra.wearlibrary.phone.features.ConnectivityStatus.class);
        Connection.add(phone, com.jalnetra.wearlibrary.phone.features.LicenseState.class);
        // The Phone object serves the peer node, on its own preferences through the "phone."
        // prefix.
        Wearable.addPeerNode("phone", "Phone", phone, new PhoneConnectionService(), "jalnetra_phone");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTING));
        // Toasts are cleared so the count below covers only this browse: with the phone in reach
        // no offline toast shows.
        ShadowToast.reset();
        browser = Screens.browse("https://example.com/");
        // One bitmap holds three icons: the mobile signal, LTE data and bluetooth.
        assertIcon(browser, "stat_sys_signal_4_fully", "stat_sys_data_fully_connected_lte", "stat_bluetooth");
        assertEquals(0, ShadowToast.shownToastCount());

        View siteLock = browser.findViewById(R.id.shellSiteLockOverlay);
        // The free version keeps the site lock shown.
        assertEquals(View.VISIBLE, siteLock.getVisibility());
        // The licence changes on the phone side and reaches the watch asynchronously, hence
        // idleUntil.
        com.jalnetra.wearlibrary.phone.features.LicenseState.updateLicenseState(phone, true, false);
        MainLooper.idleUntil(() -> LicenseState.isFullVersion(app));
        assertEquals(View.GONE, siteLock.getVisibility());
    }

    @Test
    public void phoneOfAnotherProtocolVersionGetsTheIncompatibleToast() throws Exception {
        Phone phone = new Phone(app);
        Connection.addProtocolVersion(phone, ApiFactory.class, "2.0");
        Wearable.addPeerNode("phone", "Phone", phone, new PhoneConnectionService(), "jalnetra_phone");
        Screens.browse("https://example.com/");
        // Two seconds of looper time let the version exchange finish before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.watch_version_incompatible_aw2), ShadowToast.getTextOfLatestToast());
    }

    private static void assertIcon(WibBrowserActivity browser, String... drawables) {
        ImageView icon = browser.findViewById(R.id.shellConIcon);
        // Robolectric's shadow bitmap keeps a text description of what was drawn into it, naming
        // each drawable, so a composed icon lists several.
        String drawn = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getDescription();
        for (String drawable : drawables) {
            assertTrue(drawn, drawn.contains("drawable/" + drawable));
        }
    }

    /** The phone app: the phone library on its own storage. */
    static class Phone extends Application {
        Phone(Context watch) {
            // The phone runs on the watch's context, so both sides live in one Robolectric
            // application.
            attachBaseContext(watch);
        }

        @Override
        public Context getApplicationContext() {
            // Returns itself so that calls through the application context still reach the
            // prefixed preferences below.
            return this;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // The prefix keeps the phone's preferences apart from the watch's files of the same
            // name.
            return super.getSharedPreferences("phone." + name, mode);
        }
    }
}
