/*
 * Carries any Serializable object in an Intent by Java-serializing it to a byte array extra and
 * deserializing it again on read. Neither direction throws: a null intent, a missing extra or
 * unreadable bytes make getObject return null, and a failed serialization stores null.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IntentHelper {
    public static Object getObject(Intent intent, String key) {
        return intent == null ? null : toObject(intent.getByteArrayExtra(key));
    }

    public static void putExtra(Intent intent, String key, Serializable obj) {
        intent.putExtra(key, toByteArray(obj));
    }

    /**
     * Returns null for null input and for any failure during deserialization.
     */
    private static Object toObject(byte[] data) {
        if (data != null)
            try {
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                ObjectInputStream ds = new ObjectInputStream(bs);
                return ds.readObject();
            } catch (Exception ignored) {
            }

        return null;
    }

    /**
     * Returns null when serialization fails, and putExtra then stores that null under the key.
     */
    private static Serializable toByteArray(Serializable obj) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream ds = new ObjectOutputStream(bs);
            ds.writeObject(obj);
            ds.close();
            data = bs.toByteArray();
        }
        catch (Exception ignored) {
        }
        return data;
    }
}
