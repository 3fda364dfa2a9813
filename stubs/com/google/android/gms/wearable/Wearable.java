// Stand-in for Play Services' Wearable: the data layer APIs, carried inside this process. The app
// is the local node; a test adds the phone (or another peer) with addPeerNode.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Has no NodeApi or DataApi, unlike Play Services' Wearable.
 */
public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final MessageApi MessageApi = DataLayer.INSTANCE;
    public static final ChannelApi ChannelApi = DataLayer.INSTANCE;
    public static final CapabilityApi CapabilityApi = DataLayer.INSTANCE;

    /**
     * For tests: adds a reachable peer node. Clients built with peerContext (or a context whose
     * application context it is) belong to it; peerService receives what is sent to it.
     */
    public static Node addPeerNode(String nodeId, String displayName, Context peerContext,
                                   WearableListenerService peerService, String... capabilities) {
        return DataLayer.INSTANCE.addPeer(nodeId, displayName, peerContext, peerService, capabilities);
    }
}
