/*
 * Stores and restores objects in the app's private files with Java serialization, using the key as
 * the file name. save writes to key + ".tmp", flushes and syncs it, then deletes the old file and
 * renames the temp file in its place. load either hands the open stream to a callback or reads a
 * single object and falls back to a default. Errors are swallowed in every method.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistantData {
    /**
     * Any Throwable, including a missing file or a failure inside the callback, ends the load
     * silently, possibly after the callback has read part of the data.
     */
    public static void load(Context context, String key, LoadCallback loadCallback) {
        try {
            ObjectInputStream ds = new ObjectInputStream(context.openFileInput(key));
            loadCallback.load(ds);
            ds.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The cast is unchecked, so a stored object of the wrong type fails with ClassCastException
     * where the caller uses the result, not here.
     */
    public static <T> T load(Context context, String key, T defaultValue) {
        T config = defaultValue;
        try {
            ObjectInputStream ds = new ObjectInputStream(context.openFileInput(key));
            //noinspection unchecked
            config = (T) ds.readObject();
            ds.close();
        } catch (Throwable e) {
            config = defaultValue;
        }
        return config;
    }

    public static void save(Context context, String key, Object obj) {
        save(context, key, new SaveCallback() {
            @Override
            public void save(ObjectOutputStream ds) throws IOException {
                ds.writeObject(obj);
            }
        });
    }

    public static void save(Context context, String key, SaveCallback saveCallback) {
        try {
            FileOutputStream fo = context.openFileOutput(key + ".tmp", Context.MODE_PRIVATE);
            ObjectOutputStream ds = new ObjectOutputStream(fo);
            saveCallback.save(ds);
            ds.flush();
            // Forces the temp file's bytes to storage before it replaces the old file.
            fo.getFD().sync();
            ds.close();
            // Between this delete and the rename no file exists under key, and a load in that
            // window returns the default.
            context.deleteFile(key);
            context.getFileStreamPath(key + ".tmp").renameTo(context.getFileStreamPath(key));
        } catch (Throwable e) {
        }
    }

    public interface LoadCallback {
        void load(ObjectInputStream ds) throws IOException;
    }

    public interface SaveCallback {
        void save(ObjectOutputStream ds) throws IOException;
    }
}
