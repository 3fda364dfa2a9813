package com.jalnetra.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that will ignore version mismatches (SUID)
 */
public class IgnoreSUIDInputStream extends ObjectInputStream {

    /**
     * @param in stream to read from
     * @throws IOException if the stream header cannot be read
     */
    public IgnoreSUIDInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor()
            throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor(); // initially streams descriptor
        // An unknown class name makes Class.forName throw, and the exception leaves readObject.
        Class<?> localClass = Class.forName(resultClassDescriptor.getName());
        if (localClass == null) {
            Log.i("No local class for ", resultClassDescriptor.getName());
        } else {
            ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
            if (localClassDescriptor != null) { // only if class implements serializable
                final long localSUID = localClassDescriptor.getSerialVersionUID();
                final long streamSUID = resultClassDescriptor.getSerialVersionUID();
                // On a serialVersionUID mismatch the local descriptor replaces the stream's, so
                // the object is read against the current class instead of failing with
                // InvalidClassException.
                if (streamSUID != localSUID) { // check for serialVersionUID mismatch.
                    resultClassDescriptor = localClassDescriptor; // in case of mismatch, use the local class descriptor.
                }
            }
        }
        return resultClassDescriptor;
    }

}
