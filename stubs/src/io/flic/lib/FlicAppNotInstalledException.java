/*
 * Stand-in for the Flic button library (io.flic.lib), which no registry serves: only the members the
 * app calls. Thrown by FlicManager.getInstance when the Flic app (io.flic.app), which owns the buttons,
 * is not installed.
 */
package io.flic.lib;

public class FlicAppNotInstalledException extends RuntimeException {

    public FlicAppNotInstalledException(String message) {
        super(message);
    }
}
