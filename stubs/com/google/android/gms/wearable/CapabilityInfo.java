// Stand-in for Play Services' wearable CapabilityInfo: the nodes that have a capability.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Lacks getName(), unlike Play Services.
 */
public interface CapabilityInfo {
    Set<Node> getNodes();
}
