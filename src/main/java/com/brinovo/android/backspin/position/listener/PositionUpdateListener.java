/*
 * Single-method callback through which a Position update is delivered.
 */
package com.brinovo.android.backspin.position.listener;

import com.brinovo.android.backspin.position.model.Position;

public interface PositionUpdateListener {
    void onPositionUpdate(Position position);
}
