// Part of the Wearable stand-in: the data layer inside this process. The app is the local node;
// tests add peer nodes (Wearable.addPeerNode). Results and deliveries run on the main looper.
package com.google.android.gms.wearable;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DataLayer implements MessageApi, ChannelApi, CapabilityApi {
    static final DataLayer INSTANCE = new DataLayer();
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    private static final String LOCAL_NODE_ID = "local";
    private final Map<String, NodeEntry> peers = new LinkedHashMap<>();
    private NodeEntry local;

    /** The app's own node; a new application (a new test) starts a new data layer without peers. */
    private NodeEntry local() {
        Application app = ActivityThread.currentApplication();
        if (local == null || local.context != app) {
            peers.clear();
            int res = app.getResources().getIdentifier("android_wear_capabilities", "array", app.getPackageName());
            String[] capabilities = res == 0 ? new String[0] : app.getResources().getStringArray(res);
            local = new NodeEntry(LOCAL_NODE_ID, Build.MODEL, app, null, capabilities);
        }
        return local;
    }

    /** A client belongs to the peer whose context it was built with, else to the local node. */
    private NodeEntry nodeOf(GoogleApiClient client) {
        NodeEntry own = local();
        Context context = client.getContext();
        for (NodeEntry peer : peers.values()) {
            if (peer.context == context || peer.context == context.getApplicationContext()) {
                return peer;
            }
        }
        return own;
    }

    private NodeEntry find(String nodeId) {
        return local().id.equals(nodeId) ? local : peers.get(nodeId);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Node addPeer(String nodeId, String displayName, Context context,
                              WearableListenerService service, String[] capabilities) {
        final NodeEntry own = local();
        final NodeEntry peer = new NodeEntry(nodeId, displayName, context, service, capabilities);
        peers.put(nodeId, peer);
        post(new Runnable() {
            @Override
            public void run() {
                notifyPeer(own, peer);
                notifyPeer(peer, own);
            }
        });
        return peer;
    }

    private static void notifyPeer(NodeEntry node, NodeEntry other) {
        WearableListenerService service = node.service();
        if (service != null) {
            service.onPeerConnected(other);
        }
    }

    /**
     * nodeFilter is ignored; Play Services applies it, but every node here counts as connected.
     */
    @Override
    public synchronized PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client,
                                                                      final String capability, int nodeFilter) {
        NodeEntry own = nodeOf(client);
        List<NodeEntry> all = new ArrayList<>(peers.values());
        all.add(local);
        final Set<Node> nodes = new HashSet<>();
        for (NodeEntry node : all) {
            if (node != own && node.capabilities.contains(capability)) {
                nodes.add(node);
            }
        }
        final CapabilityInfo info = new CapabilityInfo() {
            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        };
        return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public CapabilityInfo getCapability() {
                return info;
            }
        });
    }

    /**
     * Unlike Play Services, the status is final here before the message is delivered.
     */
    @Override
    public synchronized PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                                     final String path, byte[] data) {
        final NodeEntry from = nodeOf(client);
        final NodeEntry to = find(nodeId);
        final Status status = to == null || to == from ? new Status(TARGET_NODE_NOT_CONNECTED) : Status.RESULT_SUCCESS;
        if (status.isSuccess()) {
            final byte[] bytes = data == null ? new byte[0] : data.clone();
            post(new Runnable() {
                @Override
                public void run() {
                    WearableListenerService service = to.service();
                    if (service != null) {
                        service.onMessageReceived(new MessageEvent() {
                            @Override
                            public String getPath() {
                                return path;
                            }

                            @Override
                            public byte[] getData() {
                                return bytes;
                            }

                            @Override
                            public String getSourceNodeId() {
                                return from.id;
                            }
                        });
                    }
                }
            });
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public synchronized PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId,
                                                                     String path) {
        NodeEntry from = nodeOf(client);
        final NodeEntry to = find(nodeId);
        if (to == null || to == from) {
            return new PendingResult<OpenChannelResult>(openResult(new Status(TARGET_NODE_NOT_CONNECTED), null));
        }
        BytePipe forth = new BytePipe();
        BytePipe back = new BytePipe();
        final ChannelEnd theirs = new ChannelEnd(from.id, path, forth, back);
        // Posted twice, so the opener's result callbacks run ahead of the target's: each app would
        // have its own main thread, here they share one.
        post(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        WearableListenerService service = to.service();
                        if (service != null) {
                            service.onChannelOpened(theirs);
                        }
                    }
                });
            }
        });
        return new PendingResult<OpenChannelResult>(openResult(Status.RESULT_SUCCESS,
                new ChannelEnd(to.id, path, back, forth)));
    }

    private static OpenChannelResult openResult(final Status status, final Channel channel) {
        return new OpenChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Channel getChannel() {
                return channel;
            }
        };
    }

    /** A node: its context, capabilities and listener service (created on first use). */
    static final class NodeEntry implements Node {
        final String id;
        final String displayName;
        final Context context;
        final Set<String> capabilities;
        private WearableListenerService service;
        private boolean created;

        NodeEntry(String id, String displayName, Context context, WearableListenerService service,
                  String[] capabilities) {
            this.id = id;
            this.displayName = displayName;
            this.context = context;
            this.service = service;
            this.capabilities = new HashSet<>(Arrays.asList(capabilities));
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /** The local node's service is the app's WearableListenerService declared in its manifest. */
        WearableListenerService service() {
            if (!created) {
                created = true;
                if (service == null) {
                    service = findManifestService(context);
                }
                if (service != null) {
                    if (service.getBaseContext() == null) {
                        service.attachContext(context);
                    }
                    // Created once and never destroyed; Android destroys a bound service once it
                    // is unbound.
                    service.onCreate();
                }
            }
            return service;
        }

        /**
         * Takes the first declared WearableListenerService subclass, without the intent filters
         * and paths Play Services matches on.
         */
        private static WearableListenerService findManifestService(Context context) {
            ServiceInfo[] services;
            try {
                services = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                try {
                    Class<?> c = Class.forName(info.name);
                    if (WearableListenerService.class.isAssignableFrom(c)) {
                        return (WearableListenerService) c.getDeclaredConstructor().newInstance();
                    }
                } catch (ClassNotFoundException e) {
                    // a declared service that is not built: not ours
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "Node{" + id + ", " + displayName + "}";
        }
    }
}
