/*
 * Reads and writes Java-serialized data in the app's private files, either as one object or
 * through callbacks that use the stream directly. Errors never reach the caller: loads report
 * false or return a default, and saves fail silently.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistantData {

	public interface LoadCallback {
		
		void load(ObjectInputStream in) throws IOException;
		
	}
	
	public interface SaveCallback {
		
		void save(ObjectOutputStream out) throws IOException;
		
	}
	
	public static boolean load(Context context, String path, LoadCallback callback) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(path));
			callback.load(in);
			in.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Any failure, including a missing file or a class that cannot be read, returns defaultValue.
	 */
	public static <T> T load(Context context, String path, T defaultValue) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(path));
			T object = (T)in.readObject();
			in.close();
			return object;
		} catch (Throwable e) {
			return defaultValue;
		}
	}

	public static void save(Context context, final String path, final Object object) {
		save(context, path, new SaveCallback() {
			@Override
			public void save(ObjectOutputStream out) throws IOException {
				out.writeObject(object);
			}
		});
	}

	public static void save(Context context, String path, SaveCallback callback) {
		try {
			// Writes to a .tmp file and syncs it to disk before deleting the old file and
			// renaming, so the old data stays until the new file is fully written.
			FileOutputStream fos = context.openFileOutput(path + ".tmp", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			callback.save(out);
			out.flush();
			fos.getFD().sync();
			out.close();
			context.deleteFile(path);
			context.getFileStreamPath(path + ".tmp").renameTo(context.getFileStreamPath(path));
		} catch (Throwable e) {
		}
	}
}
