/*
 * Single-method callback that receives each ProximityEvent fired by ProximityWatcher.
 */
package com.brinovo.android.backspin.proximity.listener;

import com.brinovo.android.backspin.proximity.model.ProximityEvent;

public interface OnProximityEventListener {
    void onProximityEvent(ProximityEvent event);
}
