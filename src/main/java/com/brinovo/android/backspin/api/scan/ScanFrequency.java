package com.brinovo.android.backspin.api.scan;

/**
 * HIGH scans with the high accuracy preset; AUTO switches to the power saving preset while the app
 * is in the background.
 */
public enum ScanFrequency {
    HIGH,
    AUTO
}
