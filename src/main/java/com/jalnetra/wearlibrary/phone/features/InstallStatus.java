/*
 * Tracks whether the companion watch app is installed and reachable, and reports progress to a
 * Callback as an int status with matching long and short texts. checkInstallStatus picks a
 * starting status from the local Android Wear app and a stored install flag. tryPingRepeated then
 * sends "/ping" every 2000 ms until a reply arrives or a retry limit is hit. Any message from the
 * watch sets status 8, records the app as installed in shared preferences and reports it. The
 * Handler is bound in init to the calling thread's looper, so polling and the connected update run
 * on that thread.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.google.android.wearable.intent.RemoteIntent;

import java.util.ArrayList;
import java.util.List;

public class InstallStatus implements Connection.Protocol {
    private Context context;

    public enum AndroidWearAppState {
        OK,
        NOT_INSTALLED,
        OUTDATED,

    }

    /**
     * Codes map to texts in getStatusText; 8 is the only code isWearAppConnected treats as
     * connected, and codes 4 and 6 end polling.
     */
    private int status;
    private String appName;
    private Callback callback;
    private Handler handler;
    private List<Runnable> runnables = new ArrayList<>();
    /**
     * Counts poll rounds that reached a limit check; because of short-circuit evaluation it is
     * incremented only in the branch whose earlier conditions held.
     */
    private int appConnectionTrys;
    private boolean androidWearOnlyApp;

    public interface Callback {
        void onStatusChanged(int status, String text, String shortText);
    }

    @Override
    public void init(final Context context, Connection connection) {
        this.context = context;
        // A Handler built without a looper binds to the looper of the thread calling init, which
        // must have one.
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(String dataItemNodeId, String path, Connection.MessageInputStream stream) throws Exception {
        // Only the first message schedules the update; later messages find status already at 8 and
        // do nothing.
        if (status != 8) {
            status = 8;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setWearAppInstalled();
                    reportStatus(status);
                    // Queued actions run once on the handler thread after the connected status is
                    // reported, and then the list is emptied.
                    for (Runnable runnable : runnables) {
                        runnable.run();
                    }
                    runnables.clear();
                }
            });
        }
    }

    @Override
    public void onConnected() {
    }

    private void reportStatus(int status) {
        if (callback != null) {
            callback.onStatusChanged(status, getStatusText(status), getStatusShortText(status));
        }
    }

    private String getStatusShortText(int status) {
        switch (status) {
            case 0:
                return context.getString(R.string.status_not_connected);
            case 1:
                return context.getString(R.string.status_not_connected);
            case 2:
                return context.getString(R.string.status_not_connected);
            case 3:
                return context.getString(R.string.status_installing);
            case 4:
                return context.getString(R.string.status_not_connected);
            case 5:
                return context.getString(R.string.status_connecting);
            case 6:
                return context.getString(R.string.status_not_connected);
            case 7:
                return context.getString(R.string.status_updating);
            case 8:
                return context.getString(R.string.status_connected);
            case 10:
                return context.getString(R.string.status_not_connected);
        }
        // Code 9, like any unknown code, has no short text and falls through to the empty string.
        return "";
    }

    private String getStatusText(int status) {
        switch (status) {
            case 0:
                return context.getString(R.string.status_no_android_wear);
            case 1:
                return context.getString(R.string.status_android_wear_outdated);
            case 2:
                return context.getString(R.string.status_no_connection);
            case 3:
                return context.getString(R.string.status_installing_message);
            case 4:
                return context.getString(R.string.status_install_error);
            case 5:
                return context.getString(R.string.status_connecting_text);
            case 6:
                return context.getString(R.string.status_connection_error);
            case 7:
                return context.getString(R.string.status_updating_message);
            case 8:
                return context.getString(R.string.status_connected_text, appName);
            case 9:
                return context.getString(R.string.status_install_aw2);
            case 10:
                return context.getString(R.string.status_no_android_wear_but_samsung);
        }
        return "";
    }

    private boolean isSamsungGearPluginInstalled() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.samsung.android.gearoplugin", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public AndroidWearAppState checkAndroidWearApp() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_ACTIVITIES);
            // A version code below this fixed value counts as OUTDATED, and a missing package
            // counts as NOT_INSTALLED.
            if (packageInfo.versionCode < 702113877) {
                return AndroidWearAppState.OUTDATED;
            } else return AndroidWearAppState.OK;
        } catch (PackageManager.NameNotFoundException e) {
            return AndroidWearAppState.NOT_INSTALLED;
        }
    }

    public boolean isWearAppConnected() {
        return status == 8;
    }

    public boolean isAndroidWearOnlyApp() {
        return androidWearOnlyApp;
    }

    public void checkInstallStatus(final int maxInstallTime, int appNameResource, Callback callback) {

        // When the stored flag shows the watch app has never answered, the store page is opened on
        // the watch before any status is reported.
        if (!isWearAppInstalled()) {
            openPlayStoreOnWatch(context.getPackageName());
        }
        this.callback = callback;
        appName = context.getString(appNameResource);
        AndroidWearAppState androidWearAppState = checkAndroidWearApp();
        // The order of checks sets priority: the Wear-only flag, then an existing connection, then
        // a missing or outdated Android Wear app; only the last branch starts polling. For
        // example, a missing Android Wear app with the Samsung plugin present gives 10 and no
        // ping.
        if (isAndroidWearOnlyApp()) {
            status = 9;
            reportStatus(status);
        } else if (isWearAppConnected()) {
            reportStatus(status);
        } else if (androidWearAppState == AndroidWearAppState.NOT_INSTALLED) {
            if (isSamsungGearPluginInstalled()) {
                status = 10;
            } else {
                status = 0;
            }
            reportStatus(status);
        } else if (androidWearAppState == AndroidWearAppState.OUTDATED) {
            status = 1;
            reportStatus(status);
        } else {
            // An app seen before starts at 5, or at 7 when Connection reports incompatible
            // versions; an app never seen starts at 3.
            if (isWearAppInstalled()) {
                if (Connection.areIncompatibleVersions(context)) {
                    status = 7;
                } else {
                    status = 5;
                }
            } else {
                status = 3;
            }
            reportStatus(status);
            tryPingRepeated(maxInstallTime);
        }
    }

    private void tryPingRepeated(final int maxInstallTime) {
        Connection.send(context, "/ping");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once status is 8 the runnable neither reports nor reschedules, so polling ends.
                if (!isWearAppConnected()) {
                    // With maxInstallTime 60000 the limit is 60000 / 2000 = 30, so for an app not
                    // yet installed the check passes once the counter reads 31, on roughly the
                    // 32nd round (about 64 s), giving status 4 and another store request.
                    if (!isWearAppInstalled() && appConnectionTrys++ > maxInstallTime / 2000) {
                        status = 4;
                        reportStatus(status);
                        openPlayStoreOnWatch(context.getPackageName());
                    } else if (isWearAppInstalled() && status == 7 && appConnectionTrys++ > maxInstallTime / 2000) {
                        status = 4;
                        reportStatus(status);
                        openPlayStoreOnWatch(context.getPackageName());
                    } else if (isWearAppInstalled() && status != 7 && appConnectionTrys++ > 10) {
                        status = 6;
                        reportStatus(status);
                    } else if (status != 7 && Connection.areIncompatibleVersions(context)) {
                        status = 7;
                        reportStatus(status);
                        tryPingRepeated(maxInstallTime);
                    } else {
                        tryPingRepeated(maxInstallTime);
                    }
                }
            }
        }, 2000);
    }

    private boolean isWearAppInstalled() {
        // Set to true by setWearAppInstalled when a message arrives, so it records that the watch
        // app has answered at least once on this phone.
        return context.getSharedPreferences("InstallStatus", Context.MODE_PRIVATE).getBoolean("IsInstalled", false);
    }

    private void setWearAppInstalled() {
        context.getSharedPreferences("InstallStatus", Context.MODE_PRIVATE).edit().putBoolean("IsInstalled", true).commit();
    }

    @Override
    public void onChannelOpened(String dataItemNodeId, String path, Connection.ChannelInputStream stream, Connection.ChannelOutputStream outputStream) throws Exception {
    }

    public void openPlayStoreOnWatch(String appPackageName) {
        try {

            PackageManager pm = context.getPackageManager();
            int wearAppVersion;
            try {
                // If the Android Wear app is missing, the method returns without sending anything.
                PackageInfo packageInfo = pm.getPackageInfo("com.google.android.wearable.app", 0);
                wearAppVersion = packageInfo.versionCode;
            } catch (Throwable t) {
                return;
            }
            // Below this fixed version code nothing is sent; the watch's result is ignored and any
            // error is swallowed.
            if (wearAppVersion >= 760277319) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(
                                Uri.parse("market://details?id=" + appPackageName));
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode,
                                                   Bundle resultData) {
                    }
                };
                RemoteIntent.startRemoteActivity(context, intent, receiver);
            }
        } catch (Throwable t) {
        }
    }
}
