/*
 * Keeps one process-wide instance that connects to the Wearable API through a GoogleApiClient and
 * exchanges data with reachable nodes that advertise the "jalnetra_wear" capability. Outgoing
 * paths get a "jalnetra<versionCode>/" prefix. Payloads under 128 KiB go as single messages, and
 * larger ones stream over a channel under a "/BigMessage/<random>/" path. Incoming messages and
 * channels enter through onMessageReceived and onChannelOpened, which compare the version code,
 * record mismatching nodes, strip the prefix and hand the data to every registered Protocol.
 * ChannelWrapper links a channel's two streams and closes the channel once both streams are
 * closed.
 */
package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.features.ApiFactory;
import com.jalnetra.wearlibrary.phone.features.CompanionApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Every public entry point goes through the lazily created static instance, so protocols, version
 * codes and the API client are shared by all callers in the process.
 */
@SuppressWarnings({"unused", "WeakerAccess", "JavaDoc"})
public class Connection {

    // Created by the first call to instance(); the context of later calls is ignored.
    private static Connection instance;

    private final Context appContext;
    // Built once in the constructor; connect() and sendTo() reconnect it on demand, and
    // disconnect() only disconnects it.
    private GoogleApiClient googleApiClient;

    // Bound to the looper of the thread that first created the instance; protocol connect
    // notifications and big-message delivery run there.
    private Handler handler;
    // Fold of all registered protocol version strings; stays 0 until addProtocolVersion is called
    // and is embedded in every outgoing path.
    private int versionCode;
    // Ids of nodes whose last message or channel carried a different version code or a mismatch
    // notice.
    private Set<String> incompatibleVersionNodes = new HashSet<>();
    // One instance per protocol class; add() refuses a second instance for the same class.
    private Map<Class, Protocol> protocols = new HashMap<>();
    // Guards only the channels set; channel streams and closing are not done under this lock.
    private Object channelLock = new Object();
    // Holds each ChannelWrapper from its construction until closeChannel() removes it.
    private Set<ChannelWrapper> channels = new HashSet<>();
    // Supplies the random segment that gives each big-message channel its own path, even when the
    // same logical path is sent twice at once.
    private Random random = new Random();
    // Sorted by protocol simple name, so the fold in addProtocolVersion gives the same code
    // whatever order protocols register in.
    private SortedMap<String, String> versionCodes = new TreeMap<>();

