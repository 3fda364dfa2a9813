/*
 * Hosts one active Browser in a wearable activity and drives Chromium startup. On create it checks
 * that the native libraries exist, sets up the command line once, loads the library and starts the
 * browser processes asynchronously. A ShellManager subclass creates shells through the subclass's
 * createBrowser and sends show and hide requests for the active browser to showBrowser and
 * hideBrowser. When openUrl runs before startup finishes, it stores the URL, and the success
 * callback opens it later. Activity start and stop become onShow and onHide on the active browser.
 */
package com.jalnetra.wear.browser;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jalnetra.wearbrowserlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.chromium.base.CommandLine;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.base.library_loader.NativeLibraries;
import org.chromium.base.library_loader.ProcessInitException;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.DeviceUtils;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.ui.base.ActivityWindowAndroid;
import org.chromium.ui.base.WindowAndroid;

public abstract class BrowserBasedActivity extends WearActivityBase {
    private static final String TAG = "BrowserActivityBase";

    private Browser activeBrowser;
    private ShellManager mShellManager;
    private WindowAndroid mWindowAndroid;
    private boolean initializationFinished;
    private String urlToOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without native libraries the activity finishes at once, and none of the Chromium state
        // below is created.
        if (!NativeLibraries.areAvailable(this)) {
            finish();
            return;
        }

        initChromiumLibraries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mShellManager != null && mShellManager.getActiveShell() != null) {
            mShellManager.getActiveShell().close();
        }
    }

    private void initChromiumLibraries() {
        // The command line is process-wide, so switches are appended only the first time; later
        // activities in the same process reuse it unchanged.
        if (!CommandLine.isInitialized()) {
            CommandLine.init(new String[0]);
            CommandLine.getInstance().appendSwitch(
                    "disable-dev-tools");
            for (String swtich : getAdditionalChromiumCommandlineSwitches()) {
                CommandLine.getInstance().appendSwitch(swtich);
            }
            DeviceUtils.addDeviceSpecificUserAgentSwitch(this);
        }
        try {
            // A native library that cannot load ends the whole process with exit code -1.
            LibraryLoader.ensureInitialized();
        } catch (ProcessInitException e) {
            Log.e(TAG, "ContentView initialization failed.", e);
            System.exit(-1);
        }

        mWindowAndroid = new ActivityWindowAndroid(this);
        mShellManager = new ShellManager(mWindowAndroid, this)
        {
            @Override
            protected Shell createShellView() {
                // Each newly created shell replaces activeBrowser, so only the most recent browser
                // receives show, hide, lifecycle and URL calls.
                activeBrowser = createBrowser();
                return activeBrowser.getShell();
            }

            @Override
            protected void showShellView(Shell shell) {
                // The comparison is by reference, so requests for any shell other than the active
                // browser's are ignored.
                if (activeBrowser == null || activeBrowser.getShell() != shell) {
                    // Not the shell of the active browser
                    return;
                }
                showBrowser(activeBrowser);
            }

            @Override
            protected void hideShell(Shell shell) {
                if (activeBrowser == null || activeBrowser.getShell() != shell) {
                    // Not the shell of the active browser
                    return;
                }
                hideBrowser(activeBrowser);
            }
        };

        try {
            // Startup finishes later through this callback; until onSuccess runs, openUrl only
            // records its URL.
            BrowserStartupController.get(this).startBrowserProcessesAsync(
                    new BrowserStartupController.StartupCallback() {
                        @Override
                        public void onSuccess(boolean alreadyStarted) {
                            onInitializationFinished();
                        }

                        @Override
                        public void onFailure() {
                            onInitializationFailed();
                        }
                    });
        } catch (ProcessInitException e) {
            Log.e(TAG, "Unable to load native library.", e);
            System.exit(-1);
        }
    }

    protected List<String> getAdditionalChromiumCommandlineSwitches() {
        // From API 23 upward the list contains just no-sandbox; subclasses may override it to add
        // or drop switches.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return Arrays.asList("no-sandbox");
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean requiresFastInternet() {
        return true;
    }

    @Override
    public void convertFromTranslucent() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop hides the active browser and start shows it again; both do nothing before a browser
        // has been created.
        if (activeBrowser != null)
            activeBrowser.onHide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (activeBrowser != null)
            activeBrowser.onShow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The window receives the result first, then the active browser's keyboard, if one is set.
        mWindowAndroid.onActivityResult(requestCode, resultCode, data);
        if (activeBrowser != null && activeBrowser.getKeyboard() != null) {
            activeBrowser.getKeyboard().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onInitializationFinished() {
        initializationFinished = true;
        // A URL requested before startup is opened now, and only the last such request is kept.
        if (this.urlToOpen != null) {
            openUrl(this.urlToOpen);
        }
    }

    private void onInitializationFailed() {
        Log.e(TAG, "ContentView initialization failed.");
        Toast.makeText(this, R.string.browser_process_initialization_failed,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    protected abstract Browser createBrowser();

    protected abstract void hideBrowser(Browser browser);

    protected abstract void showBrowser(Browser browser);

    public Browser getActiveBrowser() {
        return activeBrowser;
    }

    /**
     * Example: openUrl("a") and then openUrl("b") before startup leave urlToOpen as "b", so only
     * "b" opens on success. After startup, the first call launches a shell through the
     * ShellManager, whose createShellView sets activeBrowser; later calls load into that browser.
     */
    public void openUrl(String urlToOpen) {
        if (!initializationFinished) {
            this.urlToOpen = urlToOpen;
            return;
        }

        if (activeBrowser != null) {
            activeBrowser.loadUrl(urlToOpen);
        } else {
            mShellManager.launchShell(urlToOpen);
        }
    }
}
