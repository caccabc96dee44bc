/*
 * Stand-in for the Flic button library (io.flic.lib): only the members the app calls.
 */
package io.flic.lib;

public interface FlicManagerInitializedCallback {

    void onInitialized(FlicManager manager);
}
