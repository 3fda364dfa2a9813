/*
 * Copies a bundled asset out of the APK into the app's files directory and returns the path of the
 * copy, choosing among per-CPU variants of the asset. Extraction is skipped when the file's flag
 * in the "AssetInstallationService" preferences is set and the file exists. All flags are cleared
 * whenever the APK's modification time or the SDK level changes; after that a file is copied only
 * if its bytes differ from the asset. ensureAssetInstalled is the entry point, and
 * shouldExtractAssetFile runs before any copy.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.jalnetra.util.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetInstallationHelper {
	private static final String PREF_SETTINGS_NAME = "AssetInstallationService";
	/**
	 * Stores the APK file's last-modified time, not a version number.
	 */
	private static final String APK_FILE_LAST_MODIFIED_SETTING = "ApkVersion";
	private static final String LAST_SEEN_ANDROID_VERSION_SETTING = "AndroidVersion";

	public static String ensureAssetInstalled(Context context, String filename) throws IOException {
		String installFile = getAssetFilePath(context, filename);
		if (shouldExtractAssetFile(context, filename)) {
			InputStream inputStream = openAssetInputStream(context, filename);
			// Creates the files directory if needed; the target has no subfolder because
			// getAssetFilePath keeps only the base name.
			new File(installFile).getParentFile().mkdirs();
			SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
			// The flag is cleared before writing and set again only after the copy finishes, so a
			// copy stopped midway leaves it false and the next call checks the file again.
			settings.edit().putBoolean(filename, false).commit();
			OutputStream outputStream = new FileOutputStream(installFile);
			StreamHelper.transfer(inputStream, outputStream);
			settings.edit().putBoolean(filename, true).commit();
		}
		return installFile;
	}

	private static InputStream tryOpenAssetInputStream(AssetManager assets, String filename) throws IOException {
		try {
			return assets.open(filename);
		}
		catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Tries each candidate path in order and returns the first one that opens. If none opens, the
	 * exception names only the first candidate.
	 */
	private static InputStream openAssetInputStream(Context context, String... filename) throws IOException {
		InputStream inputStream;
		AssetManager assets = context.getAssets();
		for (int i = 0; i < filename.length; i++) {
			inputStream = tryOpenAssetInputStream(assets, filename[i]);
			if (inputStream != null) {
				return inputStream;
			}
		}
		throw new FileNotFoundException("Asset " + filename[0] + " not found.");
	}

	private static InputStream openAssetInputStream(Context context, String filename) throws IOException {
		// A name that contains a separator is opened as given. Otherwise candidates are tried by
		// CPU and SDK level: the plain name, then the ".jet" name, then the ABI folder. On x86 at
		// API 20 (KITKAT_WATCH) or later, the folder is x86-pie, but its ".jet" fallback stays
		// under x86.
		if (filename.contains(File.separator)) {
			return openAssetInputStream(context, filename, filename);
		}
		else if (isIntelX86Architecture() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return openAssetInputStream(context, filename, filename + ".jet", "x86-pie" + File.separator + filename, "x86" + File.separator + filename + ".jet");
		}
		else if (isIntelX86Architecture()) {
			return openAssetInputStream(context, filename, filename + ".jet", "x86" + File.separator + filename, "x86" + File.separator + filename + ".jet");
		}
		else if (isArm64Architecture()) {
			// 64-bit ARM tries the arm64 folder first and, if none of those opens, falls back to
			// the armeabi-pie set.
			try {
				return openAssetInputStream(context, filename, filename + ".jet", "arm64" + File.separator + filename, "arm64" + File.separator + filename + ".jet");
			}
			catch (FileNotFoundException e1) {
				return openAssetInputStream(context, filename, filename + ".jet", "armeabi-pie" + File.separator + filename, "armeabi-pie" + File.separator + filename + ".jet");
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return openAssetInputStream(context, filename, filename + ".jet", "armeabi-pie" + File.separator + filename, "armeabi-pie" + File.separator + filename + ".jet");
		}
		else {
			return openAssetInputStream(context, filename, filename + ".jet", "armeabi" + File.separator + filename, "armeabi" + File.separator + filename + ".jet");
		}
	}

	private static boolean shouldExtractAssetFile(Context context, String filename) {
		String installFile = getAssetFilePath(context, filename);

		SharedPreferences settings = context.getSharedPreferences(PREF_SETTINGS_NAME, Context.MODE_PRIVATE);
		long lastModifiedInSettings = settings.getLong(APK_FILE_LAST_MODIFIED_SETTING, 0);
		long lastModifiedInCurrentApk = getApkFileLastModified(context);
		long lastSeenAndroidVersionInSettings = settings.getInt(LAST_SEEN_ANDROID_VERSION_SETTING, 0);
		boolean sameApkVersion = areEqualTimestamps(lastModifiedInSettings, lastModifiedInCurrentApk);
		boolean sameAndroidVersion = lastSeenAndroidVersionInSettings == Build.VERSION.SDK_INT;

		// An APK update or SDK change removes every per-file flag, so each file goes through the
		// content check below again.
		if (!sameApkVersion || !sameAndroidVersion) {
			// Clear settings and set APK modified time in the settings
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.clear();
			settingsEditor.putLong(APK_FILE_LAST_MODIFIED_SETTING, lastModifiedInCurrentApk);
			settingsEditor.putInt(LAST_SEEN_ANDROID_VERSION_SETTING, Build.VERSION.SDK_INT);
			settingsEditor.commit();
		}

		if (settings.getBoolean(filename, false) && new File(installFile).exists()) {
			return false; // already extracted in a previous run, don't extract again
		}
		else { // This is the first time we're trying to extract this file.  Note in the settings that it has now been extracted, so that next time we don't attempt to extract it again.
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putBoolean(filename, true);
			settingsEditor.commit();
		}

		try {
			// An existing file is kept only if its bytes match the asset; any read error means the
			// asset is extracted.
			if (new File(installFile).exists() && StreamHelper.equals(openAssetInputStream(context, filename), new FileInputStream(installFile))) {
				return false;
			}
		}
		catch (IOException e) {
			return true;
		}

		return true;
	}

	private static String getAssetFilePath(Context context, String filename) {
		// Only the last part of the path is kept, so "bin/tool" installs as files/tool, and
		// same-named assets in different folders share one target.
		if (filename.contains(File.separator)) {
			filename = new File(filename).getName();
		}
		return context.getFilesDir().getPath() + File.separator + filename;
	}

	private static long getApkFileLastModified(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String appFile = packageInfo.applicationInfo.sourceDir;
			File file = new File(appFile);
			return file.lastModified();
		}
		catch (PackageManager.NameNotFoundException e) {
			// -1 differs from the stored default of 0, so on a first run this still counts as a
			// change.
			return -1;
		}
	}

	public static boolean isIntelX86Architecture() {
		// CPU_ABI2 is checked too, so a device with x86 as its secondary ABI also counts as Intel.
		return "x86".equals(Build.CPU_ABI) || "x86".equals(Build.CPU_ABI2);
	}

	public static boolean isArm64Architecture() {
		return "arm64-v8a".equals(Build.CPU_ABI);
	}

	private static boolean areEqualTimestamps(long ts1, long ts2) {
		return ts1 == ts2;
	}
}
