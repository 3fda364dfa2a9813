// Stand-in for Play Services' wearable MessageEvent: a message received from another node.
package com.google.android.gms.wearable;

/**
 * Lacks getRequestId(), unlike Play Services.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
