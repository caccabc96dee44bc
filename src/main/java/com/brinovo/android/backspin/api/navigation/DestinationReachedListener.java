/*
 * Called once for each destination that navigation reaches.
 */
package com.brinovo.android.backspin.api.navigation;

public interface DestinationReachedListener {
    void onDestinationReached(Destination destination);
}
