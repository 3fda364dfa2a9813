package com.jalnetra.util;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Static helper class for intents
 */
public class IntentHelper {

    /**
     * Gets a serializable object from an intent
     *
     * @param intent the intent (may be null, will return null if so)
     * @param name of extra
     * @return object (may be null)
     */
    public static Object getObject(final Intent intent, final String name) {
        if (intent == null) {
            return null;
        }
        // Extras are stored as serialized byte arrays, so a value can only be read back if it was
        // stored with putExtra.
        return toObject(intent.getByteArrayExtra(name));
    }

    /**
     * Puts a serializable object into the intent
     *
     * @param intent  intent
     * @param name of extra
     * @param serializable object
     */
    public static void putExtra(final Intent intent, final String name, final Serializable serializable) {
        intent.putExtra(name, toByteArray(serializable));
    }

    private static Object toObject(byte[] bytes) {
        try {
            if (bytes != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                // Any failure, including a missing or changed class, yields null, so null cannot
                // tell an absent extra from a broken one.
                return new ObjectInputStream(bais).readObject();
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Returns a byte[] typed as Serializable so it can go to Intent.putExtra. If serialization
     * fails, it returns null and the extra holds null.
     */
    private static Serializable toByteArray(Serializable obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
