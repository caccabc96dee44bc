package com.brinovo.android.backspin.sensor.abstracts;

import com.brinovo.android.backspin.sensor.SensorModule;

import java.util.ArrayList;

/**
 * Base sensor class. The sensor measures while at least one observer or
 * reader is registered.
 *
 */
public abstract class BaseSensor {

    /**
     * Status of the sensor, either measuring immediately, or
     * just being ready for measurement.
     */
    protected enum Status {
        READY,
        MEASURING
    }

    /**
     * List of registered readers.
     * While neither readers nor observers are registered, the sensor does not measure data.
     */
    private ArrayList<SensorReader> readers = new ArrayList<>();

    /**
     * List of registered observers.
     * While neither observers nor readers are registered, the sensor does not measure data.
     */
    protected ArrayList<SensorObserver> observers = new ArrayList<>();

    /**
     * Current status.
     */
    private Status status = Status.READY;

    /**
     * Sensor module reference.
     */
    protected SensorModule sensorModule;

    /**
     * Default constructor.
     *
     * @param sensorModule the sensor module
     */
    public BaseSensor(SensorModule sensorModule) {
        this.sensorModule = sensorModule;
    }

    /**
     * Checks if the sensor is available.
     *
     * @return true, if it is available.
     */
    public abstract boolean isAvailable();

    /**
     * Callback method when the sensor is being started.
     */
    protected abstract void onStart();

    /**
     * Callback method when the sensor is being stopped.
     */
    protected abstract void onStop();

    /**
     * Starts the measurement.
     */
    private void startMeasuring() {
        // Status is set first so isMeasuring already reports true inside onStart.
        status = Status.MEASURING;
        onStart();
    }

    /**
     * Stops the measurement.
     */
    public final void stopMeasuring() {
        status = Status.READY;
        onStop();
    }

    /**
     * Use this method to push updates to the observers.
     */
    protected final void notifyObservers() {
        // Observers are notified in registration order on the calling thread.
        for (SensorObserver observer : observers) {
            observer.notifySensorUpdate(this);
        }
    }

    /**
     * Checks if the sensor is currently measuring.
     *
     * @return if it is measuring.
     */
    public final boolean isMeasuring() {
        return (status == Status.MEASURING);
    }

    /**
     * Registers the observer and starts the sensor if necessary.
     *
     * @param observer this observer will be notified from now on.
     */
    public final void startObserving(SensorObserver observer) {
        // Adding an observer twice keeps two entries: it is notified twice per update and must be
        // removed twice before measuring can stop.
        observers.add(observer);
        // onStart runs only on the READY to MEASURING change; later registrations share the
        // running measurement.
        if (status == Status.READY) {
            startMeasuring();
        }
    }

    /**
     * Registers the reader and starts the sensor if necessary.
     *
     * @param reader this reader will be notified from now on.
     */
    public final void startReading(SensorReader reader) {
        readers.add(reader);
        if (status == Status.READY) {
            startMeasuring();
        }
    }

    /**
     * Removes the observer. If no observers and no readers are left, the
     * measurement is stopped too.
     *
     * @param observer this observer will be notified no longer.
     */
    public final void stopObserving(SensorObserver observer) {
        observers.remove(observer);
        // If nothing was registered, this still calls stopMeasuring, so onStop runs even when
        // onStart never did.
        if (observers.isEmpty() && readers.isEmpty()) {
            stopMeasuring();
        }
    }

    /**
     * Removes the reader. If no observers and no readers are left, the
     * measurement is stopped too.
     *
     * @param reader this reader will be notified no longer.
     */
    public final void stopReading(SensorReader reader) {
        readers.remove(reader);
        if (observers.isEmpty() && readers.isEmpty()) {
            stopMeasuring();
        }
    }

}
