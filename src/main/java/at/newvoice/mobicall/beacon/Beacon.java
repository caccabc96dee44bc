/*
 * Holds what is known about one Bluetooth LE device, keyed by its MAC address in upper case:
 * identity, telemetry, battery state and a list of timed RSSI readings. Unknown values are kept as
 * null, or as -1 for battery. combineWith merges another record into this one, with values already
 * set here kept. Each add and each merge drops RSSI readings older than a minute. toJsonString and
 * fromJsonString convert every field except the RSSI list to and from JSON, and a parse failure is
 * logged and gives null.
 */
package at.newvoice.mobicall.beacon;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon implements Serializable {

    private static final long serialVersionUID = 4L;

    /**
     * Both sentinels are -1, so a reported value of -1 cannot be told apart from "unknown" by
     * hasBatteryVoltage or hasBatteryPercentage.
     */
    public static final int BATTERY_VOLTAGE_UNKNOWN = -1;
    public static final int BATTERY_PERCENTAGE_UNKNOWN = -1;

    /**
     * Stored upper-cased by the constructor, so the same address given in either case gives an
     * equal string.
     */
    public final String macAddress;

    /**
     * The scan time when this beacon last scanned.
     */
    private final long scanTime;

    /**
     * Stays 0 until a battery setter, combineWith or fromJsonString sets it; each battery setter
     * also updates it.
     */
    private long batteryScanTime = 0;

    public int manufacturerCode;
    public String name;
    public String uuid;
    public Integer major;
    public Integer minor;

    public Integer sentAdvertisements;
    public Long uptimeStart;

    /**
     * The battery percentage (0-100).
     * 0 means, the battery exist, and ist 0%, -1 means there is no battery percentage available.
     */
    private int batteryPercentage = BATTERY_PERCENTAGE_UNKNOWN;

    /**
     * The battery voltage.
     * -1 means there is no voltage available
     */
    private int batteryVoltage = BATTERY_VOLTAGE_UNKNOWN;

    public Float temperature;
    public Integer txPower;

    /**
     * Kept oldest first: addRssiMeasurement appends and combineWith prepends, so getLatestRssi and
     * getLatestRssiMeasurement read the last element.
     */
    protected final ArrayList<RssiMeasurement> rssiMeasurements = new ArrayList<>();

    /**
     * Creates a new beacon.
     *
     * @param scanTime the scan time, when this object was created.
     */
    public Beacon(String macAddress, long scanTime) {
        // toUpperCase throws a NullPointerException if macAddress is null.
        this.macAddress = macAddress.toUpperCase();
        this.scanTime = scanTime;
    }

    /**
     * Copies the fields that this object lacks from other to this object
     * and prepends the RSSI measurements of other.
     */
    public void combineWith(Beacon other) {
        if (name == null) {
            name = other.name;
        }
        if (uuid == null) {
            uuid = other.uuid;
        }
        if (major == null) {
            major = other.major;
        }
        if (minor == null) {
            minor = other.minor;
        }
        if (sentAdvertisements == null) {
            sentAdvertisements = other.sentAdvertisements;
        }
        if (uptimeStart == null) {
            uptimeStart = other.uptimeStart;
        }
        // The three battery fields are copied as one group only when this beacon has neither
        // value, so percentage, voltage and their time come from one source; if this beacon has
        // either value, all of other's battery data is ignored.
        if (!hasBatteryPercentage() && !hasBatteryVoltage()) {
            this.batteryPercentage = other.batteryPercentage;
            this.batteryVoltage = other.batteryVoltage;
            this.batteryScanTime = other.batteryScanTime;
        }
        if (temperature == null) {
            temperature = other.temperature;
        }
        if (txPower == null) {
            txPower = other.txPower;
        }
        // The other beacon's readings go in front, so the last element is still this beacon's
        // newest reading when it has any. Merging the same beacon twice adds its readings twice.
        rssiMeasurements.addAll(0, other.rssiMeasurements);
        pruneRssiMeasurements();
    }

    /**
     * Adds another RSSI measurement taken at the current time.
     */
    public void addRssiMeasurement(int rssiValue) {
        // The reading is stamped with the current wall-clock time, not with scanTime, and pruning
        // compares against that stamp.
        rssiMeasurements.add(new RssiMeasurement(System.currentTimeMillis(), rssiValue));
        pruneRssiMeasurements();
    }

    public boolean isEmpty() {
        // macAddress, scanTime, manufacturerCode and the RSSI list are not checked, so a beacon
        // that has only RSSI readings counts as empty.
        return uuid == null && major == null && minor == null
                && sentAdvertisements == null && uptimeStart == null
                && temperature == null
                && txPower == null && name == null && !hasBatteryVoltage() && !hasBatteryPercentage();
    }

    /**
     * Gets the beacon's battery percentage
     *
     * @return 0-100, or -1 when there is no battery percentage data available.
     */
    public int getBatteryPercentage() {
        return this.batteryPercentage;
    }

    public void setBatteryPercentage(int percentage, long scanTime) {
        this.batteryPercentage = percentage;
        this.batteryScanTime = scanTime;
    }

    /**
     * Indicates wether this beacon has any battery voltage advertisement frames read yet.
     */
    public boolean hasBatteryVoltage() {
        return batteryVoltage != BATTERY_VOLTAGE_UNKNOWN;
    }

    /**
     * Checks wheter any battery percentage data is available.
     *
     * @return wheter this beacon has a battery percentage.
     */
    public boolean hasBatteryPercentage() {
        return batteryPercentage != BATTERY_PERCENTAGE_UNKNOWN;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage, long scanTime) {
        this.batteryVoltage = batteryVoltage;
        this.batteryScanTime = scanTime;
    }

    public long getLatestScanTime() {
        // Fixed at construction; combineWith does not change it, so after a merge it is still this
        // object's own time.
        return scanTime;
    }

    public long getLatestBatteryFrameTime() {
        return batteryScanTime;
    }

    /**
     * Retrieves the last RSSI value measured on this beacon
     *
     * @return the RSSI value in dBm (negative), or -250 if no RSSI measurement was made on this beacon.
     */
    public int getLatestRssi() {
        if (rssiMeasurements.size() < 1) {
            // -250 is lower than any real RSSI value, so callers can use it as "no signal".
            return -250;
        }
        return rssiMeasurements.get(rssiMeasurements.size() - 1).rssi;
    }

    /**
     * Detects wheter at least one RSSI value is known for this beacon.
     */
    public boolean hasRssi() {
        return !rssiMeasurements.isEmpty();
    }

    public RssiMeasurement getLatestRssiMeasurement() {
        if (rssiMeasurements.size() < 1) {
            return null;
        }
        return rssiMeasurements.get(rssiMeasurements.size() - 1);
    }

    public ArrayList<RssiMeasurement> getRssiMeasurements() {
        // Returns the live list, so changes the caller makes go straight into this beacon's
        // history.
        return rssiMeasurements;
    }

    /**
     * Deletes outdated RSSI measurements
     */
    public void pruneRssiMeasurements() {
        // Iterating from the end means that removing index i shifts only elements that were
        // already checked. For example, in a list of 3 where only index 1 is old, index 2 moves
        // down to 1 but has already been visited.
        for (int i = rssiMeasurements.size() - 1; i >= 0; i--) {
            if (rssiMeasurements.get(i).isOutdated()) {
                rssiMeasurements.remove(i);
            }
        }
    }

    public String getMajor() {
        return major == null ? null : major.toString();
    }

    public int getMajorInt() {
        // -1 stands for an unknown major; a stored value of -1 would look the same.
        return major == null ? -1 : major;
    }

    public String getMinor() {
        return minor == null ? null : minor.toString();
    }

    public int getMinorInt() {
        return minor == null ? -1 : minor;
    }

    @Override
    public String toString() {
        return "Beacon{" +
                "MAC='" + macAddress + '\'' +
                ", major=" + major +
                ", minor=" + minor +
                ", RSSI=" + getLatestRssi() +
                ", Tx=" + txPower +
                (hasBatteryVoltage() ? ", batteryVoltage='" + batteryVoltage + "'" : "") +
                (temperature != null ? ", mTemperature='" + temperature + "'" : "") +
                ", name='" + name + '\'' +
                '}';
    }

    /**
     * Serializes this beacon into a json string.
     *
     * @throws JSONException
     */
    public String toJsonString() throws JSONException {
        JSONObject retBeacon = new JSONObject();
        // mac, scanTime, manufacturerCode and the three battery fields are always written, the
        // battery ones even as the -1 sentinels. Nullable fields are written only when set, and
        // RSSI readings are never written.
        retBeacon.put("mac", macAddress);
        retBeacon.put("scanTime", scanTime);
        retBeacon.put("manufacturerCode", manufacturerCode);
        if (name != null) {
            retBeacon.put("name", name);
        }
        if (uuid != null) {
            retBeacon.put("uuid", uuid);
        }
        if (major != null) {
            // The casts unbox the wrapper objects, so the primitive put overloads are used.
            retBeacon.put("major", (int) major);
        }
        if (minor != null) {
            retBeacon.put("minor", (int) minor);
        }
        if (sentAdvertisements != null) {
            retBeacon.put("sentAdvertisements", (int) sentAdvertisements);
        }
        if (uptimeStart != null) {
            retBeacon.put("uptimeStart", (long) uptimeStart);
        }
        retBeacon.put("batteryScanTime", batteryScanTime);
        retBeacon.put("batteryPercentage", batteryPercentage);
        retBeacon.put("batteryVoltage", batteryVoltage);
        if (temperature != null) {
            retBeacon.put("temperature", (float) temperature);
        }
        if (txPower != null) {
            retBeacon.put("txPower", (int) txPower);
        }

        return retBeacon.toString();
    }

    public static Beacon fromJsonString(String json) {
        try {
            JSONObject jBeacon = new JSONObject(json);
            // getString, getLong and getInt throw JSONException when a key is missing. So mac,
            // scanTime, manufacturerCode, batteryScanTime, batteryPercentage and batteryVoltage
            // are all required, and the catch below turns their absence into null.
            String macAddress = jBeacon.getString("mac");
            long scanTime = jBeacon.getLong("scanTime");
            Beacon beacon = new Beacon(macAddress, scanTime);
            beacon.manufacturerCode = jBeacon.getInt("manufacturerCode");
            if (jBeacon.has("name")) {
                beacon.name = jBeacon.getString("name");
            }
            if (jBeacon.has("uuid")) {
                beacon.uuid = jBeacon.getString("uuid");
            }
            if (jBeacon.has("major")) {
                beacon.major = jBeacon.getInt("major");
            }
            if (jBeacon.has("minor")) {
                beacon.minor = jBeacon.getInt("minor");
            }
            if (jBeacon.has("sentAdvertisements")) {
                beacon.sentAdvertisements = jBeacon.getInt("sentAdvertisements");
            }
            if (jBeacon.has("uptimeStart")) {
                beacon.uptimeStart = jBeacon.getLong("uptimeStart");
            }
            beacon.batteryScanTime = jBeacon.getLong("batteryScanTime");
            beacon.batteryPercentage = jBeacon.getInt("batteryPercentage");
            beacon.batteryVoltage = jBeacon.getInt("batteryVoltage");
            if (jBeacon.has("temperature")) {
                // JSON numbers are read as double, so the temperature is narrowed back to float
                // here.
                beacon.temperature = (float) jBeacon.getDouble("temperature");
            }
            if (jBeacon.has("txPower")) {
                beacon.txPower = jBeacon.getInt("txPower");
            }

            return beacon;
        } catch (JSONException e) {
            Log.e("MCALL", "Could not parse beacon: " + e);
            Log.e("MCALL", "Ignoring raw json: " + json);
            // The result is null on any malformed input. A parsed beacon starts with an empty RSSI
            // list, because the list is not part of the JSON.
            return null;
        }
    }

}
