package com.brinovo.android.backspin.scan.listener;

/**
 * Interface for beacon implementations.
 */
public interface BeaconScanner {

    /**
     * Sets the listener for raw scan entries.
     *
     * @param rawScanUpdateListener the listener
     */
    void setScanListener(RawScanUpdateListener rawScanUpdateListener);

    /**
     * Starts the scanning.
     *
     * @param durationMillis the time of scanning
     * @param periodMillis   the duration of the break before scanning will be started again
     */
    void start(long durationMillis, long periodMillis);

    /**
     * Ends the repeating scan cycle started by start; the periods passed there no longer apply.
     */
    void stop();
}
