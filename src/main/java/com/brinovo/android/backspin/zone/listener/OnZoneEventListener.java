package com.brinovo.android.backspin.zone.listener;

import com.brinovo.android.backspin.zone.model.ZoneEvent;

/**
 * Receives every event a ZoneWatcher emits, including INSIDE or OUTSIDE on each update.
 */
public interface OnZoneEventListener {
    /**
     * This callback is invoked when a {@link ZoneEvent} occurs.
     * @param event The zone event.
     */
    void onZoneEvent( ZoneEvent event );
}
