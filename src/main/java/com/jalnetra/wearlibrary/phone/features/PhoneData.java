/*
 * Caches data per selector object on disk and serves it to local callbacks and to remote nodes
 * over the Connection. A selector class is registered with a loader, an optional execution queue
 * and cache settings, and each selector instance maps to a SelectorKey whose digest names its
 * store file. Local queries and remote "/phonedata_query" messages first deliver any stored data,
 * then schedule a load when data is missing, outdated or flagged for reload. A load runs on the
 * registered queue or the main handler, updates the reload flags, sends the result to the
 * requesting node, writes it to disk and posts it to the stored callbacks. A class must be
 * registered before any query, reload or incoming message for it, because makeSelectorKey reads
 * its properties.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.PersistantData;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as a Connection protocol; the static entry points work on the instance that Connection.get
 * returns for this class.
 */
public class PhoneData implements Connection.Protocol {

    /**
     * Cast to Application in init, so it must be the application context; it is also used for
     * every PersistantData and Connection call.
     */
    private Context context;
    /**
     * Created in init on the calling thread's looper; callbacks, and loads that have no queue, run
     * on it.
     */
    private Handler handler;
    private Handler saveHandler;
    /**
     * Runs on saveHandler and writes both reload maps under the instance lock.
     */
    private Runnable saveRunnable;

    /**
     * Keyed by the exact runtime class; lookups use selector.getClass(), so a subclass of a
     * registered selector class finds nothing here.
     */
    private Map<Class<?>, PhoneDataLoader<?, ?>> loaders = new HashMap<>();

    private Map<Class<?>, ExecutionQueue> queues = new HashMap<>();

    private Map<Class<?>, SelectorClassProperties> properties = new HashMap<>();

    /**
     * Holders per selector class and key, kept in fixed arrays of 20 slots; a slot is set to null
     * when its activity is destroyed.
     */
    private Map<Class, Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>> callbackMap = new HashMap<>();

    /**
     * Per-key reload flag: true means a reload is pending. After a load, false is written when the
     * class has a class-wide entry, so the key entry overrides the class flag.
     */
    private Map<Class, Map<SelectorKey, Boolean>> reloadMap = new HashMap<>();

    /**
     * Class-wide reload flag, read only when a key has no entry of its own; loaded from disk in
     * init.
     */
    private Map<Class, Boolean> reloadClassMap = new HashMap<>();