    private Connection(Context context) {
        // Uses the application context when one exists, so the singleton does not hold on to the
        // context passed by the first caller.
        this.appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();

        googleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(Wearable.API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e("Connection", "Failed to connect to Google Api Client");
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Protocols are notified only if the capability lookup finds at least one
                        // reachable node; a connection with no companion node notifies nobody.
                        checkConnection(appContext, new ConnectionCallback() {
                            @Override
                            public void isConnected(boolean connected) {
                                if(connected) {
                                    Connection.this.onConnected();
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .build();

        // The no-argument Handler needs a looper on the current thread, so the first instance()
        // call must come from a looper thread such as the main thread.
        handler = new Handler();
    }

    //
    // Connection lifecycle methods
    // ----------------------------
    //

    /**
     * Registers the wearable API through the ApiFactory.
     */
    public static void addApi(Context context) {
        // Delegates entirely to ApiFactory; this class does not use the result.
        ApiFactory.addApi(context);
    }

    /**
     * Creates and initializes an instance of the given protocol class and registers it with the connection.
     *
     * @return the new protocol instance, or null if the protocol was already added or could not be created
     */
    public static <T extends Protocol> T add(Context context, Class<T> protocolClass) {
        // Any failure, such as a protocol class without a public no-argument constructor or an
        // exception in init, is swallowed and yields null.
        try {
            Connection instance = instance(context);
            if (!instance.protocols.containsKey(protocolClass)) {
                T protocolInstance = protocolClass.getConstructor().newInstance();
                // init runs before the protocol is put into the map, so get() for this class still
                // returns null while init is running.
                protocolInstance.init(context, instance);

                instance.protocols.put(protocolClass, protocolInstance);
                return protocolInstance;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Getter to get already initialized protocols.
     *
     * <p>A protocol is only available here after it has been added with the add method.</p>
     */
    public static <T extends Protocol> T get(Context context, Class<T> protocolClass) {
        Connection instance = instance(context);
        // Unchecked cast; returns null for a class that was never added or whose add() failed.
        return (T) instance.protocols.get(protocolClass);
    }

    protected static Connection instance(Context context) {
        // Lazy creation without synchronization; the first caller's context and thread fix
        // appContext and the handler's looper.
        if (instance == null) {
            instance = new Connection(context);
        }
        return instance;
    }

    /**
     * Adds a protocol version to the versioning system
     *
     * <p>The version strings of all protocols are combined into a single version code, which is
     * put into the path of every sent message. Messages whose version code differs from the own one
     * mark the sending node as incompatible.</p>
     */
    public static void addProtocolVersion(Context context, Class protocol, String versionCode) {
        // Keyed by simple name, so registering again for the same class replaces its version
        // string.
        instance(context).versionCodes.put(protocol.getSimpleName(), versionCode);

        // The code is rebuilt from scratch each time. For example, one entry "1" gives 0*31 + 49 =
        // 49, a prefix of "jalnetra49/". Adding a second entry "2" that sorts after it gives 49*31
        // + 50 = 1569. Overflow wraps, so the code can be negative.
        instance(context).versionCode = 0;
        for (Map.Entry<String, String> e : instance(context).versionCodes.entrySet()) {
            instance(context).versionCode = instance(context).versionCode*31 + e.getValue().hashCode();
        }
    }

    // Holds the class lock so that concurrent connect and disconnect calls do not interleave their
    // isConnected checks.
    public synchronized static void connect(Context context) {
        Connection instance = instance(context);

        if (!instance.googleApiClient.isConnected()) {
            instance.googleApiClient.connect();
        }
    }

    // Both flags are per node, so one compatible node clears only its own mark and leaves other
    // nodes listed.
    private void setIncompatibleVersions(String nodeId, boolean areIncompatible) {
        if (areIncompatible) {
            incompatibleVersionNodes.add(nodeId);
        } else if (incompatibleVersionNodes.size() > 0) {
            incompatibleVersionNodes.remove(nodeId);
        }
    }

    // Does nothing if no instance was ever created; it does not reset the instance or its
    // protocols.
    public synchronized static void disconnect(Context context) {
        if (instance != null) {
            if (instance.googleApiClient.isConnected()) {
                instance.googleApiClient.disconnect();
            }
        }
    }

    /**
     * Flag method to see whether any node uses an incompatible protocol version.
     *
     * @return true, iff at least one node is marked as having an incompatible version
     */
    public static boolean areIncompatibleVersions(Context context) {
        // True as long as any single node is still marked, even if other nodes match.
        return instance(context).incompatibleVersionNodes.size() > 0;
    }

    //
    // Connection methods
    // ------------------
    //

    public static void checkConnection(final Context context, final ConnectionCallback callback) {
        //noinspection deprecation
        connect(context);

        //noinspection deprecation
        Wearable.CapabilityApi.getCapability(instance(context).googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {

            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                // Counts as connected only when the capability exists and has a non-empty node
                // set; a null capability or null node set both give false.
                boolean connected = getCapabilityResult.getCapability() != null
                        && getCapabilityResult.getCapability().getNodes() != null
                        && getCapabilityResult.getCapability().getNodes().size() > 0;
                if(connected) {
                    // Recorded only on success; a failed check never clears the flag.
                    CompanionApp.setHasEverConnected(context);
                }
                // Invoked from the result callback, so callers must not expect the answer
                // synchronously.
                callback.isConnected(connected);
            }
        });
    }

    // A null node id means every reachable capability node receives the message.
    public static void send(Context context, String path) {
        sendTo(context, null, path);
    }

    public static void send(Context context, String path, MessageDataProvider provider) {
        sendTo(context, null, path, provider);
    }

    // Each string is written with writeUTF in order, so the receiver must call readUTF the same
    // number of times on its MessageInputStream.
    public static void send(Context context, String path, final String... strings) {
        send(context, path, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream mos) throws IOException {
                for (String string : strings)
                    mos.writeUTF(string);
            }
        });
    }

    public static void sendTo(Context context, String nodeId, String path) {
        // Sends an empty payload, which the receiver delivers to protocols as a null
        // MessageInputStream.
        sendTo(context, nodeId, path, new byte[]{});
    }

    public static void sendTo(Context context, String nodeId, String path, MessageDataProvider provider) {
        try {
            // MessageOutputStream writes an object-stream header when constructed, so the payload
            // is never empty even if fillData writes nothing. This matters because
            // onMessageReceived treats only zero-length data as "no stream".
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            MessageOutputStream mos = new MessageOutputStream(baos);
            provider.fillData(mos);

            mos.flush();
            mos.close();

            sendTo(context, nodeId, path, baos.toByteArray());
        } catch (IOException e) {
            // On an IOException from the provider or the stream, nothing is sent and the caller is
            // not told.
            e.printStackTrace();
        }
    }

    public static void sendTo(Context context, String nodeId, String path, byte[] data) {
        instance(context).sendTo(nodeId, path, data);
    }

    // Synchronized on the instance, which is a different lock from the class lock held by the
    // static connect and disconnect.
    public synchronized void sendTo(final String nodeId, final String path, final byte[] data) {
        //noinspection deprecation
        if(!googleApiClient.isConnected()) {
            //noinspection deprecation
            googleApiClient.connect();
        }

        // The boundary is 131072 bytes. A 131071-byte payload goes as one message, and 131072 or
        // more go through a channel. The big path is not prefixed here because openChannelTo adds
        // the prefix itself.
        if (data.length < 128 * 1024) {
            sendMessage(nodeId, makePathWithVersion(path), data);
        } else {
            sendBigMessage(nodeId, path, data);
        }
    }

    // Looks up reachable nodes on every send, so a named node that is not reachable at that moment
    // silently gets nothing.
    private void sendMessage(final String nodeId, final String path, final byte[] data) {
        //noinspection deprecation
        Wearable.CapabilityApi.getCapability(googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {

            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null) {
                    for (Node node : getCapabilityResult.getCapability().getNodes()) {
                        // With a null nodeId the same data goes to every matching node, each with
                        // its own result callback.
                        if (nodeId == null || nodeId.equals(node.getId())) {
                            //noinspection deprecation
                            Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path, data)
                                    .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                        @Override
                                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                            // Failures are only logged; there is no retry and the
                                            // caller gets no status.
                                            if (!sendMessageResult.getStatus().isSuccess()) {
                                                Log.e("Connection", "Failed to connect to Google Api Client with status " + sendMessageResult.getStatus());
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    private void sendBigMessage(String nodeId, final String path, final byte[] data) {
        // The full channel path becomes "jalnetra<code>//BigMessage/<n>/<path>". The receiver
        // strips the prefix and the random segment to recover <path>. A negative random value only
        // adds a '-', never a '/'.
        openChannelTo(nodeId, "/BigMessage/" + random.nextLong() + "/" + path, new ChannelDataProvider() {

            @Override
            public void onChannelOpened(String path, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                // Writing runs on its own thread so the API result callback is not blocked while
                // the whole payload streams out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                DataOutputStream dataOut = new DataOutputStream(out);
                                // Frame layout is a 4-byte big-endian length followed by the raw
                                // bytes; the receiver reads exactly that many bytes.
                                dataOut.writeInt(data.length);
                                dataOut.write(data);
                                dataOut.flush();
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to send big message", e);
                            } finally {
                                try {
                                    // Closing the output first ends the deflate stream when the
                                    // channel is compressed. Closing both streams then lets the
                                    // ChannelWrapper close the channel.
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("Connection", "Failed to send big message (out.close())", e);
                                }
                            }
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to send big message (in.close())", e);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    public static void openChannelTo(Context context, String nodeId, String path, ChannelDataProvider provider) {
        instance(context).openChannelTo(nodeId, path, provider);
    }

    // The wrapper and callback get the unprefixed path, while the remote side sees the versioned
    // one; both sides derive compression from the same unprefixed suffix.
    public void openChannelTo(String nodeId, final String path, final ChannelDataProvider callback) {
        //noinspection deprecation
        Wearable.CapabilityApi.getCapability(googleApiClient, "jalnetra_wear",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {

            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getCapability() != null && getCapabilityResult.getCapability().getNodes() != null) {
                    for (Node n : getCapabilityResult.getCapability().getNodes()) {
                        // One channel is opened per matching node, so with a null nodeId the
                        // callback may run several times, once per channel.
                        if (nodeId == null || nodeId.equals(n.getId())) {
                            //noinspection deprecation
                            Wearable.ChannelApi.openChannel(googleApiClient, n.getId(), makePathWithVersion(path))
                                    .setResultCallback(new ResultCallback<ChannelApi.OpenChannelResult>() {

                                        @Override
                                        public void onResult(ChannelApi.OpenChannelResult openChannelResult) {
                                            Channel channel = openChannelResult.getChannel();
                                            // A null channel is dropped without notifying the
                                            // callback.
                                            if (channel != null) {
                                                new ChannelWrapper(path, channel, callback);
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    //
    // Protocol notification methods
    // -----------------------------
    //

    protected void onConnected() {
        // Delivery is delayed by 500 ms on the handler's thread. An exception from one protocol is
        // printed and the remaining protocols are still notified.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Protocol protocol : protocols.values()) {
                    try {
                        protocol.onConnected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    protected void onDisconnected() {
        // Same delayed, fault-tolerant fan-out as onConnected, calling each protocol's
        // onDisconnected.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Protocol protocol : protocols.values()) {
                    try {
                        protocol.onDisconnected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    // Protected entry point for channels opened by a remote node; its path still carries the
    // sender's version prefix.
    protected void onChannelOpened(final Channel channel) {
        String path = channel.getPath();
        final String nodeId = channel.getNodeId();

        // Paths without the "jalnetra" prefix belong to other users of the Wearable API and are
        // left untouched.
        if (!isOurPath(path)) {
            return;
        } else if ("jalnetraVersionMismatch".equals(path)) {
            setIncompatibleVersions(nodeId, true);
            return;
        } else if (checkIncompatibleMessageVersion(getMessageVersionCode(path))) {
            setIncompatibleVersions(nodeId, true);
            // The reply goes through sendMessage directly, so its path is exactly
            // "jalnetraVersionMismatch" with no prefix, which the peer's equality check expects.
            sendMessage(nodeId, "jalnetraVersionMismatch", new byte[]{});
            return;
        }
        // A matching message clears this node's earlier incompatible mark.
        setIncompatibleVersions(nodeId, false);
        path = getMessagePath(path);

        if (path.startsWith("/BigMessage/")) {
            String p = path.substring("/BigMessage/".length());
            // For example, the stripped path "/BigMessage/-5/photos/1" gives p = "-5/photos/1" and
            // realPath = "photos/1".
            final String realPath = p.substring(p.indexOf('/') + 1);
            new ChannelWrapper(realPath, channel, new ChannelDataProvider() {

                @Override
                public void onChannelOpened(final String path, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                    // Reading runs on a named worker thread so the API callback is not blocked
                    // while a large payload arrives.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final File tempFile;
                            try {
                                // The payload is spooled to a temporary file in the app cache
                                // directory instead of being held in memory.
                                tempFile = File.createTempFile("prefix", "extension", appContext.getCacheDir());
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to receive big message (temp file creation)", e);
                                return;
                            }

                            try {
                                DataInputStream dataIn = new DataInputStream(in);
                                try {
                                    int totalRead = 0;
                                    int size = dataIn.readInt();
                                    byte[] buffer = new byte[16 * 1024];
                                    FileOutputStream fos = new FileOutputStream(tempFile);
                                    try {
                                        // Reads at most 16 KiB per call and never past the
                                        // announced size. For example, a size of 300000 takes 18
                                        // full chunks (294912 bytes) and then 5088 bytes, unless
                                        // the stream returns shorter reads.
                                        while (totalRead < size) {
                                            int read = dataIn.read(buffer, 0, Math.min(buffer.length, size - totalRead));
                                            if (read == -1) {
                                                // If the stream ends before size bytes arrive, the
                                                // error is logged and the message is not delivered.
                                                throw new IOException("Premature EOF encountered");
                                            }
                                            fos.write(buffer, 0, read);
                                            totalRead += read;
                                        }
                                    } finally {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            Log.e("Connection", "Failed to receive big message (fos.close())", e);
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e("Connection", "Failed to receive big message", e);
                                    return;
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        Log.e("Connection", "Failed to receive big message (in.close())", e);
                                    }
                                }
                            } finally {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("Connection", "Failed to receive big message (out.close())", e);
                                }
                            }

                            // Protocols receive the big message on the handler's thread, as if it
                            // were a normal message. The temp file is deleted after delivery
                            // whether or not the protocols succeed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        try (MessageInputStream mis = new MessageInputStream(new BufferedInputStream(new FileInputStream(tempFile)))) {
                                            notifyProtocols(nodeId, realPath, mis);
                                        } finally {
                                            tempFile.delete();
                                        }
                                    } catch (Exception e) {
                                        // A protocol failure here is rethrown unchecked on the
                                        // handler's thread rather than logged.
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                    }, "Big message receiver (" + realPath + ")").start();
                }
            });
        } else {
            // Ordinary channels hand the same pair of streams to every protocol in turn, so
            // protocols must agree on who reads and closes them.
            new ChannelWrapper(path, channel, new ChannelDataProvider() {

                @Override
                public void onChannelOpened(String path, ChannelInputStream in, ChannelOutputStream out) throws Exception {
                    notifyProtocols(channel.getNodeId(), path, in, out);
                }
            });
        }
    }

    // Any difference counts, including a message without a parsable code, which yields 0.
    private boolean checkIncompatibleMessageVersion(int messageVersionCode) {
        return versionCode != messageVersionCode;
    }

    // Protected entry point for incoming messages; it applies the same prefix and version checks
    // as onChannelOpened.
    protected void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        String sourceNodeId = event.getSourceNodeId();

        if (!isOurPath(path)) {
            return;
        } else if ("jalnetraVersionMismatch".equals(path)) {
            setIncompatibleVersions(sourceNodeId, true);
            return;
        } else if (checkIncompatibleMessageVersion(getMessageVersionCode(path))) {
            setIncompatibleVersions(sourceNodeId, true);
            sendMessage(event.getSourceNodeId(), "jalnetraVersionMismatch", new byte[]{});
            return;
        }
        setIncompatibleVersions(sourceNodeId, false);
        path = getMessagePath(path);

        byte[] data = event.getData();

        // A zero-length payload becomes a null stream, which try-with-resources allows. The stream
        // is closed after all protocols have returned, so protocols must not keep it. A payload
        // that is not an object stream fails in the constructor and is rethrown unchecked.
        try (MessageInputStream mis = data.length == 0 ? null : new MessageInputStream(new ByteArrayInputStream(data))) {
            notifyProtocols(sourceNodeId, path, mis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefixes the given path with the current version code
     */
    private String makePathWithVersion(String path) {
        // For example, a code of 49 and path "/sync" give "jalnetra49//sync". Paths that already
        // start with '/' therefore produce a double slash after the prefix.
        return "jalnetra" + versionCode + "/" + path;
    }

    /**
     * Removes the version prefix from a given message path
     */
    private String getMessagePath(String path) {
        // Drops everything up to and including the first '/'. "jalnetra49//sync" becomes "/sync",
        // and a path with no '/' is returned unchanged because indexOf gives -1.
        return path.substring(path.indexOf("/") + 1);
    }

    /**
     * Checks whether a given message path was created by this library
     */
    private boolean isOurPath(String path) {
        // The mismatch notice also passes this check because it starts with the same prefix.
        return path.startsWith("jalnetra");
    }

    /**
     * Extracts the version code from a message path, or 0 if it has none
     */
    private int getMessageVersionCode(String path) {
        // For example, "jalnetra-7/x" yields -7, while "jalnetraVersionMismatch" has no '/' and
        // yields 0.
        if (!path.startsWith("jalnetra") || path.indexOf("/") == -1) {
            return 0;
        }
        try {
            return Integer.parseInt(path.substring("jalnetra".length(), path.indexOf("/")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //
    // Message received / channel opened notification methods
    // ------------------------------------------------------
    //

    private void notifyProtocols(String nodeId, String path, MessageInputStream mis) {
        // Iteration order over the HashMap is unspecified. An exception from one protocol is
        // rethrown unchecked, so protocols later in the iteration miss that message.
        for (Protocol protocol : protocols.values()) {
            try {
                protocol.onMessageReceived(nodeId, path, mis);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // All protocols receive the same stream objects, and any protocol exception stops the loop and
    // propagates unchecked.
    private void notifyProtocols(String nodeId, String path, ChannelInputStream in, ChannelOutputStream out) {
        for (Protocol protocol : protocols.values()) {
            try {
                protocol.onChannelOpened(nodeId, path, in, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    //
    // Channel wrapper to handle communication over channels
    // -----------------------------------------------------
    //

    private class ChannelWrapper {

        /**
         * Set once in the constructor and used both to fetch the streams and to close the channel.
         */
        private Channel channel;
        /**
         * Set by ChannelInputStream.close(); together with outClosed it decides when the channel
         * itself is closed.
         */
        private boolean inClosed;
        private boolean outClosed;

        /**
         * Removes this wrapper from the shared set under channelLock, then closes the channel
         * outside the lock.
         */
        public void closeChannel() {
            synchronized (channelLock) {
                if (channels.contains(this)) {
                    channels.remove(this);
                }
            }
            channel.close(googleApiClient);
        }

        /**
         * Registers itself in channels first, then requests the input stream and, only after that
         * succeeds, the output stream. A failure at either step closes the channel and the
         * callback is never invoked.
         */
        public ChannelWrapper(final String path, final Channel channel, final ChannelDataProvider callback) {
            this.channel = channel;

            synchronized (channelLock) {
                channels.add(this);
            }

            //noinspection deprecation
            channel.getInputStream(googleApiClient).setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {

                @Override
                public void onResult(final Channel.GetInputStreamResult getInputStreamResult) {
                    if (!getInputStreamResult.getStatus().isSuccess()) {
                        closeChannel();
                        return;
                    }

                    channel.getOutputStream(googleApiClient)
                            .setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {

                                @Override
                                public void onResult(final Channel.GetOutputStreamResult getOutputStreamResult) {
                                    if (getOutputStreamResult.getStatus().isSuccess()) {
                                        try {
                                            // Both sides choose compression from their own copy of
                                            // the unprefixed path, so the "_uncompressed" suffix
                                            // must match on sender and receiver or the inflater
                                            // will reject the data.
                                            boolean compressed = !path.endsWith("_uncompressed");
                                            InputStream is = compressed ? new InflaterInputStream(getInputStreamResult.getInputStream()) : getInputStreamResult.getInputStream();
                                            OutputStream os = compressed ? new DeflaterOutputStream(getOutputStreamResult.getOutputStream()) : getOutputStreamResult.getOutputStream();

                                            ChannelInputStream in = new ChannelInputStream(ChannelWrapper.this, is);
                                            ChannelOutputStream out = new ChannelOutputStream(ChannelWrapper.this, os);

                                            callback.onChannelOpened(path, in, out);
                                        } catch (IOException e) {
                                            // A callback IOException is rethrown unchecked, while
                                            // any other callback exception is only printed.
                                            throw new RuntimeException(e);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        closeChannel();
                                    }
                                }
                            });
                }
            });
        }

        /**
         * The channel stays open until both directions have been closed, whatever order they are
         * closed in.
         */
        public void inClosed() {
            inClosed = true;
            if (inClosed && outClosed) {
                closeChannel();
            }
        }

        /**
         * Mirror of inClosed for the output direction.
         */
        public void outClosed() {
            outClosed = true;
            if (inClosed && outClosed) {
                closeChannel();
            }
        }
    }

    //
    // Interfaces
    // ----------
    //

    public interface Protocol {

        /**
         * Called once by Connection.add before the protocol is registered, with the shared
         * Connection instance.
         */
        void init(Context context, Connection con);

        /**
         * Receives the path with the version prefix removed. mis is null when the sender sent an
         * empty payload, and it is closed once all protocols return.
         */
        void onMessageReceived(String nodeId, String path, MessageInputStream mis) throws Exception;

        /**
         * in and out are shared with every other protocol; closing both of them closes the
         * underlying channel.
         */
        void onChannelOpened(String nodeId, String path, ChannelInputStream in, ChannelOutputStream out) throws Exception;

        /**
         * Called 500 ms after a connection that found a reachable capability node, on the
         * handler's thread.
         */
        void onConnected();

        /**
         * Optional hook that defaults to doing nothing; Connection.onDisconnected calls it with
         * the same 500 ms delay.
         */
        default void onDisconnected() {
        }
    }

    public interface MessageDataProvider {
        /**
         * Writes the payload in order; sendTo flushes and closes the stream afterwards, so
         * implementations must not close it themselves.
         */
        void fillData(MessageOutputStream mos) throws IOException;
    }

    public interface ChannelDataProvider {
        /**
         * Runs on the API result callback once both streams are ready; the path is the unprefixed
         * one, or the real path for big messages.
         */
        void onChannelOpened(String path, ChannelInputStream in, ChannelOutputStream out) throws Exception;
    }

    //
    // Streams wrappers and helpers
    // ----------------------------
    //

    /**
     * Object input stream that can also read Uris written as UTF strings.
     *
     * <p>An empty string is read as a null Uri.</p>
     */
    public static class MessageInputStream extends ObjectInputStream {

        /**
         * The ObjectInputStream constructor reads and checks the stream header, so it blocks until
         * the header arrives and throws if the data was not written by an ObjectOutputStream.
         */
        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }

        public Uri readUri() throws IOException {
            String string = readUTF();
            return string.length() == 0 ? null : Uri.parse(string);
        }

    }

    /**
     * Provides a custom MessageOutputStream for easier sending
     */
    public static class MessageOutputStream extends ObjectOutputStream {

        public MessageOutputStream(OutputStream out) throws IOException {
            // The ObjectOutputStream constructor writes its header at once, so the output is never
            // empty.
            super(out);
        }

    }

    /**
     * Provides an InputStreamWrapper around a ChannelWrapper
     */
    public static class ChannelInputStream extends DataInputStream {

        /**
         * May be null, in which case closing only closes the wrapped stream.
         */
        private final ChannelWrapper wrapper;

        public ChannelInputStream(ChannelWrapper wrapper, InputStream in) throws IOException {
            super(in);
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            // The wrapped stream is closed before the wrapper is told, so a close failure leaves
            // the input direction marked open.
            super.close();
            if (wrapper != null) {
                wrapper.inClosed();
            }
        }

    }

    /**
     * Provides an OutputStreamWrapper around a ChannelWrapper
     */
    public static class ChannelOutputStream extends DataOutputStream {

        private final ChannelWrapper wrapper;

        public ChannelOutputStream(ChannelWrapper wrapper, OutputStream out) throws IOException {
            super(out);
            // Null is allowed, as for ChannelInputStream.
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            // For a compressed channel this also finishes the deflate stream before the wrapper
            // may close the channel.
            super.close();
            if (wrapper != null) {
                wrapper.outClosed();
            }
        }

        public final void writeObject(Object obj) throws IOException {
            // A fresh ObjectOutputStream per call writes its own header before each object, so the
            // reader must open a new ObjectInputStream for every object. The helper is flushed but
            // not closed, because closing it would close this channel stream.
            ObjectOutputStream oos = new ObjectOutputStream(this);
            oos.writeObject(obj);
            oos.flush();
        }

        public void write(InputStream in, long length) throws IOException {
            // The length is written as an 8-byte long, but copying runs until the input ends, so
            // the caller must pass the exact byte count or the reader's framing breaks. The input
            // stream is closed afterwards.
            writeLong(length);
            byte[] copyBuffer = new byte[2000];
            int read;
            while ((read = in.read(copyBuffer)) != -1) {
                write(copyBuffer, 0, read);
            }
            in.close();
        }

    }

    /**
     * Connection callback for callers to check whether connection succeeded
     *
     * @see Connection#checkConnection(Context, ConnectionCallback)
     */
    public interface ConnectionCallback {
        /**
         * Receives true only when at least one reachable node has the capability; it is called
         * from the API result callback.
         */
        void isConnected(boolean connected);
    }

}
