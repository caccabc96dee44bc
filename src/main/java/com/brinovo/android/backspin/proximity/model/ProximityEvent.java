/*
 * Value object recording which beacon crossed which distance band and in which direction (ENTER or
 * EXIT). The nested Distance enum defines each band's limit in meters.
 */
package com.brinovo.android.backspin.proximity.model;

import com.brinovo.android.backspin.common.model.Beacon;

public class ProximityEvent {

    private Beacon mBeacon;
    private Type mType;
    private Distance mDistance;

    public ProximityEvent(Beacon beacon, Type type, Distance distance) {
        this.mBeacon = beacon;
        this.mType = type;
        this.mDistance = distance;
    }

    public Beacon getBeacon() {
        return mBeacon;
    }

    public Distance getDistance() {
        return mDistance;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "ProximityEvent{" +
                "beacon=" + mBeacon.getMajor() + ":" + mBeacon.getMinor() +
                ", type=" + mType +
                ", distance=" + mDistance +
                '}';
    }

    public enum Distance {
        /**
         * Declared from nearest to farthest. ProximityWatcher walks values() forwards for exits
         * and backwards for enters, so any added band must keep the meters ascending.
         */
        IMMEDIATE(1), NEAR(8), FAR(25);

        private double mMeters;

        Distance(double meters) {
            this.mMeters = meters;
        }

        public double getMeters() {
            return mMeters;
        }
    }

    public enum Type {
        ENTER, EXIT
    }
}
