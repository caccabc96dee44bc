/*
 * Holds a timestamp and a float value, set only in the constructor and read back through the
 * getters.
 */
package com.brinovo.android.backspin.sensor.implementations;

public class Sample {

    private long timestamp;

    private float value;

    public Sample(long timestamp, float value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getValue() {
        return value;
    }

}
