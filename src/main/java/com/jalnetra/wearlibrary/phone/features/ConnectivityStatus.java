/*
 * Reports the phone's network state to the watch and tells a local listener when Wi-Fi
 * connectivity flips. init starts a signal-strength listener on the main thread, and that listener
 * keeps the latest mobile level in a field. updateConnectivityStatus reads the active network, the
 * telephony type and the Wi-Fi level, clamps both levels to 0..4 and sends them on
 * "/connectivity_update". A "/connectivity_query" message runs that update on the main thread.
 * onConnectivityChange runs it directly on the caller's thread and then compares the Wi-Fi flag
 * with the value stored in shared preferences.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.ConnectivityReceiver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class ConnectivityStatus implements Connection.Protocol {
    private Context context;
    private boolean isWifiConnected;
    private OnConnectivityChangeListener listener;
    /**
     * Starts at 4, so updates sent before the first signal callback report the top level.
     */
    private int mobileSignalLevel = 4;
    /**
     * Holds -1 when there is no active network, otherwise the ConnectivityManager type of that
     * network.
     */
    private int conNetworkType;
    private int telNetworkType;
    private PhoneStateListener phoneStateListener;
    private int wifiSignalStrength;
    private int mobileSignalStrength;
    private Handler handler;

    public void setListener(OnConnectivityChangeListener listener) {
        this.listener = listener;
    }

    public interface OnConnectivityChangeListener {
        void onWifiConnectivityChanged(boolean isWifiOn);
    }

    /**
     * The comparison uses the flag just refreshed, so the listener fires once per transition: a
     * stored false and a fresh true returns true and stores true, and a second call with true then
     * returns false.
     */
    public void onConnectivityChange() {
        updateConnectivityStatus();
        if (isWifiConnectionChange(context, isWifiConnected)) {
            if (listener != null) {
                listener.onWifiConnectivityChanged(isWifiConnected);
            }
        }
    }

    /**
     * Persisting the last value in the "Connection" preferences lets a change be detected across
     * process restarts; the first check after install compares against a default of false.
     */
    private static boolean isWifiConnectionChange(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Connection", Context.MODE_PRIVATE);
        boolean wasConnected = sharedPreferences.getBoolean("IsWifiConnected", false);
        if (wasConnected!=value) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsWifiConnected", value);
            // commit writes synchronously, so the stored value is current before true is returned.
            editor.commit();
            return true;
        }
        return false;
    }

    @Override
    public void init(final Context context, Connection connection) {
        ConnectivityReceiver.init(context);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper because a PhoneStateListener delivers its callbacks on the
        // looper of the thread that created it.
        handler.post(new Runnable() {
            @Override
            @SuppressLint("PrivateApi")
            public void run() {
                {
                    TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    phoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            super.onSignalStrengthsChanged(signalStrength);
                            try {
                                // getLevel is looked up by reflection; any failure is ignored and
                                // the previous level is kept.
                                Method m = signalStrength.getClass().getDeclaredMethod("getLevel");
                                m.setAccessible(true);
                                mobileSignalLevel = (Integer) m.invoke(signalStrength);
                            } catch (Exception e) {
                            }
                        }
                    };
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(String dataItemNodeId, String path, Connection.MessageInputStream stream) throws Exception {
        switch (path) {
            case "/connectivity_query":
                // Posted to the same main-thread handler, so this update does not run concurrently
                // with the signal callback writing mobileSignalLevel.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectivityStatus();
                    }
                });
                break;
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onChannelOpened(String dataItemNodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {
    }

    @SuppressLint("MissingPermission")
    private void updateConnectivityStatus() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isWifiConnected = activeNetwork != null &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            conNetworkType = connectivityManager.getActiveNetworkInfo() != null ? connectivityManager.getActiveNetworkInfo().getType() : -1;
            telNetworkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            {
                // Reset first, so the value stays 0 when Wi-Fi is off, when no scan result matches
                // the connected BSSID, or when reading the scans throws.
                wifiSignalStrength = 0;
                if (wifiManager.getConnectionInfo() != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    try {
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        // A level is taken only when the connected access point appears among the
                        // last scan results; the RSSI itself comes from the connection info.
                        for (ScanResult scanResult : scanResults) {
                            if (scanResult.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
                                // calculateSignalLevel gives a level in 0..numLevels-1; with
                                // numLevels 5 this lands directly in 0..4.
                                int signalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
                                wifiSignalStrength = Math.max(0, Math.min(4, signalLevel));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Clamping keeps a reflected level outside 0..4 from reaching the watch; for example 6
            // is sent as 4.
            mobileSignalStrength = Math.max(0, Math.min(4, mobileSignalLevel));

            // The wire layout is network type, telephony network type, Wi-Fi level, mobile level,
            // then the Wi-Fi flag; the reader on the other side must use the same order.
            Connection.send(context, "/connectivity_update", new Connection.MessageDataProvider() {
                @Override
                public void fillData(Connection.MessageOutputStream stream) throws IOException {
                    stream.writeInt(conNetworkType);
                    stream.writeInt(telNetworkType);
                    stream.writeInt(wifiSignalStrength);
                    stream.writeInt(mobileSignalStrength);
                    stream.writeBoolean(isWifiConnected);
                }
            });
        } catch (Exception e) {
        }
    }
}
