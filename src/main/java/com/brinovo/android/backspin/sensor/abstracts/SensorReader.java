package com.brinovo.android.backspin.sensor.abstracts;

/**
 * Keeps its sensor running and reads its values on demand.
 */
public interface SensorReader<T extends BaseSensor> {
}
