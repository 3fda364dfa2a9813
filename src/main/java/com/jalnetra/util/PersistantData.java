/*
 * Writes objects to files in the app's private files directory with Java serialization and reads
 * them back. Every method treats a filename containing "/" as a relative path under getFilesDir(),
 * and any other name through the Context file API. Saves write a ".tmp" file first and then move
 * it over the target. Loads report failure by returning false or a default instead of throwing.
 */
package com.jalnetra.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Static helper class for saving and loading data
 */
public class PersistantData {

    /**
     * When there are more than maxNumberOfFiles files, deletes all but half of that maximum. For
     * example, with a maximum of 10 and 14 files, keep is 5 and files[0] to files[8] are deleted.
     * Which files survive depends on the order listFiles returns.
     */
    public static void shrinkDirectory(Context context, String dir, int maxNumberOfFiles) {
        File path = new File(context.getFilesDir().getPath() + "/" + dir);
        File files[] = path.listFiles();
        if (files != null && files.length > maxNumberOfFiles) {
            // keep half of the maximum, delete the rest
            int keep = maxNumberOfFiles / 2;
            for (int i = 0; i < files.length - keep; i++) {
                files[i].delete();
            }
        }
    }

    public static void delete(Context context, String filename) {
        if (filename == null) {
            return;
        }
        // A name with a slash is a nested path that the Context file methods do not accept, so it
        // is built under getFilesDir() by hand.
        if (filename.contains("/")) {
            new File(context.getFilesDir().getPath() + "/" + filename).delete();
        } else {
            context.deleteFile(filename);
        }
    }

    public static long getLastModifiedTime(Context context, String filename) {
        if (filename.contains("/")) {
            return new File(context.getFilesDir().getPath() + "/" + filename).lastModified();
        } else {
            // If the file does not exist, lastModified returns 0.
            return context.getFileStreamPath(filename).lastModified();
        }
    }

    public static boolean exists(Context context, String filename) {
        if (filename == null) {
            return false;
        }
        if (filename.contains("/")) {
            return new File(context.getFilesDir().getPath() + "/" + filename).exists();
        } else {
            return context.getFileStreamPath(filename).exists();
        }
    }

    public static boolean load(Context context, String filename, LoadCallback callback) {
        if (filename == null) {
            return false;
        }
        try {
            FileInputStream fin;
            if (filename.contains("/")) {
                fin = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + filename));
            } else {
                fin = context.openFileInput(filename);
            }
            ObjectInputStream in = new ObjectInputStream(fin);
            // The callback decides what to read. Any exception, including one thrown by the
            // callback, makes the method return false.
            callback.load(in);
            in.close();
            return true;
        } catch (Throwable t) {
            // ignore
        }
        return false;
    }

    public static <T> T load(Context context, String filename, T defaultReturn) {
        if (filename == null) {
            // A null filename returns null, not defaultReturn.
            return null;
        }
        try {
            FileInputStream fin;
            if (filename.contains("/")) {
                fin = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + filename));
            } else {
                fin = context.openFileInput(filename);
            }
            // Uses IgnoreSUIDInputStream so that objects whose class changed its serialVersionUID
            // still load. The cast is unchecked, so a wrong type only fails at the caller's
            // assignment.
            IgnoreSUIDInputStream i = new IgnoreSUIDInputStream(fin);
            @SuppressWarnings("unchecked")
            T result = (T) i.readObject();
            i.close();
            return result;
        } catch (Throwable t) {
            // file may not exist
            return defaultReturn;
        }
    }

    public static void save(Context context, String filename, final Object object) {
        save(context, filename, new SaveCallback() {
            @Override
            public void save(ObjectOutputStream out) throws IOException {
                out.writeObject(object);
            }
        });
    }

    public static void save(Context context, String filename, SaveCallback callback) {
        if (filename == null) {
            return;
        }
        try {
            FileOutputStream fout;
            if (filename.contains("/")) {
                File newFile = new File(context.getFilesDir().getPath() + "/" + filename + ".tmp");
                // Creates any missing parent directories for a nested path.
                newFile.getParentFile().mkdirs();
                fout = new FileOutputStream(newFile);
            } else {
                fout = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
            }
            ObjectOutputStream o = new ObjectOutputStream(fout);
            // The callback writes into the temporary file. If it throws, the previous target file
            // is left untouched.
            callback.save(o);
            o.flush();
            o.close();
            if (filename.contains("/")) {
                File newFile = new File(context.getFilesDir().getPath() + "/" + filename);
                // The target is replaced only after the whole object has been written and closed.
                newFile.delete();
                new File(context.getFilesDir().getPath() + "/" + filename + ".tmp").renameTo(newFile);
            } else {
                context.deleteFile(filename);
                context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename));
            }
        } catch (Throwable t) {
            // ignore, may be serialization error
        }
    }

    /**
     * Reads custom content from an open object stream for load.
     */
    public interface LoadCallback {

        void load(ObjectInputStream in) throws IOException;
    }

    /**
     * Writes custom content to an open object stream for save.
     */
    public interface SaveCallback {

        void save(ObjectOutputStream out) throws IOException;
    }
}
