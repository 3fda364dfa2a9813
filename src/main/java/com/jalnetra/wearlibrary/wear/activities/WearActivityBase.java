/*
 * Serves as a base activity for Wear screens. It applies the chosen app theme, installs a shared
 * layout with a drawer, keyboard, lock screen, clock and purchase button, and routes subclass
 * content into the drawer. onCreate wires the license, preference and lifecycle listeners, and it
 * may finish the activity at once when the app or Google Play services is out of date; onDestroy
 * undoes those listener registrations. Ambient changes, activity results and permission results
 * are passed on to the keyboard, the drawer and the Google API helper. Subclasses customise
 * behaviour through protected hooks such as requiresFastInternet, onUpdateLicensed and
 * onDoneLoadingAssets, while fields hold the pending callbacks for permission and
 * companion-install requests between a request and its result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.ActivityRunningBroadcaster;
import com.jalnetra.wearlibrary.wear.util.AppTheme;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.ActivityDrawer;
import com.jalnetra.wearlibrary.wear.views.Keyboard;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class WearActivityBase extends WearableActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code passed with every permission request made by checkPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 3243;
    /**
     * Request code for the companion install screen; onActivityResult uses it to pick that
     * screen's result out of the ones it also forwards to other handlers.
     */
    private static final int REQUEST_INSTALL_COMPANION = 2314;

    private ActivityDrawer                         activityDrawer;
    private Runnable                               purchaseButtonShowRunnable;
    /**
     * Set once by hidePurchaseButton and never cleared, so the button stays gone for the life of
     * the activity.
     */
    private boolean                                hidePurchaseButton;
    /**
     * True while in ambient mode; it is one of three conditions that hide the purchase button.
     */
    private boolean                                purchaseButtonAmbient;
    /**
     * Set whenever onCreate ends the activity because the app or Play services must be updated;
     * exposed through keepProcessAlive().
     */
    private boolean                                keepProcessAlive;
    private View                                   lockScreenView;
    private Keyboard                               keyboard;
    private TextView                               timeView;
    private LicenseState.OnUpdateLicensedListener onUpdateLicensedListener;
    private Handler                                handler;
    private ImageView                              purchaseButton;
    /**
     * Theme resource applied in onCreate, kept so that a preference change recreates the activity
     * only when the resolved theme really differs.
     */
    private int                                    currentAppTheme;
    private ActivityRunningBroadcaster             activityRunningBroadcaster;
    /**
     * Pending callback from checkPermissions, run and cleared by the next permission result.
     */
    private Runnable                               permissionsGrantedRunnable;
    /**
     * Callback kept from showInstallCompanionAppIfNotInstalled until the install screen returns a
     * result other than RESULT_OK.
     */
    private Runnable                               installCompanionStandaloneRunnable;
    /**
     * Non-null only between a network request made in onStart and its release in onStop.
     */
    private ConnectivityManager.NetworkCallback    networkCallback;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAmbientEnabled();
        WatchLayout.init(this);
        activityRunningBroadcaster = new ActivityRunningBroadcaster(this);
        // The theme must be set before the base layout is inflated below, because views such as
        // the lock screen read theme attributes.
        currentAppTheme = getAppTheme();
        setTheme(currentAppTheme);

        DefaultSharedPreferences.get(this).registerOnSharedPreferenceChangeListener(this);

        // Calls super directly because this class overrides setContentView to forward into the
        // drawer, which does not exist yet at this point; subclasses then call setContentView
        // after super.onCreate to fill the drawer.
        super.setContentView(R.layout.activity_base);
        timeView = (TextView) findViewById(R.id.activityBaseTimeView);
        lockScreenView = findViewById(R.id.activityBaseLockScreen);
        activityDrawer = (ActivityDrawer) findViewById(R.id.activityBaseDrawer);
        keyboard = (Keyboard) findViewById(R.id.activityBaseKeyboard);
        purchaseButton = (ImageView) findViewById(R.id.activityBasePurchaseButton);
        setPurchaseButtonVisibility();
        handler = new Handler();
        purchaseButtonShowRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Slides the purchase button back to a 20dp offset over half a second; at a
                // density of 2.0 that is 40 pixels, against the 160 pixels used after user
                // interaction.
                purchaseButton.animate().translationX(20*getResources().getDisplayMetrics().density).setDuration(500).start();
            }
        };
        scheduleShowPurchaseButton();
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                InAppShop.getInstance().showShop(WearActivityBase.this, "wear_shop_button");
            }
        });
        onUpdateLicensedListener = new LicenseState.OnUpdateLicensedListener() {
            @Override
            public void onUpdateLicensed()
            {
                // The license check can answer after the activity is gone, so updates that arrive
                // once it is destroyed are ignored.
                if (!isDestroyed()) {
                    setPurchaseButtonVisibility();
                    WearActivityBase.this.onUpdateLicensed();
                }
            }
        };

        LicenseState.addOnUpdateLicensedListenerListener(this, onUpdateLicensedListener);
        // Asks for a fresh license state only when the full version is not already known.
        if (!LicenseState.isFullVersion(this)) {
            LicenseState.queryLicenseState(this);
        }

        try {
            // On Wear 2.0, an install whose minSdkVersion is below 23 counts as outdated. The Play
            // Store page for this package is opened and the activity finishes if any activity can
            // handle that link; with no such activity only a toast is shown and the activity stays
            // open.
            if (VersionHelper.isAndroidWear2(this) && getPackageManager().getApplicationInfo(getPackageName(), 0).minSdkVersion < 23)
            {
                keepProcessAlive = true;
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                {
                    Toast.makeText(this, R.string.app_outdated, Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                    finish();
                }
                else Toast.makeText(this, R.string.aw20_outdated, Toast.LENGTH_SHORT).show();
                // Returning here skips the Play services check below.
                return;
            }
        } catch (PackageManager.NameNotFoundException ignored)
        {
        }

        // Any result other than SUCCESS ends the activity. An update-required result gets its own
        // message; other results show the library's error text with the numeric code appended in
        // parentheses.
        int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        {
            keepProcessAlive = true;
            Toast.makeText(this, R.string.google_play_services_oudated, Toast.LENGTH_LONG).show();
            finish();
        }
        else if (playServicesAvailable != ConnectionResult.SUCCESS)
        {
            keepProcessAlive = true;
            Toast.makeText(this, GoogleApiAvailability.getInstance().getErrorString(playServicesAvailable) + " (" + playServicesAvailable + ")", Toast.LENGTH_LONG).show();
            finish();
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

    /**
     * Reports whether onCreate ended the activity early because the app or Play services must be
     * updated; otherwise it is false.
     */
    protected boolean keepProcessAlive()
    {
        return keepProcessAlive;
    }

    /**
     * Override to force a theme; the result is compared with currentAppTheme when the theme
     * preference changes.
     */
    protected int getAppTheme()
    {
        return AppTheme.getAppTheme(this);
    }

    protected void hidePurchaseButton()
    {
        hidePurchaseButton = true;
        setPurchaseButtonVisibility();
    }

    /**
     * The button is visible only when all three hold: no full version, not in ambient mode, and
     * not hidden by a subclass.
     */
    private void setPurchaseButtonVisibility()
    {
        purchaseButton.setVisibility(!LicenseState.isFullVersion(this) && !purchaseButtonAmbient && !hidePurchaseButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUserInteraction()
    {
        // Any touch pushes the button out to an 80dp offset and restarts the three-second timer,
        // so it slides back only after the user has been idle that long.
        purchaseButton.animate().translationX(80*getResources().getDisplayMetrics().density).setDuration(500).start();
        scheduleShowPurchaseButton();
    }

    private void scheduleShowPurchaseButton()
    {
        // Removing the pending callback first keeps only one show queued, so rapid interactions
        // push the deadline back instead of stacking runs.
        handler.removeCallbacks(purchaseButtonShowRunnable);
        handler.postDelayed(purchaseButtonShowRunnable, 3000);
    }

    protected void setKeepScreenOn(boolean keepScreenOn)
    {
        if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Inflates with no parent, so layout attributes on the resource's root are not applied
        // before the view is handed to the drawer.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view)
    {
        // Replaces the content inside the drawer rather than the window's, which leaves the base
        // layout in place; a call before super.onCreate would find no drawer.
        activityDrawer.setContentView(view);
    }

    public Keyboard getKeyboard()
    {
        return keyboard;
    }

    public ActivityDrawer getDrawer()
    {
        return activityDrawer;
    }

    public boolean isRoundWatchLayout()
    {
        return WatchLayout.isRoundWatch;
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails)
    {
        // Shows a clock with the short time, turns the lock screen background black and hides the
        // purchase button, then passes ambient entry on to the keyboard and the drawer.
        super.onEnterAmbient(ambientDetails);
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(getTimeText());
        lockScreenView.setBackgroundColor(Color.BLACK);
        purchaseButtonAmbient = true;
        setPurchaseButtonVisibility();
        getKeyboard().onEnterAmbient(ambientDetails);
        getDrawer().onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient()
    {
        // Reverses onEnterAmbient, restores the lock screen to the theme's background colour and
        // re-evaluates the purchase button.
        super.onExitAmbient();
        timeView.setVisibility(View.GONE);
        lockScreenView.setBackgroundColor(AndroidHelper.getThemeColor(this, R.attr.app_theme_background));
        purchaseButtonAmbient = false;
        setPurchaseButtonVisibility();
        getKeyboard().onExitAmbient();
        getDrawer().onExitAmbient();
    }

    @Override
    public void onUpdateAmbient()
    {
        super.onUpdateAmbient();
        // Refreshes the clock on each ambient update; otherwise it is only set when ambient mode
        // is entered.
        timeView.setText(getTimeText());
        getKeyboard().onUpdateAmbient();
        getDrawer().onUpdateAmbient();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The network is requested in onStart and released in onStop, so the binding lasts only
        // while the activity is visible.
        if (VersionHelper.isAndroidWear2(this) && requiresFastInternet()) {
            startAcquiringFastInternet();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbinds the process from the chosen network before unregistering. Clearing the field
        // makes a second onStop do nothing.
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
        // Without CHANGE_NETWORK_STATE nothing is requested, and networkCallback stays null, so
        // onStop has nothing to release.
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
            // With two transport types set, a network using either one matches; the internet
            // capability excludes networks without internet access.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest request = builder.build();
            Log.d("Network", "Requesting fast network");
            cm.requestNetwork(request, networkCallback);
        }
    }

    private String getTimeText()
    {
        // Uses the default locale's short time style, for example 9:41 PM.
        return SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    protected void loadAssets()
    {
        // Shows the lock screen with progress and hides the drawer while assets load in the
        // foreground, then returns to the drawer once loading is done.
        AssetLoader.startLoadingInForeground(this, new AssetLoader.Callback() {
            @Override
            public void onStartLoadingAssets()
            {
                if (!isDestroyed()) {
                    lockScreenView.setVisibility(View.VISIBLE);
                    activityDrawer.setVisibility(View.GONE);
                    ((TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel)).setText(getResources().getString(R.string.installing, "0%"));
                }
            }

            @Override
            public void onDoneLoadingAssets()
            {
                if (!isDestroyed()) {
                    lockScreenView.setVisibility(View.GONE);
                    activityDrawer.setVisibility(View.VISIBLE);
                    WearActivityBase.this.onDoneLoadingAssets();
                }
            }

            @Override
            public void onProgressedLoadingAssets(int percent)
            {
                // Each callback checks isDestroyed first because loading can outlast the activity.
                // A percent of 45 sets the bar to 45 and formats "45%" into the label.
                if (!isDestroyed()) {
                    ((ProgressBar) lockScreenView.findViewById(R.id.activityBaseLockScreenProgress)).setProgress(percent);
                    ((TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel)).setText(getResources().getString(R.string.installing, percent + "%"));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Google API helper, the keyboard and the drawer in turn,
        // whatever its request code; the runnable handed to the helper calls the
        // onGoogleApiSignInActivitySuccess hook.
        GoogleApiProviderBase.onActivityResult(this, requestCode, resultCode, data, new Runnable() {
            @Override
            public void run()
            {
                onGoogleApiSignInActivitySuccess();
            }
        });
        getKeyboard().onActivityResult(requestCode, resultCode, data);
        activityDrawer.onActivityResult(requestCode, resultCode, data);
        // A successful companion install finishes this activity; any other result falls back to
        // the stored standalone callback, if one was given.
        if (requestCode == REQUEST_INSTALL_COMPANION)
        {
            if (resultCode == RESULT_OK)
                finish();
            else if (installCompanionStandaloneRunnable != null)
                installCompanionStandaloneRunnable.run();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the listener registrations made in onCreate and lets the drawer release its own
        // state.
        LicenseState.removeOnUpdateLicensedListenerListener(this, onUpdateLicensedListener);
        activityDrawer.onActivityDestroy();
        DefaultSharedPreferences.get(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Subclasses return true so that onStart requests a Wi-Fi or cellular network with internet on
     * Wear 2.0.
     */
    protected boolean requiresFastInternet()
    {
        return false;
    }

    protected void checkPermissions(String... permissions)
    {
        checkPermissions(null, permissions);
    }

    protected void checkPermissions(Runnable permissionsGrantedRunnable, String... permissions)
    {
        // When all permissions are already held, the callback runs at once. Otherwise it is
        // stored, the system dialog is shown, and the callback runs from
        // onRequestPermissionsResult.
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
        // The result goes to the Google API helper first. The stored callback then runs once and
        // is cleared so that a later result does not repeat it.
        GoogleApiProviderBase.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (permissionsGrantedRunnable != null)
        {
            permissionsGrantedRunnable.run();
            permissionsGrantedRunnable = null;
        }
    }

    protected void showInstallCompanionAppIfNotInstalled(int notificationMessageId, Runnable installCompanionStandaloneRunnable)
    {
        // Convenience form that never forces the prompt.
        showInstallCompanionAppIfNotInstalled(notificationMessageId, false, installCompanionStandaloneRunnable);
    }

    protected void showInstallCompanionAppIfNotInstalled(int notificationMessageId, boolean forceShow)
    {
        // Convenience form with no standalone fallback.
        showInstallCompanionAppIfNotInstalled(notificationMessageId, forceShow, null);
    }

    private void showInstallCompanionAppIfNotInstalled(int notificationMessageId, boolean forceShow, Runnable installCompanionStandaloneRunnable)
    {
        // Acts only on Wear 2.0. A recorded standalone choice runs the callback directly.
        // Otherwise the install screen is shown when the companion is missing and either the
        // prompt is forced or the phone reports the Play Store as available; in every other case
        // nothing happens and the callback is not run.
        if (VersionHelper.isAndroidWear2(this))
        {
            // 2: no Play Store on the paired phone
            if (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(this) == 2)
                CompanionApp.setUserChoiceStandalone(this);
            if (CompanionApp.userChoiceStandalone(this))
            {
                if (installCompanionStandaloneRunnable != null)
                    installCompanionStandaloneRunnable.run();
            }
            else if ((forceShow || PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(this) == PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE) && !CompanionApp.isInstalled(this))
            {
                // Kept for onActivityResult, which runs it if the install screen does not return
                // RESULT_OK.
                this.installCompanionStandaloneRunnable = installCompanionStandaloneRunnable;
                CompanionAppInstallActivity.show(this, REQUEST_INSTALL_COMPANION, notificationMessageId, forceShow);
            }
        }
    }

    /**
     * Empty hook called through the runnable handed to the Google API helper in onActivityResult.
     */
    protected void onGoogleApiSignInActivitySuccess()
    {
    }

    /**
     * Empty hook run after a license update while the activity is alive, once the purchase button
     * visibility has been refreshed.
     */
    protected void onUpdateLicensed()
    {
    }

    protected void onApplyWatchLayout()
    {
    }

    /**
     * Empty hook run after assets finish loading and the drawer is visible again.
     */
    protected void onDoneLoadingAssets()
    {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Recreates only for the theme key, and only when the resolved theme differs from the
        // applied one, so writing the same value again does not restart the activity.
        if ("app_theme".equals(key) && getAppTheme() != currentAppTheme)
            recreate();
    }
}
