// Stand-in for Play Services' wearable Node: a device of the data layer.
package com.google.android.gms.wearable;

/**
 * Lacks isNearby(), unlike Play Services.
 */
public interface Node {
    String getId();

    String getDisplayName();
}
