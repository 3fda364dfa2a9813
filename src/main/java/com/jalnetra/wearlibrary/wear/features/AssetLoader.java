/*
 * Gets a static set of registered asset files, each mapped to a version, into the app's files
 * folder. On Android Wear 2 they are extracted from the app's own package; otherwise a LOAD_ASSETS
 * message lists the missing name and version pairs, and the peer answers by opening one
 * TRANSFER_ASSET channel per asset. Each channel is read on its own thread into a .tmp file, which
 * is then renamed into place and recorded as loaded in the "AssetLoader" preferences. An asset
 * counts as loaded only when its stored version equals the registered one and its file exists. A
 * 10-second timer re-sends the request while assets are missing and not all of them are in
 * transfer. Progress callbacks are posted through a Handler created in init.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageDataProvider;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageOutputStream;
import com.jalnetra.wearlibrary.wear.util.AssetInstallationHelper;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AssetLoader implements Connection.Protocol {
    private static final String LOAD_ASSETS = "/assets_load";
    private static final String TRANSFER_ASSET = "/assets_loaded";

    /**
     * Placeholder expected size per requested asset, used in the progress total until the real
     * length arrives on the channel; with two requested assets, the total starts at 200,000,000
     * bytes.
     */
    private static final long DEFAULT_SIZE = 100000000L;

    public interface Callback {
        public void onStartLoadingAssets();
        public void onProgressedLoadingAssets(int assetsLoadingProgress);
        public void onDoneLoadingAssets();
    }

    private Context context;
    /**
     * Handler() with no arguments binds to the looper of the thread that calls init, so callbacks
     * run on that thread.
     */
    private Handler handler; // used to dispatch callbacks
    private Callback callback;
    /**
     * Full file paths of assets whose channel is being read; this stops a second concurrent
     * transfer to the same path.
     */
    private Set<String> assetsBeingLoaded = new HashSet<String>();
    /**
     * Asset name mapped to its expected byte count; the values are summed to give the progress
     * denominator.
     */
    private Map<String, Long> requestedAssetSizes = new HashMap<String, Long>();
    /**
     * Bytes received so far, summed across all transfers on this instance.
     */
    private long assetsLoaded;
    /**
     * The last percentage posted, so a callback goes out only when the value changes.
     */
    private int assetsProgress;

    private static final long RESTART_TIMER_DELAY_MS = 10000;
    private ScheduledFuture<?> restartTimerFuture;
    private ScheduledThreadPoolExecutor restartTimerPool = new ScheduledThreadPoolExecutor(1);
    private Runnable restartTimerTask = new Runnable() {
        public void run() {
            synchronized (AssetLoader.this) {
                // Counts the registered assets whose version or file is still missing.
                int nbNotLoaded = 0;
                for (Entry<String, String> entry : registeredAssets.entrySet()) {
                    final String assetName = entry.getKey();
                    final String assetVersion = entry.getValue();
                    if (!isLoaded(context, assetName, assetVersion)) {
                        nbNotLoaded++;
                    }
                }

                if (nbNotLoaded == 0) {
                    Log.d("AssetLoader", "Cancelling restart timer");
                    // Once everything is loaded, the pool is shut down, which also stops this
                    // periodic task.
                    restartTimerPool.shutdown();
                    return;
                }

                // If every missing asset already has a transfer running, no new request is needed.
                // For example, 2 missing with 2 in transfer waits; 2 missing with 1 in transfer
                // re-requests.
                if (nbNotLoaded == assetsBeingLoaded.size()) {
                    Log.d("AssetLoader", "Restart timer: all asset loads in progress");
                    return;
                }
            }
            // Runs outside the lock; this goes through Connection.get to startLoading, which
            // re-sends LOAD_ASSETS for every missing asset.
            startLoadingInBackground(context);
        };
    };

    // map from the assets required by the app to their version
    static private Map<String, String> registeredAssets = new HashMap<String, String>();

    @Override
    public void init(Context context, final Connection connection) {
        Log.d("AssetLoader", "Init");
        this.context = context;
        this.handler = new Handler();
        // Starts the retry timer straight away if any asset is missing at startup.
        mayRescheduleRestartTimer();
    }

    private void mayRescheduleRestartTimer() {
        // if there are assets to load and no timer yet
        if (!isLoaded(context) && restartTimerFuture == null) {
            restartTimerFuture = restartTimerPool.scheduleAtFixedRate(
                    restartTimerTask, RESTART_TIMER_DELAY_MS,
                    RESTART_TIMER_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Registering the same name again replaces its version; the returned path is where the file
     * will be stored.
     */
    public static String registerAsset(Context context, String assetName, String version) {
        registeredAssets.put(assetName, version);
        return getAssetFilePath(context, assetName);
    }

    public static String registerLibraryAsset(Context context, String libraryNameWithoutPrefix, String version) {
        // For example, "foo" becomes "jni/x86/libfoo.so" on an x86 device and
        // "jni/armeabi-v7a/libfoo.so" otherwise.
        return registerAsset(context, isIntel() ?
                "jni/x86/lib" + libraryNameWithoutPrefix + ".so" :
                "jni/armeabi-v7a/lib" + libraryNameWithoutPrefix + ".so",
                version);
    }

    private static boolean isIntel() {
        // Build.SUPPORTED_ABIS exists only from API 21, so older devices are always treated as
        // ARM.
        if (Build.VERSION.SDK_INT < 21)
            return false;

        for (String abi : Build.SUPPORTED_ABIS) {
            if ("x86".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    private static String getAssetFilePath(Context context, String assetName) {
        // Native libraries are stored by file name directly in the files folder, so
        // "jni/x86/libfoo.so" maps to files/libfoo.so; other names keep their relative path.
        if (assetName.endsWith(".so"))
            assetName =  assetName.substring(assetName.lastIndexOf("/")+1, assetName.length());

        return context.getFilesDir().getPath() + "/" + assetName;
    }

    public static boolean isLoaded(Context context) {
        // On Android Wear 2 assets come from the local package, so they are reported as loaded
        // without checking. With no registered assets, the method also returns true.
        if (VersionHelper.isAndroidWear2(context))
            return true;

        for (Entry<String, String> entry : registeredAssets.entrySet()) {
            if (!isLoaded(context, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static void startLoadingInBackground(Context context) {
        startLoadingInForeground(context, null);
    }

    public static void startLoadingInForeground(Context context, final Callback callback) {
        // This branch runs synchronously on the caller's thread and calls the callback directly,
        // not through the handler.
        if (VersionHelper.isAndroidWear2(context)) {
            if (callback != null)
                callback.onStartLoadingAssets();
            extractAssetsFromLocalPackage(context);
            if (callback != null)
                callback.onDoneLoadingAssets();
        } else {
            // Otherwise the work goes to the AssetLoader instance held by Connection.
            AssetLoader assetLoader = Connection.get(context, AssetLoader.class);
            assetLoader.startLoading(callback);
        }
    }

    private static void extractAssetsFromLocalPackage(Context context) {
        for (Entry<String,String> entry : registeredAssets.entrySet()) {
            try {
                AssetInstallationHelper.ensureAssetInstalled(context, entry.getKey());
            } catch (IOException ex) {
                // A failure on one asset is printed and the loop moves on to the rest.
                System.err.println(ex);
            }
        }
    }

    private void startLoading(final Callback callback) {
        mayRescheduleRestartTimer();

        // A null callback, as from startLoadingInBackground, keeps any listener set by an earlier
        // foreground call.
        if (callback != null)
            this.callback = callback;

        // The missing assets are gathered before taking the lock.
        final Map<String, String> assetsToLoad = new HashMap<String, String>();
        for (Entry<String, String> entry : registeredAssets.entrySet()) {
            final String assetName = entry.getKey();
            final String assetVersion = entry.getValue();
            if (!isLoaded(context, assetName, assetVersion)) {
                assetsToLoad.put(assetName, assetVersion);
            }
        }

        if (assetsToLoad.size() > 0) {
            synchronized (this) {
                for (String assetName : assetsToLoad.keySet()) {
                    // Sizes already learned from an earlier transfer are kept; only new assets get
                    // the placeholder.
                    if (!requestedAssetSizes.containsKey(assetName))
                        requestedAssetSizes.put(assetName, DEFAULT_SIZE);
                }
            }

            if (callback != null)
                callback.onStartLoadingAssets();

            // Payload: int count, then a UTF name and a UTF version for each missing asset.
            Connection.send(context, LOAD_ASSETS, new MessageDataProvider() {
                @Override
                public void fillData(MessageOutputStream output)  throws IOException {
                    output.writeInt(assetsToLoad.size());
                    for (Map.Entry<String, String> entry : assetsToLoad.entrySet()) {
                        output.writeUTF(entry.getKey()); // Asset name
                        output.writeUTF(entry.getValue()); // Asset's version
                    }
                    Log.d("AssetLoader", "Sent request to retrieve asset files");
                }
            });
        }
        else if (callback != null) {
            // Nothing is missing, so completion is reported at once, on the caller's thread.
            callback.onDoneLoadingAssets();
        }
    }

    private static boolean isLoaded(Context context, String assetName, String version) {
        // Both the version stored under "Version_<name>" in the "AssetLoader" preferences must
        // equal the registered version and the target file must exist.
        return context.getSharedPreferences("AssetLoader",  Context.MODE_PRIVATE)
                          .getString("Version_"+assetName, "").equals(version) &&
                new File(getAssetFilePath(context, assetName)).exists();
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
        // such as "files2" from matching "files".
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void setLoaded(String assetName, String version) {
        // commit writes synchronously, so isLoaded sees the new version immediately afterwards.
        context.getSharedPreferences("AssetLoader",  Context.MODE_PRIVATE)
               .edit().putString("Version_"+assetName, version).commit();
    }

    @Override
    public void onChannelOpened(String nodeId, String path, final ChannelInputStream input, final Connection.ChannelOutputStream output) throws Exception {
        if (TRANSFER_ASSET.equals(path)) {
            // Each channel is drained on a new thread, so the listener callback returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Channel layout: UTF asset name, UTF version, long byte length, then the
                        // raw bytes.
                        final String assetName = input.readUTF();
                        final String version = input.readUTF();
                        final String assetNameWithPath = getAssetFilePath(context, assetName);

                        // Assets are only ever stored below the files folder
                        if (!isInsideFolder(context.getFilesDir(), new File(assetNameWithPath))) {
                            Log.d("AssetLoader", "Ignoring asset outside of files folder: " + assetName);
                            return;
                        }

                        // If the asset has already been loaded, stop here
                        if (isLoaded(context, assetName, version)) {
                            return;
                        }

                        // If the asset is currently being received, stop here
                        synchronized(AssetLoader.this) {
                            // Transfers are keyed by full path, so two channels for the same asset
                            // cannot write the same file at once.
                            if (assetsBeingLoaded.contains(assetNameWithPath)) {
                                return;
                            }
                            assetsBeingLoaded.add(assetNameWithPath);
                        }

                        Log.d("AssetLoader", "Started receiving file: " + assetNameWithPath);

                        try {
                            File file = new File(assetNameWithPath);
                            // Bytes go to a .tmp file first, so the final path never holds a
                            // partial file that isLoaded's exists check could accept.
                            File temporaryFile = new File(assetNameWithPath+".tmp");
                            // Creates the subfolders needed by nested asset names.
                            file.getParentFile().mkdirs();

                            final long totalReadSize = input.readLong();
                            synchronized(AssetLoader.this) {
                                // Replaces the placeholder size with the real length, so the
                                // progress denominator becomes accurate.
                                AssetLoader.this.requestedAssetSizes.put(assetName, totalReadSize);
                            }
                            long readsize = 0;
                            boolean loggedFirstBytesReceived = false;
                            FileOutputStream out = new FileOutputStream(temporaryFile);
                            try {
                                byte[] buf = new byte[2000];
                                while (readsize < totalReadSize) {
                                    int assetsProgress = 0;
                                    // Reads never go past the declared length, so the loop ends
                                    // exactly after totalReadSize bytes.
                                    int len = (int)Math.min(buf.length, totalReadSize - readsize);
                                    int nbRead = input.read(buf, 0, len);
                                    // If the stream ends early, the EOFException is caught below:
                                    // the asset is not marked loaded, and the finally block frees
                                    // its path so the timer can retry.
                                    if (nbRead == -1) {
                                        throw new EOFException();
                                    }
                                    out.write(buf, 0, nbRead);
                                    readsize += nbRead;
                                    if (!loggedFirstBytesReceived && readsize > 0) {
                                        Log.d("AssetLoader", "Received first bytes for file: " + assetNameWithPath);
                                        loggedFirstBytesReceived = true;
                                    }

                                    synchronized(AssetLoader.this) {
                                        assetsLoaded += nbRead;
                                        long totalRequestedSize = 0;
                                        for (long size : AssetLoader.this.requestedAssetSizes.values())
                                            totalRequestedSize += size;
                                        if (totalRequestedSize != 0) {
                                            // For example, 50,000 bytes of a 100,000,000-byte
                                            // total gives 0, which is raised to 1 so any received
                                            // data shows at least 1%; 60,000,000 of 100,000,000
                                            // gives 60. The result is capped at 100.
                                            assetsProgress = (int)Math.min(100, (assetsLoaded * 100) / totalRequestedSize);
                                            if (assetsProgress == 0 && assetsLoaded != 0)
                                                assetsProgress = 1;
                                        }
                                        if (callback != null && assetsProgress != AssetLoader.this.assetsProgress) {
                                            AssetLoader.this.assetsProgress = assetsProgress;
                                            // The posted runnable reads the field when it runs, so
                                            // it may report a newer value than the one that
                                            // triggered it.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onProgressedLoadingAssets(AssetLoader.this.assetsProgress);
                                                }
                                            });
                                        }
                                    }
                                }
                            } finally {
                                out.close();
                            }

                            temporaryFile.renameTo(file);
                            // The second argument, false, grants read and execute to all users,
                            // not only the owner.
                            file.setReadable(true, false);
                            file.setExecutable(true, false);
                            synchronized(AssetLoader.this) {
                                // The version is recorded only after the file has reached its
                                // final name.
                                setLoaded(assetName, version);
                                // If there are no more assets to be loaded, call onDone
                                if (isLoaded(context) && callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onDoneLoadingAssets();
                                        }
                                    });
                                }
                            }
                        } finally {
                            synchronized(AssetLoader.this) {
                                // Runs on success and failure alike, so a failed asset can be
                                // requested again.
                                assetsBeingLoaded.remove(assetNameWithPath);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The channel input is closed whatever the outcome, including the
                            // early returns above.
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onMessageReceived(String nodeId, String path,
            MessageInputStream input) throws Exception {
    }

    @Override
    public void onConnected() {
        Log.d("AssetLoader", "Connected");
    }

    @Override
    public void onDisconnected() {
        Log.d("AssetLoader", "Disconnected");
    }
}
