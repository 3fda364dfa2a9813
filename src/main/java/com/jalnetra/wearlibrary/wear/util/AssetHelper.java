/*
 * Copies an APK asset into the app's private files directory and returns that file, for code that
 * needs a real File rather than a stream. getInstalledAssetPath calls ensureAssetInstalled, which
 * recopies when the stored copy is missing, its size differs from the asset length or it is not
 * newer than the APK file. getAssetLength supplies the asset length and caches it per name in a
 * static map, and getPackageInstallationTime supplies the APK time. Each copy is written to a
 * ".tmp" sibling and then renamed over the target.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetHelper {
    private AssetHelper() {}

    /**
     * Filled on the first lookup of each name and never cleared for the life of the process.
     */
    private static Map<String, Long> assetNameToLengh = new HashMap<>();

    /**
     * Any IOException from checking or copying is rethrown wrapped in a RuntimeException.
     */
    public static File getInstalledAssetPath(Context context, String name) {
        try {
            ensureAssetInstalled(context, name);
            return context.getFileStreamPath(name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private static void ensureAssetInstalled(Context context, String name) throws IOException {
        long length = getAssetLength(context, name);
        File file = context.getFileStreamPath(name);
        // The time check catches app updates: a newly installed APK has a later file time than the
        // old copy, so the asset is copied again even when its size is unchanged.
        if (!file.exists() || file.length() != length || file.lastModified() <= getPackageInstallationTime(context)) {
            try (InputStream ais = context.getAssets().open(name);
                 FileOutputStream fos = context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[1024];
                // Stops at end of stream, where read returns -1; the b > 0 test also ends the loop
                // on a zero-length read.
                for (int b = ais.read(buffer, 0, buffer.length); b > 0; b = ais.read(buffer, 0, buffer.length))
                    fos.write(buffer, 0, b);
            }
            // The old copy is deleted before the rename; if the rename still fails, a
            // RuntimeException is thrown and the .tmp file stays behind.
            context.getFileStreamPath(name).delete();
            if (!context.getFileStreamPath(name + ".tmp").renameTo(context.getFileStreamPath(name))) {
                throw new RuntimeException("Could not rename temporary file");
            }
        }
    }

    private static long getAssetLength(Context context, String name) throws IOException {
        if (assetNameToLengh.containsKey(name)) {
            return assetNameToLengh.get(name);
        } else {
            long len;
            // openFd only works for assets stored uncompressed in the APK; compressed ones throw
            // FileNotFoundException, which leads to the fallback below.
            try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
                len = fd.getLength();
            } catch (FileNotFoundException ignored) {
                len = -1;
            }
            // Fallback: the length is found by reading the whole asset stream and counting its
            // bytes.
            if (len == -1) {
                len = 0;
                byte[] buffer = new byte[1024];
                try (InputStream ais = context.getAssets().open(name)) {
                    for (int b = ais.read(buffer, 0, buffer.length); b > 0; b = ais.read(buffer, 0, buffer.length))
                        len += b;
                }
            }
            assetNameToLengh.put(name, len);
            return len;
        }
    }

    /**
     * Uses the APK file's modification time. When that time is 0 or the package lookup fails, the
     * current time is returned instead, which makes any existing copy look stale and forces a
     * recopy.
     */
    public static long getPackageInstallationTime(Context context) {
        long tStamp;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            String appFile = appInfo.sourceDir;
            tStamp = new File(appFile).lastModified();
            if (tStamp == 0) {
                tStamp = System.currentTimeMillis();
            }
        } catch (PackageManager.NameNotFoundException e) {
            tStamp = System.currentTimeMillis();
        }
        return tStamp;
    }
}
