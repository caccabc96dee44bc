/*
 * Callback contract for receiving one zone alert at a time.
 */
package com.brinovo.android.backspin.assets.watcher;

import com.brinovo.android.backspin.assets.model.ZoneAlert;

public interface AssetAlertListener {

    void onAlert(ZoneAlert zoneAlert);
}
