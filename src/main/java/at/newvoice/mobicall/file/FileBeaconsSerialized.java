/*
 * Keeps Beacon objects keyed by UUID string in a Serializable map, so the whole set can be written
 * and read as one object; putFvdBeacon ignores null keys or values, and the getters expose either
 * the map itself or a new list of its values.
 */
package at.newvoice.mobicall.file;

import at.newvoice.mobicall.beacon.Beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileBeaconsSerialized implements Serializable {

    /**
     * Changing this value makes earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = 3;

    private final HashMap<String, Beacon> FVD_BEACONS;

    public FileBeaconsSerialized() {
        FVD_BEACONS = new HashMap<>();
    }

    public ArrayList<Beacon> getAllBeaconsWithBatteryStatus() {
        ArrayList<Beacon> beaconsWithBatteryStatus = new ArrayList<>();

        Iterator it = FVD_BEACONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            String key = (String) pair.getKey();
            Beacon beacon = (Beacon) pair.getValue();

            // getFvdBeacons hands out the live map, so null entries can still get in there; they
            // are filtered out here.
            if (key != null && beacon != null) {
                beaconsWithBatteryStatus.add(beacon);
            }
        }
        return beaconsWithBatteryStatus;
    }

    public HashMap<String, Beacon> getFvdBeacons() {
        return FVD_BEACONS;
    }

    public void putFvdBeacon(String uuid, Beacon beacon) {
        if (uuid != null && beacon != null) {
            FVD_BEACONS.put(uuid, beacon);
        }
    }

    public void removeAllFvdBeacons() {
        FVD_BEACONS.clear();
    }

}
