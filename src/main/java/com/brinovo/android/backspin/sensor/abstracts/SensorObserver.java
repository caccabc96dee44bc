package com.brinovo.android.backspin.sensor.abstracts;

/**
 * Is notified by its sensor on every new value.
 */
public interface SensorObserver<T extends BaseSensor> {
    void notifySensorUpdate(T sensor);
}
