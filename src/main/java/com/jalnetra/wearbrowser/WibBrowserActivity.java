/*
 * Hosts the watch browser and opens the URL carried in the intent's data. onCreate logs a page
 * view and loads the native media libraries, finishing at once if they fail. It then registers a
 * connectivity callback, shows status toasts, puts up an empty placeholder and opens the launch
 * URL. showBrowser and hideBrowser swap the content view between the WibBrowserView shell built by
 * createBrowser and that placeholder. Later intents with a non-empty data URL open in this same
 * activity through onNewIntent.
 */
package com.jalnetra.wearbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalnetra.wear.browser.Browser;
import com.jalnetra.wear.browser.BrowserBasedActivity;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.util.Analytics;

public class WibBrowserActivity extends BrowserBasedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logPageView(this, "Browser", "Show browser");

        // Load media player

        if (!NativeMediaPlayerLibraries.load(this)) {
            // The return stops the rest of the setup from running on an activity that is already
            // finishing.
            finish();  //ToDo: We should inform the user about the error!
            return;
        }

        ConnectivityStatus.checkConnectivity(this, new ConnectivityStatus.ConnectivityCallback() {
            @Override
            public void onConnectivityChanged() {
                // The callback can arrive after the activity is destroyed, so the view update is
                // skipped in that case.
                if (!isDestroyed()) {
                    WibBrowserView bv = getActiveWibBrowserView();
                    if (bv != null) {
                        bv.updateConnectivityIcon();
                    }
                }
            }
        });

        ConnectivityStatus.showToast(this);
        InstallStatus.showToast(this, false);

        // Shows an empty view until a browser is ready to be displayed.
        hideBrowser(null);
        String urlFromIntent = getUrlFromIntent(getIntent());
        // The URL may be null when the intent has no data.
        openUrl(urlFromIntent);
    }

    @Override
    protected void onUpdateLicensed() {
        WibBrowserView bv = getActiveWibBrowserView();
        if (bv != null) {
            bv.onUpdateLicense();
        }
    }

    @Override
    protected void showBrowser(Browser browser) {
        // createBrowser returns the Browser held inside a WibBrowserView, so its parent is that
        // shell.
        WibBrowserView shell = (WibBrowserView)browser.getParent();
        setContentView(shell);
    }

    @Override
    protected void hideBrowser(Browser browser) {
        View placeHolder = new View(this);
        setContentView(placeHolder);
    }

    @Override
    protected Browser createBrowser() {
        WibBrowserView bv = new WibBrowserView(this);
        return bv.getBrowser();
    }

    private WibBrowserView getActiveWibBrowserView() {
        Browser browser = getActiveBrowser();
        if (browser != null) {
            return (WibBrowserView)browser.getParent();
        } else {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String url = getUrlFromIntent(intent);
        // A missing or empty data URL leaves the current page in place.
        if (!TextUtils.isEmpty(url)) {
            openUrl(url);
        }
    }

    private static String getUrlFromIntent(Intent intent) {
        if (intent != null) {
            return intent.getDataString();
        } else {
            return null;
        }

    }

    /**
     * Only the presence of the extra counts, not its value. WibBrowserView reads this to skip the
     * action menu and to relax the lock overlay.
     */
    public boolean isSignInCall() {
        return getIntent() != null && getIntent().hasExtra("EXTRA_IS_SIGN_IN");
    }

}
