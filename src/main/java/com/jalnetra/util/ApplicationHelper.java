package com.jalnetra.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.googleapis.inappbilling.InAppBillingInformationProvider;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Tells which of the app's processes the code runs in (main, Chromium's sandboxed or privileged
 * processes, the in-app billing provider's).
 */
public class ApplicationHelper {

    // The app's main process carries the package name (the manifest gives the application no other).
    public static boolean isRunningOnSubProcess(Context context) {
        // A null name, when it cannot be read, counts as the main process.
        String processName = getProcessName();
        return processName != null && !processName.equals(context.getPackageName());
    }

    // The manifest runs InAppBillingInformationProvider in a process of its own (":iab").
    public static boolean isRunningOnIabContentResolverSubProcess(Context context) {
        try {
            // The process name is read from the provider's manifest entry, so this check follows
            // the manifest if the process is renamed.
            String providerProcess = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, InAppBillingInformationProvider.class), 0).processName;
            return providerProcess != null && providerProcess.equals(getProcessName());
        } catch (PackageManager.NameNotFoundException e) {
            // With no such provider declared, the code cannot be running in its process.
            return false;
        }
    }

    private static String getProcessName() {
        // Application.getProcessName exists from API 28 on.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        // Before API 28: the first NUL-terminated entry of the process's command line.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            // Names longer than 256 bytes are cut at that length.
            byte[] buffer = new byte[256];
            // read gives -1 on an empty file; clamping it to 0 yields an empty name.
            int length = Math.max(in.read(buffer), 0);
            int end = 0;
            while (end < length && buffer[end] != 0) end++;
            return new String(buffer, 0, end, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
