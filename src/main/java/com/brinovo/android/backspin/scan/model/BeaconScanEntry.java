package com.brinovo.android.backspin.scan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Defines a raw bluetooth scan entry.
 */
public class BeaconScanEntry {

    /**
     * The serialized names fix the JSON keys, so Java fields can be renamed without changing the
     * recorded format.
     */
    @SerializedName("manufacturer")
    private int mManufacturer;

    @SerializedName("bluetoothName")
    private String mBluetoothName;

    @SerializedName("bluetoothAddress")
    private String mBluetoothAddress;

    @SerializedName("txPower")
    private int mTxPower;

    @SerializedName("rssi")
    private int mRssi;

    @SerializedName("timestamp")
    private long mTimestamp;

    @SerializedName("uuid")
    private String mUuid;

    @SerializedName("major")
    private int mMajor;

    @SerializedName("minor")
    private int mMinor;

    /**
     * Transient keeps this cache out of JSON. After deserialization it is null and is rebuilt on
     * first use.
     */
    private transient String mBeaconIdentifier;

    /**
     * Default constructor.
     *
     * @param manufacturer     the manufacturer
     * @param bluetoothName    the bluetooth name
     * @param bluetoothAddress the bluetooth address
     * @param txPower          the transmission power
     * @param rssi             the RSSI
     * @param timestamp        the time stamp of creation
     * @param uuid             the uuid
     * @param major            the major
     * @param minor            the minor
     */
    public BeaconScanEntry(int manufacturer, String bluetoothName, String bluetoothAddress, int txPower, int rssi,
                              long timestamp, String uuid, int major, int minor) {

        mManufacturer = manufacturer;
        mBluetoothName = bluetoothName;
        mBluetoothAddress = bluetoothAddress;
        mTxPower = txPower;
        mRssi = rssi;
        mTimestamp = timestamp;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Class equality rather than instanceof, so a subclass instance never equals a plain
        // entry.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BeaconScanEntry that = (BeaconScanEntry) o;

        if (mManufacturer != that.mManufacturer) {
            return false;
        }
        if (mTxPower != that.mTxPower) {
            return false;
        }
        if (mRssi != that.mRssi) {
            return false;
        }
        if (mTimestamp != that.mTimestamp) {
            return false;
        }
        if (mMajor != that.mMajor) {
            return false;
        }
        if (mMinor != that.mMinor) {
            return false;
        }
        // Name, address and UUID must be non-null, or equals and hashCode throw.
        if (!mBluetoothName.equals(that.mBluetoothName)) {
            return false;
        }
        if (!mBluetoothAddress.equals(that.mBluetoothAddress)) {
            return false;
        }
        return mUuid.equals(that.mUuid);

    }

    /**
     * Returns the beacon identifier formatted in the standard ID form:
     * {iBeacon-Uuid}-{major}-{minor}
     *
     * @return the beacon identifier
     */
    public String getBeaconIdentifier() {
        if (mBeaconIdentifier == null) {
            // Cached once, which holds because the UUID, major and minor are never reassigned.
            // Example: UUID "AB-CD", major 1, minor 2 give "ab-cd-1-2".
            mBeaconIdentifier = mUuid.toLowerCase() + "-" + mMajor + "-" + mMinor;
        }
        return mBeaconIdentifier;
    }

    /**
     * Returns the bluetooth address or MAC address.
     *
     * @return the bluetooth address or MAC address
     */
    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    /**
     * Returns the bluetooth name.
     *
     * @return the bluetooth name
     */
    public String getBluetoothName() {
        return mBluetoothName;
    }

    /**
     * Returns the range ID.
     *
     * @return the range ID
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * Returns the manufacturer ID.
     *
     * @return the manufacturer ID
     */
    public int getManufacturer() {
        return mManufacturer;
    }

    /**
     * Returns the beacon ID.
     *
     * @return the beacon ID
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * Returns the RSSI.
     *
     * @return the RSSI
     */
    public int getRssi() {
        return mRssi;
    }

    /**
     * Returns the timestamp.
     *
     * @return the timestamp
     * @see java.lang.System#currentTimeMillis()
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the beacon transmission power.
     *
     * @return the beacon transmission power
     */
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Returns the UUID.
     *
     * @return the UUID
     */
    public String getUuid() {
        return mUuid;
    }

    @Override
    public int hashCode() {
        int result = mManufacturer;
        result = 31 * result + mBluetoothName.hashCode();
        result = 31 * result + mBluetoothAddress.hashCode();
        result = 31 * result + mTxPower;
        result = 31 * result + mRssi;
        // Folds the long timestamp into an int by xoring its high and low halves.
        result = 31 * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
        result = 31 * result + mUuid.hashCode();
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        return result;
    }

    /**
     * Sets the current timestamp.
     *
     * @param timestamp the current timestamp
     */
    public void setTimestamp(long timestamp) {
        // The timestamp is part of equals and hashCode, so changing it while the entry is in a
        // hash set or is a map key breaks lookups.
        mTimestamp = timestamp;
    }

    @Override
    public String toString() {
        return String.format("%s; rssi: %s; tx: %s", getBeaconIdentifier(), mRssi, mTxPower);
    }

    /**
     * Copies every serialized field; the cached identifier is rebuilt on demand.
     */
    public BeaconScanEntry(BeaconScanEntry entry) {
        this(entry.mManufacturer, entry.mBluetoothName, entry.mBluetoothAddress, entry.mTxPower, entry.mRssi,
                entry.mTimestamp, entry.mUuid, entry.mMajor, entry.mMinor);
    }
}
