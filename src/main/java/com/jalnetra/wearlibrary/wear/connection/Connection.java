package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.util.ApiFactory;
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
 * Utility class for handling connections with the phone.
 * It handles connection to the phone automatically if needed.
 */
public class Connection {
    private static final String PATH_PREFIX = "jalnetra";
    private static final int SEND_LIMIT = 128 * 1024; // 128K

    private static Connection instance;
    private final Context appContext;
    private GoogleApiClient googleApiClient;
    private Handler handler;
    private Set<String> incompatibleVersionNodes = new HashSet<>();
    private int versionCode;
    private Map<Class, Protocol> protocols = new HashMap<>();
    private Object channelLock = new Object();
    private Set<ChannelWrapper> channels = new HashSet<>();
    private Random random = new Random();
    private SortedMap<String, String> versionCodes = new TreeMap<>();

    private Connection(Context context) {
        // Keeping only the application context stops the long-lived singleton from holding on to
        // an Activity.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        appContext = context;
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
                        // Protocols hear onConnected only if a reachable node advertises
                        // "jalnetra_phone", not merely when the client connects.
                        checkConnection(appContext, new ConnectionCallback() {
                            @Override
                            public void isConnected(boolean connected) {
                                if (connected) {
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
        // The no-argument Handler binds to the Looper of the thread that creates the singleton.
        // That thread needs a Looper, and every posted protocol callback runs on it.
        handler = new Handler();
    }

    /**
     * Returns the protocol with the given class registered with the given context
     *
     * @param appContext The app context
     * @param tClass     The protocol class
     * @param <T>        The type of the protocol
     * @return The protocol that is registered for the app and class.
     * If not registered, null is returned.
     */
    public static <T extends Protocol> T get(Context appContext, Class<T> tClass) {
        // Unchecked cast. Returns null when the class was never added.
        return (T) instance(appContext).protocols.get(tClass);
    }

    /**
     * Adds the required APIs through the ApiFactory.
     *
     * @param appContext The app context
     */
    public static void addApi(Context appContext) {
        ApiFactory.addApi(appContext);
    }

    /**
     * Add a protocol to the connection, and returns it.
     * If the protocol has already been registered with the given app,
     * null is returned
     *
     * @param appContext The app context
     * @param tClass     The protocol class to add
     * @param <T>        The type of the protocol
     * @return The newly added protocol
     */
    public static <T extends Protocol> T add(Context appContext, Class<T> tClass) {
        try {
            Connection c = instance(appContext);
            if (!c.protocols.containsKey(tClass)) {
                // Requires a public no-argument constructor. The protocol is put in the map only
                // after init returns, so if construction or init throws, nothing is registered and
                // null is returned, just as for a class that is already registered.
                T protocol = tClass.getConstructor().newInstance();
                protocol.init(appContext, c);
                c.protocols.put(tClass, protocol);
                return protocol;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    protected static Connection instance(Context C) {
        if (instance == null) {
            // The context of the first call is kept. Contexts passed to later calls are ignored.
            instance = new Connection(C);
        }
        return instance;
    }

    /**
     * Add a protocol version to the internal versionCodes map. This allows incompatible protocols to
     * be detected.
     * <p/>
     * call this method on module startup with the class of the protocol and the version (typically
     * the internal version code of your android wear module)
     *
     * @param appContext    The app context
     * @param protocolClass The protocol class
     * @param version       The protocol version
     */
    public static void addProtocolVersion(Context appContext, Class protocolClass, String version) {
        // Keyed by simple name, so adding the same class again replaces its version. Two classes
        // with equal simple names in different packages share one entry.
        instance(appContext).versionCodes.put(protocolClass.getSimpleName(), version);
        instance(appContext).versionCode = 0;
        // We just use a simple hash of all the versionCodes.
        for (Map.Entry<String, String> entry : instance(appContext).versionCodes.entrySet()) {
            // The TreeMap iterates in name order, so the hash does not depend on registration
            // order. Values "1" then "2" give (0*31+49)*31+50 = 1569. Overflow wraps the same way
            // on both sides. With no versions added, the code stays 0.
            instance(appContext).versionCode = instance(appContext).versionCode * 31 + entry.getValue().hashCode();
        }
    }

    /**
     * Connect to the device
     *
     * @param appContext The app context
     */
    public synchronized static void connect(Context appContext) {
        Connection c = instance(appContext);
        if (!c.googleApiClient.isConnected()) {
            c.googleApiClient.connect();
        }
    }

    private void setIncompatibleVersions(String node, boolean incompatibleVersion) {
        if (incompatibleVersion) {
            // A node stays flagged until it sends a message or channel whose version matches.
            // areIncompatibleVersions reports true while any node is flagged.
            incompatibleVersionNodes.add(node);
        } else if (incompatibleVersionNodes.size() > 0) {
            incompatibleVersionNodes.remove(node);
        }
    }

    /**
     * Shutdown the connection. This closes all open channels and disconnects
     * the GoogleApiClient.
     * <p/>
     * This is different than calling disconnect(), which just disconnects the GoogleApiClient
     * without closing any channels.
     *
     * @param appContext The app context
     */
    public static void shutdown(Context appContext) {
        if (instance != null) {
            HashSet<ChannelWrapper> channelsCopy;
            synchronized (instance.channelLock) {
                // The copy is taken under the lock and the channels are closed outside it.
                // closeChannel removes entries from the live set and takes channelLock itself, so
                // iterating the live set here would fail.
                channelsCopy = new HashSet<>(instance.channels);
            }
            for (ChannelWrapper channelWrapper : channelsCopy) {
                channelWrapper.closeChannel();
            }
        }
        disconnect(appContext);
    }

    /**
     * Disconnect the GoogleApiClient (without closing any Channels)
     *
     * @param appContext The app context
     */
    public synchronized static void disconnect(Context appContext) {
        if (instance != null && instance.googleApiClient.isConnected()) {
            instance.googleApiClient.disconnect();
        }
    }

    /**
     * Checks if there are any incompatible versions, that is, whether any remote node
     * has been found to use a different protocol version.
     *
     * @param appContext The app context
     * @return True if there are incompatible versions found, false if this is not the case.
     */
    public static boolean areIncompatibleVersions(Context appContext) {
        return instance(appContext).incompatibleVersionNodes.size() > 0;
    }

    /**
     * Check to see if it is possible to connect.
     *
     * @param appContext The app context
     * @param callback   The callback that gives back the answer
     */
    public static void checkConnection(final Context appContext,
                                       final ConnectionCallback callback) {
        connect(appContext);
        Wearable.CapabilityApi.getCapability(
                instance(appContext).googleApiClient, "jalnetra_phone",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {
                        // Counts as connected only if at least one reachable node advertises the
                        // capability. A null capability or an empty node set reports false.
                        boolean connected = result.getCapability() != null &&
                                result.getCapability().getNodes() != null &&
                                result.getCapability().getNodes().size() > 0;
                        if (connected) {
                            CompanionApp.setHasEverConnected(appContext);
                        }
                        callback.isConnected(connected);
                    }
                }
        );
    }

    /**
     * Send an empty message with a path
     *
     * @param appContext The app context
     * @param path       The path to the message
     */
    public static void send(Context appContext, String path) {
        sendTo(appContext, null, path);
    }

    /**
     * Sends the data written by the provider to the remote connection.
     *
     * @param appContext The app context
     * @param path       The path to send the stream to
     * @param provider   The data provider
     */
    public static void send(Context appContext, final String path, final MessageDataProvider provider) {
        sendTo(appContext, null, path, provider);
    }

    /**
     * Sends a serializable object to the remote connection.
     *
     * @param appContext   The app context
     * @param path         The path to send the stream to
     * @param serializable The object to serialize and send
     */
    public static void send(Context appContext, String path, Object serializable) {
        sendTo(appContext, null, path, serializable);
    }

    /**
     * Sends a list of a string objects to the remote connection.
     *
     * @param appContext The app context
     * @param path       The path to send the stream to
     * @param strings    The strings to send
     */
    public static void send(Context appContext, String path, String... strings) {
        sendTo(appContext, null, path, strings);
    }

    /**
     * Sends a boolean to the remote connection.
     *
     * @param appContext The app context
     * @param path       The path to send the stream to
     * @param value      The boolean to send
     */
    public static void send(Context appContext, String path, boolean value) {
        sendTo(appContext, null, path, value);
    }

    /**
     * Send an empty message with a path
     *
     * @param appContext The app context
     * @param nodeId     The node id to send the message to. If null, a message is sent to all
     *                   paired
     *                   devices.
     * @param path       The path to the message
     */
    public static void sendTo(Context appContext, String nodeId, String path) {
        sendTo(appContext, nodeId, path, new byte[0]);
    }

    /**
     * Sends the data written by the provider to the remote connection.
     *
     * @param appContext The app context
     * @param nodeId     The node id to send the message to. If null, a message is sent to all
     *                   paired
     *                   devices.
     * @param path       The path to send the stream to
     * @param provider   The data provider
     */
    public static void sendTo(final Context appContext, final String nodeId, String path, final MessageDataProvider provider) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MessageOutputStream mos = new MessageOutputStream(bytes);
            // The stream is flushed and closed here after fillData returns. If the provider throws
            // an IOException, nothing is sent.
            provider.fillData(mos);
            mos.flush();
            mos.close();
            sendTo(appContext, nodeId, path, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a serializable object to the remote connection.
     *
     * @param appContext   The app context
     * @param nodeId       The node id to send the message to. If null, a message is sent to all
     *                     paired
     *                     devices.
     * @param path         The path to send the stream to
     * @param serializable The object to serialize and send
     */
    public static void sendTo(Context appContext,
                              String nodeId,
                              String path, Object serializable) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream mos = new ObjectOutputStream(bytes);
            if (serializable instanceof String) {
                // A String goes out as writeUTF, not writeObject, so the receiver must read it
                // with readUTF.
                mos.writeUTF((String) serializable);
            } else {
                // An object that is not Serializable, or that references one, makes writeObject
                // throw NotSerializableException, an IOException. Nothing is sent in that case.
                mos.writeObject(serializable);
            }
            mos.flush();
            mos.close();
            sendTo(appContext, nodeId, path, bytes.toByteArray());
        } catch (IOException e) {
            // We failed to serialize the object.
        }
    }

    /**
     * Sends a list of a string objects to the remote connection.
     *
     * @param appContext The app context
     * @param nodeId     The node id to send the message to. If null, a message is sent to all
     *                   paired
     *                   devices.
     * @param path       The path to send the stream to
     * @param strings    The strings to send
     */
    public static void sendTo(Context appContext,
                              String nodeId,
                              String path, String... strings) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream mos = new ObjectOutputStream(bytes);
            // The count is not written, so the receiver must know how many readUTF calls to make.
            // With no strings, only the stream header is sent, so the payload is still not empty.
            for (int i = 0; i < strings.length; i++) {
                mos.writeUTF(strings[i]);
            }
            mos.flush();
            mos.close();
            sendTo(appContext, nodeId, path, bytes.toByteArray());
        } catch (IOException e) {
            // We failed to serialize the strings.
        }
    }

    /**
     * Sends a boolean to the remote connection.
     *
     * @param appContext The app context
     * @param nodeId     The node id to send the message to. If null, a message is sent to all
     *                   paired
     *                   devices.
     * @param path       The path to send the stream to
     * @param value      The boolean to send
     */
    public static void sendTo(Context appContext,
                              String nodeId,
                              String path, boolean value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream mos = new ObjectOutputStream(bytes);
            mos.writeBoolean(value);
            mos.flush();
            mos.close();
            sendTo(appContext, nodeId, path, bytes.toByteArray());
        } catch (IOException e) {
            // We failed to serialize the value.
        }
    }

    /**
     * Send a byte[] of data to the remote connection.
     *
     * @param appContext The app context
     * @param nodeId     The node id to send the message to. If null, a message is sent to all
     *                   paired
     *                   devices.
     * @param path       The path to send the stream to
     * @param data       The data to send
     */
    public static void sendTo(Context appContext,
                              String nodeId,
                              String path,
                              byte[] data) {
        instance(appContext).sendTo(nodeId, path, data);
    }

    public synchronized void sendTo(String nodeId,
                                    String path,
                                    byte[] data) {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        // Payloads of SEND_LIMIT (131072) bytes or more go over a channel. A payload of exactly
        // 131072 bytes takes the channel route. Only the message route versions the path at this
        // point, because openChannelTo versions its own path.
        if (data.length < SEND_LIMIT) {
            sendMessage(nodeId, makePathWithVersion(path), data);
        } else {
            // Too large for a message, send it over a channel
            sendBigMessage(nodeId, path, data);
        }
    }

    private void sendMessage(final String nodeId,
                             final String path,
                             final byte[] data) {
        Wearable.CapabilityApi.getCapability(
                googleApiClient, "jalnetra_phone",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {
                        if (result.getCapability() != null &&
                                result.getCapability().getNodes() != null) {
                            for (final Node node : result.getCapability().getNodes()) {
                                // A null nodeId sends to every reachable capable node. A nodeId
                                // that is not among them sends nothing and reports nothing.
                                if (nodeId == null || nodeId.equals(node.getId())) {
                                    Wearable.MessageApi.sendMessage(googleApiClient, node.getId(),
                                            path, data).setResultCallback(
                                            new ResultCallback<MessageApi.SendMessageResult>() {
                                                @Override
                                                public void onResult(MessageApi.SendMessageResult result) {
                                                    if (!result.getStatus().isSuccess()) {
                                                        Log.e("Connection", "Failed to connect to Google Api Client with status " + result.getStatus());
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        }
                    }
                }
        );
    }

    private void sendBigMessage(final String nodeId,
                                final String path,
                                final byte[] data) {
        // The random segment gives two big messages on the same path distinct channel paths. The
        // path is passed without its version here because openChannelTo adds the version itself.
        openChannelTo(nodeId, "/BigMessage/" + random.nextLong() + "/" + path,
                new ChannelDataProvider() {
                    @Override
                    public void onChannelOpened(String path,
                                                ChannelInputStream cis,
                                                ChannelOutputStream cos) throws Exception {
                        // The write runs on its own thread so a large payload does not block the
                        // result callback that delivered the streams.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    try {
                                        DataOutputStream stream = new DataOutputStream(cos);
                                        // Frame layout is a 4-byte length followed by the raw
                                        // bytes. The receiver copies exactly that many bytes and
                                        // parses them with a MessageInputStream, so the payload
                                        // must be an object stream such as the one the other
                                        // sendTo overloads produce.
                                        stream.writeInt(data.length);
                                        stream.write(data);
                                        stream.flush();
                                    } catch (IOException ex1) {
                                        Log.e("Connection", "Failed to send big message", ex1);
                                    } finally {
                                        try {
                                            cos.close();
                                        } catch (IOException ex1) {
                                            Log.e("Connection", "Failed to send big message " +
                                                    "(out.close())", ex1);
                                        }
                                    }
                                } finally {
                                    try {
                                        cis.close();
                                    } catch (IOException ex1) {
                                        Log.e("Connection", "Failed to send big message " +
                                                "(in.close())", ex1);
                                    }
                                }
                            }
                        }).start();
                    }
                });
    }

    /**
     * Opens a channel and gives up streams.
     * <br />
     * Note that the callback needs to close
     * both in and out at the end of the call,
     * or the Channel will never close.
     *
     * @param appContext The app context
     * @param path       The path to open the channel on
     * @param callback   The callback that gives you the streams
     */
    public static void openChannel(Context appContext,
                                   String path,
                                   ChannelDataProvider callback) {
        openChannelTo(appContext, null, path, callback);
    }

    /**
     * Opens a channel and gives up streams.
     * <br />
     * Note that the callback needs to close
     * both in and out at the end of the call,
     * or the Channel will never close.
     *
     * @param appContext The app context
     * @param nodeId     The node id to open the channel to
     * @param path       The path to open the channel on
     * @param callback   The callback that gives you the streams
     */
    public static void openChannelTo(Context appContext,
                                     String nodeId,
                                     String path,
                                     ChannelDataProvider callback) {
        instance(appContext).openChannelTo(nodeId, path, callback);
    }

    /**
     * Opens a channel and gives up streams.
     * <br />
     * Note that the callback needs to close
     * both in and out at the end of the call,
     * or the Channel will never close.
     * <br />
     * Note that we only ever compress if the path we're connect through <b>does not</b> end with
     * "_uncompressed".
     *
     * @param path     The path to open the channel on
     * @param callback The callback that is called with the streams
     */
    public void openChannel(String path, ChannelDataProvider callback) {
        openChannelTo(null, path, callback);
    }

    /**
     * Opens a channel and gives up streams.
     * <br />
     * Note that the callback needs to close both in and out at the end of the call,
     * or the Channel will never close.
     * <br />
     * Note that we only ever compress if the path we're connect through <b>does not</b> end with
     * "_uncompressed".
     *
     * @param nodeId   The node id to open the channel to
     * @param path     The path to open the channel on
     * @param callback The callback that is called with the streams
     */
    public void openChannelTo(final String nodeId, final String path,
                              final ChannelDataProvider callback) {
        Wearable.CapabilityApi.getCapability(
                googleApiClient, "jalnetra_phone",
                CapabilityApi.FILTER_REACHABLE).setResultCallback(
                new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {
                        if (result.getCapability() != null &&
                                result.getCapability().getNodes() != null) {
                            for (Node node : result.getCapability().getNodes()) {
                                if (nodeId == null || nodeId.equals(node.getId())) {
                                    Wearable.ChannelApi.openChannel(googleApiClient,
                                            node.getId(), makePathWithVersion(path)).setResultCallback(
                                            new ResultCallback<ChannelApi.OpenChannelResult>() {
                                                @Override
                                                public void onResult(ChannelApi.OpenChannelResult result) {
                                                    Channel channel = result.getChannel();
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


    /**
     * Runs on the handler thread 500 ms later. Each protocol's exception is caught so one failing
     * protocol does not stop the rest.
     */
    public void onDisconnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Protocol protocol : protocols.values()) {
                    try {
                        protocol.onDisconnected();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    /**
     * Same delay and per-protocol isolation as onDisconnected.
     */
    protected void onConnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Protocol protocol : protocols.values()) {
                    try {
                        protocol.onConnected();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    protected void onChannelOpened(final Channel channel) {
        final String path = channel.getPath();
        final String nodeId = channel.getNodeId();
        if (!isOurPath(path)) {
            return;
        }
        // Handle version mismatch
        if ("jalnetraVersionMismatch".equals(path)) {
            // Same ordering as in onMessageReceived: the notice is tested before the version
            // comparison. The reply at the next branch is sent as a plain message, not over a
            // channel.
            setIncompatibleVersions(nodeId, true);
            return;
        } else if (checkIncompatibleMessageVersion(getMessageVersionCode(path))) {
            setIncompatibleVersions(nodeId, true);
            sendMessage(nodeId, "jalnetraVersionMismatch", new byte[0]);
            return;
        } else {
            setIncompatibleVersions(nodeId, false);
        }
        String messagePath = getMessagePath(path);
        if (messagePath.startsWith("/BigMessage/")) {
            // Strips the "/BigMessage/<random>/" envelope. For "/BigMessage/-77/x" this leaves
            // "-77/x" after the first substring and "x" after the second. A negative random value
            // still holds no "/", so the indexOf finds the right separator.
            messagePath = messagePath.substring("/BigMessage/".length());
            messagePath = messagePath.substring(messagePath.indexOf('/') + 1);

            final String realPath = messagePath;
            new ChannelWrapper(messagePath, channel, new ChannelDataProvider() {
                @Override
                public void onChannelOpened(String path, ChannelInputStream cis, ChannelOutputStream cos) throws Exception {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final File tempFile;
                            try {
                                // The payload is spooled to the cache dir so the receiver never
                                // holds a large message in memory.
                                tempFile = File.createTempFile("prefix", "extension", appContext.getCacheDir());
                            } catch (IOException e) {
                                Log.e("Connection", "Failed to receive big message (temp file creation)", e);
                                return;
                            }
                            try {
                                DataInputStream stream = new DataInputStream(cis);
                                try {
                                    int size = stream.readInt();
                                    byte[] data = new byte[16 * 1024]; // 16K
                                    int totalBytesRead = 0;
                                    FileOutputStream fos = new FileOutputStream(tempFile);
                                    try {
                                        while (totalBytesRead < size) {
                                            // Reads at most 16K and never past the announced size.
                                            // An EOF before size bytes aborts the message, and no
                                            // protocol is notified.
                                            int readBytes = stream.read(data, 0, Math.min(data.length, size - totalBytesRead));
                                            if (readBytes == -1) {
                                                throw new IOException("Premature EOF encountered");
                                            }
                                            fos.write(data, 0, readBytes);
                                            totalBytesRead += readBytes;
                                        }
                                    } finally {
                                        try {
                                            fos.close();
                                        } catch (IOException ex1) {
                                            Log.e("Connection", "Failed to receive big message " +
                                                    "(fos.close())", ex1);
                                        }
                                    }
                                } catch (IOException ex1) {
                                    Log.e("Connection", "Failed to receive big message", ex1);
                                    return;
                                } finally {
                                    try {
                                        // Both streams are closed here so the ChannelWrapper can
                                        // close the channel once the transfer ends.
                                        cis.close();
                                    } catch (IOException ex1) {
                                        Log.e("Connection", "Failed to receive big message " +
                                                "(in.close())", ex1);
                                    }
                                }
                            } finally {
                                try {
                                    cos.close();
                                } catch (IOException ex1) {
                                    Log.e("Connection", "Failed to receive big message " +
                                            "(out.close())", ex1);
                                }
                            }
                            // Protocols are notified on the handler thread. The temp file is
                            // deleted in the finally, even when a protocol throws.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        try (MessageInputStream mis = new MessageInputStream(
                                                new BufferedInputStream(new FileInputStream(tempFile)))) {
                                            notifyProtocols(nodeId, realPath, mis);
                                        } finally {
                                            tempFile.delete();
                                        }
                                    } catch (Exception ex) {
                                        throw new RuntimeException(ex);
                                    }
                                }
                            });
                        }
                    }, "Big message receiver (" + realPath + ")");
                    thread.start();
                }
            });
        } else {
            new ChannelWrapper(messagePath, channel, new ChannelDataProvider() {
                @Override
                public void onChannelOpened(String path,
                                            ChannelInputStream cis,
                                            ChannelOutputStream cos)
                        throws Exception {
                    notifyProtocols(channel.getNodeId(), path, cis, cos);
                }
            });
        }
    }

    /**
     * Returns true if there is a version mismatch in the message versions
     *
     * @param versionCode The version code of the incoming message
     * @return True if the version code is incompatible with the current version code
     */
    private boolean checkIncompatibleMessageVersion(int versionCode) {
        return this.versionCode != versionCode;
    }

    protected void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        String nodeId = messageEvent.getSourceNodeId();
        if (!isOurPath(path)) {
            return;
        }
        // Handle version mismatch
        if ("jalnetraVersionMismatch".equals(path)) {
            // The mismatch notice has to be tested before the version comparison. Its path has no
            // "/" and so parses as version 0, so any peer whose versionCode is not 0 would
            // otherwise answer the notice with another notice.
            setIncompatibleVersions(nodeId, true);
            return;
        } else if (checkIncompatibleMessageVersion(getMessageVersionCode(path))) {
            setIncompatibleVersions(nodeId, true);
            // The reply goes out on the bare, unversioned path so the peer can recognise it
            // whatever its own versionCode is.
            sendMessage(messageEvent.getSourceNodeId(), "jalnetraVersionMismatch", new byte[0]);
            return;
        } else {
            setIncompatibleVersions(nodeId, false);
        }
        // Strip the versioned prefix from the path
        String messagePath = getMessagePath(path);
        byte[] data = messageEvent.getData();
        try {
            // An ObjectInputStream constructor reads the stream header and throws on empty input.
            // Empty payloads, such as those from sendTo(context, nodeId, path), therefore reach
            // protocols as a null stream.
            @SuppressWarnings("TryFinallyCanBeTryWithResources") MessageInputStream mis =
                    data.length == 0 ? null : new MessageInputStream(
                            new ByteArrayInputStream(data));
            try {
                // Every protocol gets the same stream instance, so whatever one protocol reads is
                // no longer there for the next.
                notifyProtocols(nodeId, messagePath, mis);
            } finally {
                if (mis != null) {
                    mis.close();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String makePathWithVersion(String path) {
        // Builds the versioned wire path. With versionCode 1569 and path "/sync" the result is
        // "jalnetra1569//sync", and getMessagePath on the receiving side turns it back into
        // "/sync". A negative hash gives "jalnetra-42/...", which Integer.parseInt still reads
        // back.
        return PATH_PREFIX + versionCode + "/" + path;
    }

    private String getMessagePath(String path) {
        return path.substring(path.indexOf("/") + 1);
    }

    private boolean isOurPath(String path) {
        // Look to see if it starts with jalnetra
        return path.startsWith(PATH_PREFIX);
    }

    private int getMessageVersionCode(String path) {
        if (!path.startsWith(PATH_PREFIX) || path.indexOf("/") == -1) {
            // Not a versioned path
            return 0;
        }
        try {
            // "jalnetra1569/x" yields 1569. "jalnetraabc/x" fails to parse and yields 0, so an
            // unreadable version matches only a peer whose versionCode is 0.
            return Integer.parseInt(path.substring(PATH_PREFIX.length(), path.indexOf("/")));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Unlike the connect and disconnect callbacks, an exception from one protocol is rethrown, and
     * the protocols after it are not notified.
     */
    private void notifyProtocols(String nodeId, String path, MessageInputStream stream) {
        for (Protocol protocol : protocols.values()) {
            try {
                protocol.onMessageReceived(nodeId, path, stream);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void notifyProtocols(String nodeId, String path,
                                 ChannelInputStream cis,
                                 ChannelOutputStream cos) {
        for (Protocol protocol : protocols.values()) {
            try {
                protocol.onChannelOpened(nodeId, path, cis, cos);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Fills the data of a message that is about to be sent.
     */
    public interface MessageDataProvider {
        void fillData(MessageOutputStream out) throws IOException;
    }

    public interface Protocol {
        void init(Context c, Connection connection);

        void onConnected();

        void onDisconnected();

        /**
         * data is null when the message carried no bytes.
         */
        void onMessageReceived(String nodeId, String path, MessageInputStream data) throws Exception;

        void onChannelOpened(String nodeId, String path, ChannelInputStream cis,
                             ChannelOutputStream cos) throws Exception;
    }

    /**
     * The implementation owns both streams and must close both. Until then the channel stays
     * registered and open.
     */
    public interface ChannelDataProvider {
        void onChannelOpened(String path, ChannelInputStream cis, ChannelOutputStream cos) throws Exception;
    }

    private class ChannelWrapper {
        private Channel channel;
        private boolean inClosed;
        private boolean outClosed;

        public void closeChannel() {
            synchronized (channelLock) {
                if (channels.contains(this)) {
                    channels.remove(this);
                }
            }
            // The close runs outside channelLock, so a slow close does not hold up other threads
            // registering or removing channels.
            channel.close(googleApiClient);
        }

        public ChannelWrapper(final String path, final Channel channel,
                              final ChannelDataProvider callback) {
            this.channel = channel;
            synchronized (channelLock) {
                channels.add(this);
            }
            // The output stream is requested only after the input stream has arrived. If either
            // request fails, the channel is closed and the callback is never called.
            channel.getInputStream(googleApiClient)
                    .setResultCallback(new ResultCallback<Channel.GetInputStreamResult>() {
                        @Override
                        public void onResult(final Channel.GetInputStreamResult getInputStreamResult) {
                            if (!getInputStreamResult.getStatus().isSuccess()) {
                                ChannelWrapper.this.closeChannel();
                                return;
                            }

                            // Streams are compressed unless the path ends with "_uncompressed"
                            channel.getOutputStream(googleApiClient)
                                    .setResultCallback(new ResultCallback<Channel.GetOutputStreamResult>() {
                                        @Override
                                        public void onResult(Channel.GetOutputStreamResult result) {
                                            if (!result.getStatus().isSuccess()) {
                                                ChannelWrapper.this.closeChannel();
                                                return;
                                            }

                                            try {
                                                // Both ends derive the choice from the same
                                                // unversioned path, so they agree on compression.
                                                // The version prefix sits only at the front and
                                                // never affects the suffix test.
                                                boolean compression = !path.endsWith("_uncompressed");
                                                InputStream cis = compression ? new InflaterInputStream(getInputStreamResult.getInputStream()) : getInputStreamResult.getInputStream();
                                                // A DeflaterOutputStream built without syncFlush
                                                // does not push pending compressed data on flush().
                                                // With compression on, the peer may not see written
                                                // bytes until this stream is closed.
                                                OutputStream cos = compression ? new DeflaterOutputStream(result.getOutputStream()) : result.getOutputStream();
                                                ChannelInputStream in = new ChannelInputStream(ChannelWrapper.this, cis);
                                                ChannelOutputStream out = new ChannelOutputStream(ChannelWrapper.this, cos);
                                                callback.onChannelOpened(path, in, out);
                                            } catch (IOException e) {
                                                throw new RuntimeException(e);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    });
        }

        public void inClosed() {
            inClosed = true;
            // The channel is closed only once both the input and the output wrapper have been
            // closed, in either order.
            if (inClosed && outClosed) {
                closeChannel();
            }
        }

        public void outClosed() {
            outClosed = true;
            if (inClosed && outClosed) {
                closeChannel();
            }
        }

    }

    public interface ConnectionCallback {
        void isConnected(boolean connected);
    }

    /**
     * A data input stream for message data,
     * with an additional method for Uris.
     */
    public static class MessageInputStream extends ObjectInputStream {

        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Returns a Uri from the message,
         * or null if no Uri was saved.
         *
         * @return A Uri from the message, or null.
         * @throws IOException Thrown if the stream fails to read.
         */
        public Uri readUri() throws IOException {
            // An empty string is read back as null, matching writeUri. A Uri whose text is empty
            // therefore also comes back as null.
            String uri = readUTF();
            if (uri.length() == 0) {
                return null;
            }
            return Uri.parse(uri);
        }
    }

    /**
     * A data output stream for message data,
     * with an additional method for Uris.
     */
    public static class MessageOutputStream extends ObjectOutputStream {

        public MessageOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        /**
         * Write a Uri to the output stream.
         * <br />
         * If uri is null, an empty string is sent.
         *
         * @param uri The Uri to send. Can be null.
         * @throws IOException Thrown if the stream fails to write the uri.
         */
        public void writeUri(Uri uri) throws IOException {
            // Null is encoded as an empty string, which readUri turns back into null.
            writeUTF(uri == null ? "" : uri.toString());
        }
    }

    /**
     * An output stream that adds additional methods to
     * write objects and files for use with channels.
     */
    public static class ChannelOutputStream extends DataOutputStream {
        private final ChannelWrapper channel;

        public ChannelOutputStream(ChannelWrapper channel, OutputStream os) throws IOException {
            super(os);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            // The underlying stream is closed before the wrapper is told, so closeChannel never
            // runs while this side is still open.
            super.close();
            if (channel != null) {
                channel.outClosed();
            }
        }

        /**
         * Each call writes a fresh object-stream header, so every writeObject must be matched by
         * exactly one readObject on the other side.
         */
        public final void writeObject(Object obj) throws IOException {
            ObjectOutputStream stream = new ObjectOutputStream(this);
            stream.writeObject(obj);
            stream.flush();
        }

        /**
         * Writes a file to the channel.
         *
         * @param file The file to write, which needs a proper path.
         * @throws IOException Thrown if the stream fails to read.
         *                     Note: This does not close the
         *                     ChannelOutputStream. The
         *                     ChannelOutputStream needs to be
         *                     closed elsewhere.
         */
        public void write(File file) throws IOException {
            write(new FileInputStream(file), file.length());
        }

        /**
         * Writes the length, followed by the whole content of the input stream, and closes the
         * input stream.
         * <p/>
         * Note: This method <i>does not</i> close the ChannelOutputStream. The ChannelOutputStream needs to be closed elsewhere.
         *
         * @param in     The InputStream to read from.
         * @param length The amount to from the stream. This is required for the other side to know when to stop reading.
         * @throws IOException Thrown if the stream fails to read.
         */
        public void write(InputStream in, long length) throws IOException {
            // The length is written first and everything the stream yields is copied after it. The
            // caller must pass the stream's exact size so read(File) and any later reads stay
            // aligned.
            writeLong(length);
            long bytesRead = 0;
            byte[] imgBytes = new byte[2000];

            while ((bytesRead = in.read(imgBytes)) != -1) {
                write(imgBytes, 0, (int) bytesRead);
            }
            in.close();
        }


    }

    /**
     * An input stream with additional helper
     * methods to read objects.
     */
    public static class ChannelInputStream extends DataInputStream {
        private final ChannelWrapper channel;

        public ChannelInputStream(ChannelWrapper channel, InputStream os) throws IOException {
            super(os);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (channel != null) {
                channel.inClosed();
            }
        }

        /**
         * Reads one header plus one object, matching one writeObject call. Mixing in a long-lived
         * ObjectOutputStream on the sending side would break this pairing.
         */
        public final Object readObject() throws IOException, ClassNotFoundException {
            ObjectInputStream stream = new ObjectInputStream(this);
            return stream.readObject();
        }

        /**
         * Reads in a file from the channel
         *
         * @param file The file to write, which needs a proper path.
         * @throws IOException Thrown if the stream fails to read.
         *                     Note: This does not close the
         *                     ChannelInputStream.
         *                     The ChannelInputStream needs to be
         *                     closed elsewhere.
         */
        public void read(File file) throws IOException {
            file.getParentFile().mkdirs();
            // The content is written to a randomly suffixed sibling file so a partial transfer
            // never replaces the target.
            File tempFile = new File(file.getPath() + ".tmp" + new Random().nextInt(100000));
            try {
                FileOutputStream fos = new FileOutputStream(tempFile);
                long bytesWritten = 0;
                // Consumes exactly the announced length, leaving any later data on the channel for
                // the caller.
                long totalLength = readLong();
                byte[] imgBytes = new byte[2000];
                // Never read past the announced length
                while (totalLength > 0 && (bytesWritten = read(imgBytes, 0, (int) Math.min(imgBytes.length, totalLength))) != -1) {
                    fos.write(imgBytes, 0, (int) bytesWritten);
                    totalLength -= bytesWritten;
                }
                fos.close();
                if (totalLength > 0) {
                    throw new IOException("Premature EOF encountered");
                }
                // The target is replaced only after the full length has arrived. After a
                // successful rename the temp file is gone, so the finally deletes it only after a
                // failure.
                tempFile.renameTo(file);
            } finally {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
    }
}
