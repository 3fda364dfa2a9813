/*
 * Keeps files that the connected node streams to this device, each identified by a serializable
 * selector. A selector becomes a SelectorKey whose digest and class name form a path under the
 * app's files directory. load marks the key as loading and sends the selector to the peer.
 * onChannelOpened then writes the incoming bytes to a temporary file on a new thread, renaming it
 * into place once complete. Progress, completion and failure go to callbacks registered per key
 * through queryState, and callbacks whose activity has been destroyed are skipped or cleared.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhoneDataStream implements Connection.Protocol {

    /**
     * DATA_STREAM is the channel path the peer opens to deliver a file. OPEN_DATA_STREAM is the
     * message that carries the requested selector.
     */
    private static final String DATA_STREAM = "/phonedatastream_stream";
    private static final String OPEN_DATA_STREAM = "/phonedatastream_open_stream";

    private Context context;
    private Handler handler;
    /**
     * Caches one generator per selector class, so the reflection over declared fields runs only
     * once per class.
     */
    private Map<Class, SelectorKeyDigestGenerator> digestGenerators = new HashMap<Class, SelectorKeyDigestGenerator>();
    /**
     * Each key has a fixed 20-slot array, and empty slots are null.
     */
    private Map<SelectorKey, PhoneDataStreamCallback[]> callbackMap = new HashMap<SelectorKey, PhoneDataStreamCallback[]>();
    /**
     * Holds keys with a requested load. The streaming thread checks this set whenever the
     * percentage changes and stops writing once the key is gone.
     */
    private Set<SelectorKey> loadingSet = new HashSet<SelectorKey>();

    /**
     * These static entry points each resolve the shared instance through Connection.get and
     * delegate to its private counterpart.
     */
    public static <S extends Serializable> void queryState(Context context, S selector, PhoneDataStreamCallback callback) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        phoneDataStream.queryState(selector, callback);
    }

    public static <S extends Serializable> boolean isLoaded(Context context, S selector) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        return phoneDataStream.isLoaded(selector);
    }

    public static <S extends Serializable> File getFile(Context context, S selector) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        return phoneDataStream.getFile(selector);
    }

    public static <S extends Serializable> void load(Context context, S selector) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        phoneDataStream.load(selector);
    }

    public static <S extends Serializable> void remove(Context context, S selector) {
        PhoneDataStream phoneDataStream = Connection.get(context, PhoneDataStream.class);
        phoneDataStream.remove(selector);
    }

    @Override
    public void init(Context context, Connection connection) {
        // The context must be the Application, because it is cast below to register lifecycle
        // callbacks. It also supplies getFilesDir for every stored file.
        this.context = context;
        this.handler = new Handler();
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Whenever any activity is destroyed, every slot whose activity is destroyed is
                // nulled in place. This frees the slot for addCallback.
                Collection<PhoneDataStreamCallback[]> callbacks = callbackMap.values();
                for (PhoneDataStreamCallback[] callbackArray : callbacks) {
                    for (int i = 0; i < callbackArray.length; i++) {
                        if (callbackArray[i] != null) {
                            if (isDestroyed(callbackArray[i])) {
                                callbackArray[i] = null;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, final Connection.ChannelInputStream in, Connection.ChannelOutputStream outputStream) throws Exception {
        // Only DATA_STREAM is handled. Channels on other paths are ignored.
        switch (path) {
            case DATA_STREAM: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // failedKey is set only after the selector has been read and keyed. A
                        // failure before that point is printed and reported to no callback.
                        SelectorKey failedKey = null;
                        try {
                            final Serializable selector = (Serializable) in.readObject();
                            final SelectorKey key = makeSelectorKey(selector);
                            failedKey = key;
                            final File file = getFile(key);
                            file.getParentFile().mkdirs();
                            // Writing to a .tmp file first means the real file exists only after a
                            // complete transfer, and isLoaded and queryState rely on exactly that.
                            File tempFile = new File(file.getPath() + ".tmp");
                            try {
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                // The stream carries the selector object, then a long byte count,
                                // then the bytes.
                                long size = in.readLong();
                                byte[] buffer = new byte[2000];
                                int read;
                                long total = 0;
                                int lastPercentage = -1;
                                // read is evaluated before total < size, so one further read
                                // happens after size bytes have arrived, and its bytes are not
                                // written. A size of 0 skips the body, so the division below never
                                // sees zero.
                                while ((read = in.read(buffer)) != -1 && total < size) {
                                    fos.write(buffer, 0, read);
                                    total += read;
                                    // As a worked example, with size 5000 and full 2000-byte reads
                                    // the percentages are 40, 80 and then 100.
                                    final int finalPercentage = (int) (100 * total / size);
                                    // Progress is posted, and cancellation checked, only when the
                                    // integer percentage changes.
                                    if (finalPercentage == lastPercentage) {
                                        continue;
                                    }
                                    lastPercentage = finalPercentage;
                                    if (!loadingSet.contains(key)) {
                                        break;
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
                                            if (callbacks != null) {
                                                for (final PhoneDataStreamCallback callback : callbacks) {
                                                    if (isDestroyed(callback)) {
                                                        continue;
                                                    }
                                                    callback.isLoading(finalPercentage);
                                                }
                                            }
                                        }
                                    });
                                }
                                fos.close();
                                // A short stream while the key is still wanted is an error, which
                                // the catch block reports as isNotLoading. A short stream after
                                // cancellation ends silently.
                                if (total < size && loadingSet.contains(key)) {
                                    throw new IOException("Incomplete data stream");
                                }
                                // The rename happens only for a complete transfer. The finally
                                // block then deletes whatever temp file is left, whether
                                // incomplete or not renamed.
                                if (total >= size) {
                                    tempFile.renameTo(file);
                                }
                            } finally {
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                            }
                            if (file.exists()) {
                                // If the key was removed while the transfer finished, the new file
                                // is deleted instead of announced.
                                if (loadingSet.contains(key)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
                                            if (callbacks != null) {
                                                for (final PhoneDataStreamCallback callback : callbacks) {
                                                    if (isDestroyed(callback)) {
                                                        continue;
                                                    }
                                                    callback.isLoaded(file);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (failedKey != null) {
                                final SelectorKey key = failedKey;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // remove returns false when the key was already cancelled,
                                        // and in that case nobody is notified.
                                        if (!loadingSet.remove(key)) {
                                            return;
                                        }
                                        PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
                                        if (callbacks != null) {
                                            for (final PhoneDataStreamCallback callback : callbacks) {
                                                if (isDestroyed(callback)) {
                                                    continue;
                                                }
                                                callback.isNotLoading();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }).start();
                return;
            }
        }
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String path, Connection.MessageInputStream in) throws Exception {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Registers the callback and then reports the current state synchronously. An existing file
     * takes precedence over a load in progress.
     */
    private <S extends Serializable> void queryState(S selector, PhoneDataStreamCallback callback) {
        SelectorKey key = makeSelectorKey(selector);
        addCallback(key, callback);
        File file = getFile(key);
        if (file.exists()) {
            callback.isLoaded(file);
        } else if (loadingSet.contains(key)) {
            callback.isLoading(0);
        } else {
            callback.isNotLoading();
        }
    }

    /**
     * Only one callback per context is kept, so a later callback with the same context is ignored
     * in favour of the first. When all 20 slots are taken, the new callback is dropped.
     */
    private void addCallback(SelectorKey key, PhoneDataStreamCallback callback) {
        PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
        if (callbacks == null) {
            callbackMap.put(key, callbacks = new PhoneDataStreamCallback[20]);
        }
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] != null) {
                if (callbacks[i].getContext() == callback.getContext()) {
                    return;
                }
            }
        }
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] == null) {
                callbacks[i] = callback;
                return;
            }
        }
    }

    private <S extends Serializable> boolean isLoaded(S selector) {
        return getFile(selector).exists();
    }

    private <S extends Serializable> File getFile(S selector) {
        return getFile(makeSelectorKey(selector));
    }

    private File getFile(SelectorKey key) {
        // For example, the path is filesDir/PhoneDataStream/<selector class name>/<hex digest>.
        return new File(context.getFilesDir().getPath() + "/" + key.getStoreFileName());
    }

    private <S extends Serializable> void load(S selector) {
        final SelectorKey key = makeSelectorKey(selector);
        // A load already in progress is not requested again. Otherwise callbacks get isLoading(0)
        // before the selector is sent to the peer.
        if (loadingSet.contains(key)) return;
        loadingSet.add(key);
        PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
        if (callbacks != null) {
            for (PhoneDataStreamCallback callback : callbacks) {
                if (isDestroyed(callback)) {
                    continue;
                }
                callback.isLoading(0);
            }
        }
        Connection.send(context, OPEN_DATA_STREAM, selector);
    }

    private boolean isDestroyed(PhoneDataStreamCallback callback) {
        // Null slots count as destroyed, so the loops over the fixed arrays skip them.
        return callback == null || (callback.getContext() instanceof Activity && ((Activity) callback.getContext()).isDestroyed());
    }

    /**
     * Dropping the loading mark makes a running transfer stop at its next percentage change and
     * discard its file. Callbacks stay registered, and the stored file is deleted.
     */
    private <S extends Serializable> void remove(final S selector) {
        final SelectorKey key = makeSelectorKey(selector);
        loadingSet.remove(key);
        PhoneDataStreamCallback[] callbacks = callbackMap.get(key);
        if (callbacks != null) {
            for (PhoneDataStreamCallback callback : callbacks) {
                if (isDestroyed(callback)) {
                    continue;
                }
                callback.isNotLoading();
            }
        }
        getFile(key).delete();
    }

    /**
     * The generator is created on the first use of each selector class and reused after that.
     */
    private SelectorKey makeSelectorKey(Serializable selector) {
        Class selectorClass = selector.getClass();
        if (!digestGenerators.containsKey(selectorClass)) {
            digestGenerators.put(selectorClass, new SelectorKeyDigestGenerator(selectorClass));
        }
        return new SelectorKey(digestGenerators.get(selectorClass).getSelectorDigest(selector), SelectorKey.getSelectorClassDirectoryName(selectorClass));
    }

    private static class SelectorKey {
        private final long digest;
        private final String storeFileName;

        public static String getSelectorClassDirectoryName(Class<? extends Serializable> selectorClass) {
            return "PhoneDataStream/" + selectorClass.getName();
        }

        public SelectorKey(long digest, String storeDirName) {
            this.digest = digest;
            // For example, digest 255 gives the store name ending in "/ff". A negative digest
            // gives 16 hex digits in two's complement.
            this.storeFileName = storeDirName + "/" + Long.toHexString(digest);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectorKey that = (SelectorKey) o;

            return digest == that.digest && storeFileName.equals(that.storeFileName);

        }

        @Override
        public int hashCode() {
            // Truncating the digest to an int stays consistent with equals, because equal keys
            // have equal digests.
            return (int) digest;
        }

        public String getStoreFileName() {
            return storeFileName;
        }
    }

    public interface PhoneDataStreamCallback {
        Context getContext();

        void isNotLoading();

        void isLoading(int percentage);

        void isLoaded(File file);
    }

    /**
     * The strategy is chosen once per class from its declared fields, which include static ones.
     * No fields gives a constant digest, and a single int or long field gives that field's value.
     * Any other layout uses an MD5 hash of the serialized selector.
     */
    private static class SelectorKeyDigestGenerator {
        private boolean noFields;
        private Field digestField;

        public <S extends Serializable> SelectorKeyDigestGenerator(Class<S> selectorClass) {
            Field[] fields = selectorClass.getDeclaredFields();
            if (fields.length == 0) {
                noFields = true;
            } else if (fields.length == 1) {
                Class<?> fieldClass = fields[0].getType();
                if (fieldClass == long.class || fieldClass == int.class) {
                    // Field.get is never preceded by setAccessible, so a field that is not
                    // accessible from this class throws IllegalAccessException. That case falls
                    // through to the serialized digest.
                    digestField = fields[0];
                }
            }
        }

        public long getSelectorDigest(Serializable selector) {
            if (noFields) {
                // Every instance of a field-less class shares this constant, so such a class maps
                // to a single stored file.
                return 10;
            }
            if (digestField != null) {
                try {
                    // the field may be an int or a long
                    return ((Number) digestField.get(selector)).longValue();
                } catch (IllegalAccessException ignore) {
                }
            }
            return getDefaultSelectorDigest(selector);
        }

        /**
         * Selectors that serialize to identical bytes share a key. BigInteger(1, …) reads the
         * 16-byte hash as positive, and longValue keeps its low 64 bits, which are the last 8
         * bytes.
         */
        private static long getDefaultSelectorDigest(Serializable selector) {
            try {
                ByteArrayOutputStream digest = new ByteArrayOutputStream();
                ObjectOutputStream objOut = new ObjectOutputStream(digest);
                objOut.writeObject(selector);
                objOut.close();
                byte[] bytes = digest.toByteArray();

                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(bytes, 0, bytes.length);
                BigInteger bi = new BigInteger(1, md.digest());
                return bi.longValue();
            } catch (IOException e) {
                // Serialization failures, such as a field that cannot be serialized, surface as
                // unchecked exceptions.
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
