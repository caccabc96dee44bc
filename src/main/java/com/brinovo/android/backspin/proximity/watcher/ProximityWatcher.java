/*
 * Turns scan results into ENTER and EXIT events for a chosen set of beacons, keyed by beacon
 * identifier. Each onUpdate compares every watched beacon's new distance with the one stored in
 * latestDistances. It fires one event per distance band crossed, then treats any tracked beacon
 * missing from the scan as gone. Setters return this for chaining, and events reach only the one
 * listener set via setListener.
 */
package com.brinovo.android.backspin.proximity.watcher;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.proximity.ProximityModule;
import com.brinovo.android.backspin.proximity.listener.OnProximityEventListener;
import com.brinovo.android.backspin.proximity.model.ProximityEvent;
import com.brinovo.android.backspin.proximity.model.ProximityEvent.Distance;
import com.brinovo.android.backspin.proximity.model.ProximityEvent.Type;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProximityWatcher {

    private ProximityModule module;
    private OnProximityEventListener listener;
    /**
     * Keyed by identifier, so a later beacon with the same identifier replaces the earlier one.
     */
    private Map<String, Beacon> beaconsOfInterest = new HashMap<>();
    /**
     * A missing key counts as Double.MAX_VALUE, beyond every band, so a beacon's first sighting
     * fires enters.
     */
    private Map<String, Double> latestDistances = new HashMap<>();

    public ProximityWatcher(ProximityModule module) {
        this.module = module;
    }

    private Map<String, Beacon> toBeaconMap(List<Beacon> beacons) {
        Map<String, Beacon> beaconMap = new HashMap<>();
        for (Beacon beacon : beacons) {
            beaconMap.put(beacon.getBeaconIdentifier(), beacon);
        }
        return beaconMap;
    }

    private boolean isBeaconOfInterest(String beaconIdentifier) {
        return beaconsOfInterest.keySet().contains(beaconIdentifier);
    }

    public ProximityWatcher addBeacon(Beacon beacon) {
        beaconsOfInterest.put(beacon.getBeaconIdentifier(), beacon);
        return this;
    }

    public ProximityWatcher addBeacons(Beacon... beacons) {
        beaconsOfInterest.putAll(toBeaconMap(Arrays.asList(beacons)));
        return this;
    }

    /**
     * Forgets watched beacons and their readings without firing EXIT for beacons still in range.
     */
    public ProximityWatcher clear() {
        beaconsOfInterest.clear();
        latestDistances.clear();
        return this;
    }

    public Map<String, Beacon> getBeaconsOfInterest() {
        return new HashMap<>(beaconsOfInterest);
    }

    public OnProximityEventListener getEventListener() {
        return listener;
    }

    public Map<String, Double> getLatestBeaconDistances() {
        return new HashMap<>(latestDistances);
    }

    public void onUpdate(List<BeaconScanResult> beaconScanResults) {
        for (BeaconScanResult beaconResult : beaconScanResults) {
            Beacon beacon = beaconResult.getBeacon();
            String beaconIdentifier = beacon.getBeaconIdentifier();
            if (isBeaconOfInterest(beaconIdentifier)) {
                double latestDistance = getLatestDistance(beaconIdentifier);
                double distance = beaconResult.getDistance();
                // An unchanged distance fires nothing; either way the reading below becomes the
                // baseline for the next scan.
                if (distance > latestDistance) {
                    notifyExits(beaconResult.getBeacon(), latestDistance, distance);
                } else if (beaconResult.getDistance() < latestDistance) {
                    notifyEnters(beaconResult.getBeacon(), latestDistance, distance);
                }
                latestDistances.put(beaconIdentifier, beaconResult.getDistance());
            }
        }

        // Beacons no longer seen in this scan are treated as having left every range
        for (Map.Entry<String, Double> pair : new LinkedList<>(latestDistances.entrySet())) {
            if (!containsBeacon(beaconScanResults, pair.getKey())) {
                // Double.MAX_VALUE fires EXIT for every band the last reading was within: 5 m
                // gives EXIT NEAR then EXIT FAR, while a last reading beyond 25 m fires nothing.
                notifyExits(beaconsOfInterest.get(pair.getKey()), pair.getValue(), Double.MAX_VALUE);
                // Removing here is possible only because the loop walks a LinkedList copy of the
                // entries, not the map itself.
                latestDistances.remove(pair.getKey());
            }
        }
    }

    public ProximityWatcher setListener(OnProximityEventListener listener) {
        this.listener = listener;
        return this;
    }

    public ProximityWatcher start() {
        module.addWatcher(this);
        return this;
    }

    /**
     * Only unregisters the watcher; latestDistances is kept, so a later start compares against the
     * old readings.
     */
    public ProximityWatcher stop() {
        module.removeWatcher(this);
        return this;
    }

    /**
     * Walks bands nearest first and fires EXIT where the old distance was within the limit and the
     * new one exceeds it. It stops at the first band the new distance is still inside. From 5 m to
     * 10 m, IMMEDIATE is skipped since 5 > 1, NEAR fires, and FAR breaks as 10 <= 25.
     */
    private void notifyExits(Beacon beacon, double latestDistance, double currentDistance) {
        for (Distance scanDistance : Distance.values()) {
            if (currentDistance > scanDistance.getMeters()) {
                if (latestDistance <= scanDistance.getMeters()) {
                    fireEvent(beacon, Type.EXIT, scanDistance);
                }
            } else {
                break;
            }
        }
    }

    public ProximityWatcher addBeacons(List<Beacon> beacons) {
        beaconsOfInterest.putAll(toBeaconMap(beacons));
        return this;
    }

    private double getLatestDistance(String beaconIdentifier) {
        if (latestDistances.containsKey(beaconIdentifier)) {
            return latestDistances.get(beaconIdentifier);
        }
        return Double.MAX_VALUE;
    }

    private boolean containsBeacon(List<BeaconScanResult> beaconList, String beaconIdentifier) {
        for (BeaconScanResult result : beaconList) {
            Beacon beacon = result.getBeacon();
            if (beacon.getBeaconIdentifier().equals(beaconIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors notifyExits, walking from the farthest band. It fires ENTER where the new distance
     * is within the limit and the old one was not, and stops at the first band the new distance
     * lies outside. A first sighting at 5 m fires ENTER FAR, then ENTER NEAR, and breaks at
     * IMMEDIATE.
     */
    private void notifyEnters(Beacon beacon, double latestDistance, double currentDistance) {
        for (int i = Distance.values().length - 1; i >= 0; i--) {
            Distance distance = Distance.values()[i];
            if (currentDistance <= distance.getMeters()) {
                if (latestDistance > distance.getMeters()) {
                    fireEvent(beacon, Type.ENTER, distance);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Without a listener the event is dropped while latestDistances still advances, so those
     * crossings are not replayed once a listener is set.
     */
    private void fireEvent(Beacon beacon, Type type, Distance distance) {
        if (listener != null) {
            listener.onProximityEvent(new ProximityEvent(beacon, type, distance));
        }
    }
}
