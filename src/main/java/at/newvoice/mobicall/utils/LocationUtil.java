/*
 * Returns how long ago, in milliseconds, a Location fix was taken, measured on the
 * elapsed-realtime clock.
 */
package at.newvoice.mobicall.utils;

import android.location.Location;
import android.os.SystemClock;

public class LocationUtil {
    private LocationUtil() {
        // no instance for you!
    }

    public static long getLocationAgeMs(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
    }
}
