package com.jalnetra.googleapis.inappbilling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This ContentProvider only exposes the internal files named {@code inapp.json} and {@code subs.json} for
 * limited time.
 */
public class InAppBillingInformationProvider extends ContentProvider {
	/**
	 * Time in milliseconds the process stays alive after the last create or file request.
	 */
	private static final int KILL_DELAY = 10000;
	private Timer killTimer = new Timer();
	private TimerTask killTask = null;
	private final Object timerLock = new Object();


	/**
	 * Each call replaces the pending kill task, so the process is killed KILL_DELAY ms after the
	 * most recent access. The lock keeps concurrent openFile calls from leaving two tasks
	 * scheduled.
	 */
	private void restartTimer() {
		synchronized(timerLock) {
			if(killTask != null) {
				killTask.cancel();
			}
			killTask = new TimerTask() {
				@Override
				public void run() {
					// kill the process once no file was requested for KILL_DELAY ms
					Process.killProcess(Process.myPid());
				}
			};
			try {
				// schedule throws IllegalStateException if the timer or task was cancelled. That
				// case is ignored, so no kill gets scheduled.
				killTimer.schedule(killTask, KILL_DELAY);
			} catch (IllegalStateException ex) {}
		}
	}
	@Override
	public boolean onCreate() {
		restartTimer();
		return true;
	}

	@Nullable
	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
		// Only the last path segment is used, so any Uri ending in one of the two names maps to
		// the file with that name in the app's files directory.
		String filename = uri.getLastPathSegment();

		// The timer restarts on every request, even for names that are refused.
		restartTimer();
		if(filename.equals("inapp.json") || filename.equals("subs.json")) {
			File file = new File(getContext().getFilesDir(), filename);
			// Opened read-only. Throws FileNotFoundException if the file does not exist yet.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

		} else {
			return null;
		}
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		return null;
	}

}