    /**
     * A diskCacheInstances of 0 turns off disk writes and the outdated check; a
     * diskCacheRefreshTime of Long.MAX_VALUE means stored data never counts as outdated.
     */
    public static <S extends Serializable, D extends Serializable> void register(Context context, Class<S> selectorClass, int diskCacheInstances, long diskCacheRefreshTime, ExecutionQueue queue, PhoneDataLoader<S, D> loader) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        phoneData.register(selectorClass, new SelectorClassProperties(diskCacheInstances, diskCacheRefreshTime), queue, loader);
    }

    public static <S extends Serializable, D extends Serializable> void query(Context context, S selector, PhoneDataCallback<D> callback) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        phoneData.query(new PhoneDataCallbackHolder<S, D>(selector, callback));
    }

    public static <S extends Serializable> void reload(Context context, S selector) {
        PhoneData phoneData = Connection.get(context, PhoneData.class);
        phoneData.reload(selector);
    }

    /**
     * Must run before any other use, since handler, saveHandler and the restored reload maps are
     * set up only here.
     */
    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        // The no-argument Handler binds to the looper of the thread that calls init.
        handler = new Handler();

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
                // Sweeps every holder of every key on each activity destruction; slots are set to
                // null rather than removed, so addCallback can reuse them.
                for (Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> map : callbackMap.values()) {
                    for (PhoneDataCallbackHolder<?, ?>[] callbacks : map.values()) {
                        for (int i = 0; i < callbacks.length; i++) {
                            if (callbacks[i] != null && isDestroyed(callbacks[i])) {
                                callbacks[i] = null;
                            }
                        }
                    }
                }
            }
        });

        // The current empty map is passed as the fallback value, and the stored map replaces it
        // when one is found.
        reloadClassMap = PersistantData.load(context, "PhoneData_reloadClassMap", reloadClassMap);
        reloadMap = PersistantData.load(context, "PhoneData_reloadMap", reloadMap);

        // A separate looper thread keeps the delayed disk writes off the main looper.
        HandlerThread thread = new HandlerThread("Save PhoneData");
        thread.start();
        saveHandler = new Handler(thread.getLooper());
        saveRunnable = new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized methods and blocks that change the
                // reload maps, so a save never sees a map while it is being changed.
                synchronized (PhoneData.this) {
                    PersistantData.save(PhoneData.this.context, "PhoneData_reloadClassMap", reloadClassMap);
                    PersistantData.save(PhoneData.this.context, "PhoneData_reloadMap", reloadMap);
                }
            }
        };
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onMessageReceived(final String node, String message, Connection.MessageInputStream input) throws Exception {
        switch (message) {
            case "/phonedata_query": {
                // The sender must write the selector object first and then the ignoreCache flag,
                // in that order.
                final Serializable selector = (Serializable) input.readObject();
                boolean ignoreCache = input.readBoolean();

                SelectorKey key = makeSelectorKey(selector);
                Class selectorClass = selector.getClass();
                // Cached data is sent at once and a fresh load may follow, so the node can receive
                // "/phonedata_loaded" twice for one query.
                final Serializable data = getData(key);

                if (data != null) {
                    Connection.sendTo(context, node, "/phonedata_loaded", new Connection.MessageDataProvider() {
                        @Override
                        public void fillData(Connection.MessageOutputStream out) throws IOException {
                            out.writeObject(selector);
                            out.writeObject(data);
                        }
                    });
                }
                // ignoreCache forces a load even when the stored copy is present and fresh.
                if (data == null || ignoreCache || isOutdatedData(key, selectorClass) || isReloadScheduledData(key, selectorClass)) {
                    scheduleLoad(selector, key, selectorClass, node);
                }
            }
            break;
            case "/phonedata_query_updated": {
                final Serializable selector = (Serializable) input.readObject();
                // lastTime is the sender's timestamp for its own copy. With a file modified at
                // 5000 and lastTime 4000 the data is sent; with lastTime 5000 it is not. A
                // cacheTime of 0 is never sent.
                long lastTime = input.readLong();

                SelectorKey key = makeSelectorKey(selector);
                Class selectorClass = selector.getClass();

                long cacheTime = getCacheTime(key, selectorClass);

                if (cacheTime != 0 && cacheTime > lastTime) {
                    final Serializable data = getData(key);
                    if (data != null) {
                        Connection.sendTo(context, node, "/phonedata_loaded", new Connection.MessageDataProvider() {
                            @Override
                            public void fillData(Connection.MessageOutputStream out) throws IOException {
                                out.writeObject(selector);
                                out.writeObject(data);
                            }
                        });
                    }
                }
                // Unlike "/phonedata_query", missing or outdated data does not start a load here;
                // only a pending reload flag does.
                if (isReloadScheduledData(key, selectorClass)) {
                    scheduleLoad(selector, key, selectorClass, node);
                }
            }
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String message, Connection.ChannelInputStream input, Connection.ChannelOutputStream output) throws Exception {
    }

    /**
     * The store path is "PhoneData/<class name>/<hex digest>". Throws NullPointerException for an
     * unregistered class, because properties.get returns null.
     */
    private SelectorKey makeSelectorKey(Serializable selector) {
        return new SelectorKey(properties.get(selector.getClass()).digestGenerator.getSelectorDigest(selector), SelectorKey.getSelectorClassDirectoryName(selector.getClass()));
    }

    /**
     * Only an Activity context can count as destroyed; any other context is treated as live.
     */
    private boolean isDestroyed(PhoneDataCallbackHolder<?, ?> holder) {
        return holder.callback.getContext() instanceof Activity && ((Activity) holder.callback.getContext()).isDestroyed();
    }

    /**
     * The callback is stored before the cache is read, so a load started here also reaches it; the
     * caller may get stored data first and fresh data later. No node is passed, so results go only
     * to local callbacks.
     */
    private <S extends Serializable, D extends Serializable> void query(PhoneDataCallbackHolder<S, D> holder) {

        S selector = holder.selector;
        SelectorKey key = makeSelectorKey(selector);
        Class selectorClass = selector.getClass();
        addCallback(selector, key, selectorClass, holder);

        D data = getData(key);
        if (data != null) {
            holder.callback.onDataReceived(data);
        }
        if (data == null || isOutdatedData(key, selectorClass) || isReloadScheduledData(key, selectorClass)) {
            scheduleLoad(selector, key, selectorClass, null);
        }
    }

    /**
     * A holder whose callback has the same context as an existing one replaces it, leaving one
     * callback per context per key; otherwise it takes the first empty slot. If all 20 slots are
     * full, the holder is not stored, though query still hands it any cached data.
     */
    private synchronized <S extends Serializable, D extends Serializable> void addCallback(S selector, SelectorKey key, Class<? extends Serializable> selectorClass, PhoneDataCallbackHolder<S, D> holder) {
        Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> selectorMap = callbackMap.get(selectorClass);
        if (selectorMap == null) {
            selectorMap = new HashMap<>();
            callbackMap.put(selector.getClass(), selectorMap);
        }
        PhoneDataCallbackHolder<?, ?>[] holders = selectorMap.get(key);
        if (holders == null) {
            holders = new PhoneDataCallbackHolder<?, ?>[20]; // Max 20 holders per selector object
            selectorMap.put(key, holders);
        }
        boolean done = false;
        for (int i = 0; i < holders.length; i++) {
            PhoneDataCallbackHolder<?, ?> h = holders[i];
            if (h != null && h.callback.getContext() == holder.callback.getContext()) {
                holders[i] = holder;
                done = true;
                break;
            }
        }
        if (!done) {
            for (int i = 0; i < holders.length; i++) {
                if (holders[i] == null) {
                    holders[i] = holder;
                    break;
                }
            }
        }
    }

    /**
     * Registering the same class again replaces its loader, queue and settings. The digest
     * generator is set on the same properties object that was just stored.
     */
    private <S extends Serializable, D extends Serializable> void register(Class<S> selectorClass, SelectorClassProperties properties, ExecutionQueue queue, PhoneDataLoader<S, D> loader) {
        loaders.put(selectorClass, loader);
        queues.put(selectorClass, queue);
        this.properties.put(selectorClass, properties);
        properties.digestGenerator = new SelectorKeyDigestGenerator(selectorClass);
    }

    /**
     * node is non-null only for requests from a remote node; the result is then also sent back to
     * that node.
     */
    private <S extends Serializable> void scheduleLoad(final S selector, final SelectorKey selectorKey, final Class<? extends Serializable> selectorClass, final String node) {
        ExecutionQueue queue = queues.get(selector.getClass());
        final PhoneDataLoader loader = loaders.get(selector.getClass());

        // With no loader registered for the class, nothing is scheduled.
        if (loader != null) {
            Runnable runnable = new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // firstLoad is worked out when the task runs, not when it is scheduled.
                    boolean firstLoad = !hasData(selectorKey);
                    Serializable d;
                    try {
                        d = loader.loadData(selector, firstLoad);
                    } catch (Exception e) {
                        e.printStackTrace();
                        d = null;
                    }
                    // When the loader returns null or throws, the stored copy is used instead, so
                    // the node and callbacks still receive the last known data.
                    if (d == null) {
                        d = getData(selectorKey);
                    }
                    final Serializable data = d;

                    synchronized (PhoneData.this) {
                        // With a class-wide entry, the key is set to false so the class flag stops
                        // triggering loads for it; otherwise the key entry is removed. map.put and
                        // map.remove return the old value, so a save is scheduled only when the
                        // flag actually changed, for example from true or absent to false.
                        if (reloadClassMap.containsKey(selectorClass)) {
                            Map<SelectorKey, Boolean> map = reloadMap.get(selectorClass);
                            if (map == null) {
                                map = new HashMap<>();
                                reloadMap.put(selectorClass, map);
                            }
                            if (Boolean.FALSE != map.put(selectorKey, false)) {
                                scheduleSave();
                            }
                        } else {
                            Map<SelectorKey, Boolean> map = reloadMap.get(selectorClass);
                            if (map != null) {
                                if (Boolean.TRUE == map.remove(selectorKey)) {
                                    scheduleSave();
                                }
                            }
                        }
                    }

                    if (data != null) {
                        if (node != null) {
                            Connection.sendTo(context, node, "/phonedata_loaded", new Connection.MessageDataProvider() {
                                public void fillData(Connection.MessageOutputStream out) throws IOException {
                                    out.writeObject(selector);
                                    out.writeObject(data);
                                }
                            });
                        }
                        // When disk caching is on, the class directory is trimmed with
                        // diskCacheInstances as the limit before the new file is saved.
                        SelectorClassProperties props = properties.get(selectorClass);
                        if (props.diskCacheInstances > 0) {
                            PersistantData.shrinkDirectory(context, SelectorKey.getSelectorClassDirectoryName(selectorClass), props.diskCacheInstances);
                            PersistantData.save(context, selectorKey.getStoreFileName(), data);
                        }

                        synchronized (PhoneData.this) {
                            Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> selectorMap = callbackMap.get(selectorClass);
                            if (selectorMap != null) {
                                final PhoneDataCallbackHolder<?, ?>[] holders = selectorMap.get(selectorKey);
                                if (holders != null) {
                                    // The holders array is read when the posted task runs, so
                                    // slots cleared or replaced in between are seen; callbacks
                                    // always run on handler's thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < holders.length; i++) {
                                                if (holders[i] != null && !isDestroyed(holders[i])) {
                                                    ((PhoneDataCallback) holders[i].callback).onDataReceived(data);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            };
            if (queue != null) {
                queue.post(runnable);
            } else {
                handler.post(runnable);
            }
        }
    }

    /**
     * Debounced: each call cancels the pending save and posts a new one 2 * 60 * 1000 = 120000 ms
     * later, so the write happens two minutes after the last change.
     */
    private void scheduleSave() {
        saveHandler.removeCallbacks(saveRunnable);
        saveHandler.postDelayed(saveRunnable, 2 * 60 * 1000);
    }

    /**
     * The stored object is cast unchecked to whatever D the caller expects; null is passed as the
     * fallback value.
     */
    private <D extends Serializable> D getData(SelectorKey key) {
        return PersistantData.load(context, key.getStoreFileName(), (D) null);
    }

    private boolean hasData(SelectorKey key) {
        return PersistantData.exists(context, key.getStoreFileName());
    }

    /**
     * The per-key entry wins over the class flag: with class true and key false the result is
     * false. With neither entry present the result is false.
     */
    private synchronized <S extends Serializable> boolean isReloadScheduledData(SelectorKey key, Class<?> selectorClass) {
        Map<SelectorKey, Boolean> map = reloadMap.get(selectorClass);
        if (map != null) {
            Boolean b = map.get(key);
            if (b != null) {
                return b;
            }
        }
        Boolean b = reloadClassMap.get(selectorClass);
        if (b != null) {
            return b;
        }
        return false;
    }

    /**
     * Example: with a refresh time of 60000 ms and a file last modified 100000 ms ago, 100000 >
     * 60000, so the data is outdated.
     */
    private boolean isOutdatedData(SelectorKey key, Class<? extends Serializable> selectorClass) {
        SelectorClassProperties properties = this.properties.get(selectorClass);
        if (properties.diskCacheInstances == 0) {
            return false;
        } else if (properties.diskCacheRefreshTime == Long.MAX_VALUE) {
            return false;
        } else {
            return System.currentTimeMillis() - PersistantData.getLastModifiedTime(context, key.getStoreFileName()) > properties.diskCacheRefreshTime;
        }
    }

    /**
     * Returns the store file's last modified time; the sender of "/phonedata_query_updated"
     * compares it with its own timestamp.
     */
    private long getCacheTime(SelectorKey key, Class<? extends Serializable> selectorClass) {
        return PersistantData.getLastModifiedTime(context, key.getStoreFileName());
    }

    /**
     * Flags the key for reload and persists the flag, then loads at once only if some callback for
     * the key is still live. Without one, the flag stays set until the next query for the key.
     */
    private <S extends Serializable> void reload(S selector) {
        SelectorKey key = makeSelectorKey(selector);
        Class selectorClass = selector.getClass();
        synchronized (this) {
            Map<SelectorKey, Boolean> map = reloadMap.get(selectorClass);
            if (map == null) {
                map = new HashMap<>();
                reloadMap.put(selectorClass, map);
            }
            map.put(key, true);
        }
        scheduleSave();

        Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> selectorMap = callbackMap.get(selectorClass);
        if (selectorMap != null) {
            PhoneDataCallbackHolder<?, ?>[] holders = selectorMap.get(key);
            if (holders != null) {
                boolean active = false;
                for (PhoneDataCallbackHolder<?, ?> h : holders) {
                    if (h != null && !isDestroyed(h)) {
                        active = true;
                    }
                }
                if (active) {
                    scheduleLoad(selector, key, selectorClass, null);
                }
            }
        }
        // The invalidation carries only the selector, so receivers know which data went stale.
        Connection.send(context, "/phonedata_invalidated", new Connection.MessageDataProvider() {
            public void fillData(Connection.MessageOutputStream out) throws IOException {
                out.writeObject(selector);
            }
        });
    }

    /**
     * Equality and hash use only the digest; hashCode keeps the low 32 bits. The store file name
     * is derived but never compared.
     */
    private static class SelectorKey implements Serializable {
        private final String storeFileName;
        private final long digest;

        public static String getSelectorClassDirectoryName(Class<? extends Serializable> selectorClass) {
            return "PhoneData/" + selectorClass.getName();
        }

        public SelectorKey(long digest, String selectorClassDirectoryName) {
            this.digest = digest;
            // Example: digest 255 gives "PhoneData/<class name>/ff".
            this.storeFileName = selectorClassDirectoryName + "/" + Long.toHexString(digest);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectorKey that = (SelectorKey) o;

            if (digest != that.digest) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return (int) digest;
        }

        public String getStoreFileName() {
            return storeFileName;
        }
    }

    /**
     * Chooses how selectors of one class are turned into a 64-bit digest, based on the class's
     * declared fields, which include static ones.
     */
    private static class SelectorKeyDigestGenerator {
        private boolean noFields;
        private Field digestField;

        public <S extends Serializable> SelectorKeyDigestGenerator(Class<S> selectorClass) {
            Field[] fields = selectorClass.getDeclaredFields();

            // With no fields every instance gets the constant digest 10, so all instances share a
            // single key and store file.
            if (fields.length == 0) {
                noFields = true;
            } else if (fields.length == 1) {
                Class<?> fc = fields[0].getType();
                if (fc == long.class || fc == int.class) {
                    digestField = fields[0];
                }
            }
        }

        public long getSelectorDigest(Serializable s) {
            if (noFields) {
                return 10L;
            }

            if (digestField != null) {
                try {
                    // The field is not made accessible, so an IllegalAccessException falls through
                    // to the serialization digest below.
                    return ((Number) digestField.get(s)).longValue();
                } catch (IllegalAccessException e) {
                }
            }

            return getDefaultSelectorDigest(s);
        }

        /**
         * Serializes the selector with Java serialization, hashes the bytes with MD5, and
         * longValue keeps the low 64 bits of the 128-bit unsigned hash. Equal selectors must
         * therefore serialize to the same bytes to share a key.
         */
        private static long getDefaultSelectorDigest(Serializable s) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(s);
                out.close();
                byte[] bytes = bout.toByteArray();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(bytes, 0, bytes.length);
                return new BigInteger(1, digest.digest()).longValue();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Pairs a callback with the selector it was registered for.
     */
    private static class PhoneDataCallbackHolder<S extends Serializable, D extends Serializable> {
        public final S selector;
        @SuppressWarnings("TypeParameterHidesVisibleType")
        public final PhoneDataCallback<D> callback;

        @SuppressWarnings("TypeParameterHidesVisibleType")
        public PhoneDataCallbackHolder(S selector, PhoneDataCallback<D> callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    /**
     * getContext is used both to find an existing callback to replace and to skip callbacks whose
     * activity is destroyed.
     */
    public interface PhoneDataCallback<D extends Serializable> {
        @SuppressWarnings("UnusedDeclaration")
        public Context getContext();

        @SuppressWarnings("UnusedDeclaration")
        public void onDataReceived(D data);
    }

    /**
     * firstLoad is true when no store file exists for the selector. Returning null or throwing
     * keeps the previously stored data.
     */
    public interface PhoneDataLoader<S extends Serializable, D extends Serializable> {
        @SuppressWarnings("UnusedDeclaration")
        public D loadData(S selector, boolean firstLoad) throws Exception;
    }

    /**
     * Settings for one selector class; digestGenerator is filled in by register after the object
     * is built.
     */
    private static class SelectorClassProperties {
        public int diskCacheInstances;
        public long diskCacheRefreshTime;
        public SelectorKeyDigestGenerator digestGenerator;

        public SelectorClassProperties(int diskCacheInstances, long diskCacheRefreshTime) {
            this.diskCacheInstances = diskCacheInstances;
            this.diskCacheRefreshTime = diskCacheRefreshTime;
        }
    }
}
