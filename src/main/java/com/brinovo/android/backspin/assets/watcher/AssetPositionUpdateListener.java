/*
 * Callback contract for receiving one updated asset position at a time.
 */
package com.brinovo.android.backspin.assets.watcher;

import com.brinovo.android.backspin.assets.model.AssetPosition;

public interface AssetPositionUpdateListener {

    void onPositionUpdate(AssetPosition position);
}
