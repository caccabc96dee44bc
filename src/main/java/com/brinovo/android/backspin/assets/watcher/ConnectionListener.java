/*
 * Callback contract for being told of connection and disconnection.
 */
package com.brinovo.android.backspin.assets.watcher;

public interface ConnectionListener {

    void onConnected();

    void onDisconnected();
}
