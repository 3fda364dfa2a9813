/*
 * Provides a lighter base activity for Wear screens that manage their own layout. It enables
 * ambient mode, reports resume and pause through ActivityRunningBroadcaster, passes license
 * updates to the onUpdateLicensed hook, and asks for a license check when the full version is not
 * known. Subclasses get the same permission helper as the fuller base, where a stored callback
 * runs after the next permission result. By overriding requiresFastInternet they can also ask for
 * a Wi-Fi or cellular network with internet, which is requested in onStart and released in onStop.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.ActivityRunningBroadcaster;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

@SuppressWarnings("unused")
public class WearActivityBase2 extends WearableActivity {
    /**
     * Request code passed with every permission request made by checkPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 3442;

    private LicenseState.OnUpdateLicensedListener  onUpdateLicensedListener;
    private ActivityRunningBroadcaster             activityRunningBroadcaster;
    /**
     * Pending callback from checkPermissions, run and cleared by the next permission result.
     */
    private Runnable                               permissionsGrantedRunnable;
    /**
     * Non-null only between a network request made in onStart and its release in onStop.
     */
    private ConnectivityManager.NetworkCallback    networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAmbientEnabled();
        activityRunningBroadcaster = new ActivityRunningBroadcaster(this);
        onUpdateLicensedListener = new LicenseState.OnUpdateLicensedListener() {
            @Override
            public void onUpdateLicensed()
            {
                // Ignores license updates that arrive after the activity is destroyed.
                if (!isDestroyed())
                    WearActivityBase2.this.onUpdateLicensed();
            }
        };
        LicenseState.addOnUpdateLicensedListenerListener(this, onUpdateLicensedListener);
        // Asks for a fresh license state only when the full version is not already known.
        if (!LicenseState.isFullVersion(this)) {
            LicenseState.queryLicenseState(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Requests the network only on Wear 2.0 and only when a subclass opts in.
        if (VersionHelper.isAndroidWear2(this) && requiresFastInternet()) {
            startAcquiringFastInternet();
        }
    }

    protected void checkPermissions(String... permissions)
    {
        checkPermissions(null, permissions);
    }

    protected void checkPermissions(Runnable permissionsGrantedRunnable, String... permissions)
    {
        // When all permissions are held, the callback runs at once; otherwise it is stored and the
        // system dialog is shown.
        if (hasPermissions(permissions))
        {
            if (permissionsGrantedRunnable != null)
                permissionsGrantedRunnable.run();
        }
        else
        {
            this.permissionsGrantedRunnable = permissionsGrantedRunnable;
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions(String... permissions)
    {
        // Returns true for an empty list, because the loop has nothing to reject.
        for (String permission : permissions)
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GoogleApiProviderBase.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Runs the stored callback once and clears it so that a later result does not repeat it.
        if (permissionsGrantedRunnable != null)
        {
            permissionsGrantedRunnable.run();
            permissionsGrantedRunnable = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbinds the process from the network before unregistering. Clearing the field makes a
        // second onStop do nothing.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.bindProcessToNetwork(null);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            Log.d("Network", "Fast network connection requirement lifted");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) // Check in code is done
    private void startAcquiringFastInternet() {
        // Without CHANGE_NETWORK_STATE nothing is requested, and networkCallback stays null.
        if (hasPermissions(Manifest.permission.CHANGE_NETWORK_STATE))
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(23)
                @Override
                public void onAvailable(Network network)
                {
                    // Routes the process's network traffic through the granted network; the return
                    // value only selects the log message.
                    if (cm.bindProcessToNetwork(network))
                        Log.d("Network", "Fast network connection established");
                    else
                        Log.d("Network", "Requesting fast network failed");
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // A network using either transport matches, as long as it offers internet access.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest request = builder.build();
            Log.d("Network", "Requesting fast network");
            cm.requestNetwork(request, networkCallback);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityRunningBroadcaster.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityRunningBroadcaster.onPause();
    }

    protected void onUpdateLicensed()
    {
    }

    /**
     * Override to return true so that onStart requests a network.
     */
    protected boolean requiresFastInternet()
    {
        return false;
    }
}
