package com.brinovo.android.backspin.scan.model;

import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Serializable scan results.
 */
public class ScanResults {

    /**
     * Both folder names hold the same value, but changing one does not change the other.
     */
    public static final String LOCAL_FOLDER_SCAN_RESULTS = "BeaconRecordings";
    public static final String DRIVE_FOLDER_SCAN_RESULTS = "BeaconRecordings";

    @SerializedName("client")
    private String mClient;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("serverDomain")
    private String mServerDomain;
    @SerializedName("hasGyroscope")
    private boolean mHasGyroscope;
    @SerializedName("hasAccelerometer")
    private boolean mHasAccelerometer;
    @SerializedName("hasBarometer")
    private boolean mHasBarometer;

    @SerializedName("scopeId")
    private int mScopeId;

    @SerializedName("sdkVersion")
    private String mSdkVersion;
    /**
     * TreeMap keeps snapshots ordered by timestamp key, so serialized output lists them in time
     * order. Adding an existing timestamp replaces that snapshot.
     */
    @SerializedName("snapshots")
    private SortedMap<Long, ScanSnapshot> mSnapshots = new TreeMap<Long, ScanSnapshot>();
    @SerializedName("positions")
    private SortedMap<Integer, ScanPosition> mPositions = new TreeMap<>();
    /**
     * Device fields come from the running device at construction. Gson uses the implicit
     * no-argument constructor, so values present in the JSON overwrite them, while missing keys
     * keep the current device's values.
     */
    @SerializedName("manufacturer")
    private String mManufacturer = Build.MANUFACTURER;
    @SerializedName("model")
    private String mModel = Build.MODEL;
    @SerializedName("os")
    private String mOperatingSystem = "android";
    @SerializedName("osVersion")
    private String mOsVersion = String.format("%s (%s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);

    /**
     * Deserializes the given string and forms the scan results.
     *
     * @param input the input JSON
     * @return the scan results
     */
    public static ScanResults deserialize(String input) {
        return new GsonBuilder().create().fromJson(input, ScanResults.class);
    }

    /**
     * Adds a new snapshot for a given timestamp.
     *
     * @param timestamp the timestamp of the snapshot
     * @param snapshot  the snapshot to add
     */
    public void add(long timestamp, ScanSnapshot snapshot) {
        mSnapshots.put(timestamp, snapshot);
    }

    /**
     * Returns the client.
     *
     * @return the client
     */
    public String getClient() {
        return mClient;
    }

    /**
     * Returns the description of this scan result set.
     *
     * @return the description of this scan result set
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns a sorted map for the positions.
     *
     * @return the sorted map for the positions
     */
    public SortedMap<Integer, ScanPosition> getPositions() {
        return mPositions;
    }

    /**
     * Returns the server domain.
     *
     * @return the server domain
     */
    public String getServerDomain() {
        return mServerDomain;
    }

    /**
     * Returns a map of the snapshots.
     *
     * @return a map of the snapshots
     */
    public Map<Long, ScanSnapshot> getSnapshots() {
        // Returns the live map, so changes made by callers alter these results.
        return mSnapshots;
    }

    /**
     * Serializes the results into a JSON string.
     *
     * @return the serialized results
     */
    public String serialize() {
        // Compact output, unlike the pretty-printed metadata.
        return new GsonBuilder().create().toJson(this);
    }

    /**
     * Gets the JSON string without the snapshots.
     *
     * @return a JSON string with the minimal information contained.
     */
    public String serializeOnlyMetadata() {
        SortedMap<Long, ScanSnapshot> snapshotSortedMap = mSnapshots;
        // Gson skips null fields by default, so the snapshots key is left out; the map is put back
        // right after.
        mSnapshots = null;
        String metaData = new GsonBuilder().setPrettyPrinting().create().toJson(this);
        mSnapshots = snapshotSortedMap;
        return metaData;
    }

    /**
     * Sets the client.
     *
     * @param client the client
     */
    public void setClient(String client) {
        mClient = client;
    }

    /**
     * Sets the description of this scan result set.
     *
     * @param description the description of this scan result set
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Sets the scope ID.
     *
     * @param scopeId the scope ID
     */
    public void setScopeId(int scopeId) {
        mScopeId = scopeId;
    }

    /**
     * Sets the SDK version.
     *
     * @param sdkVersion the SDK version
     */
    public void setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    /**
     * Sets information about support sensors.
     *
     * @param hasGyroscope     the gyroscope build in
     * @param hasAccelerometer the accelerometer build in
     * @param hasBarometer     the barometer build in
     */
    public void setSensors(boolean hasGyroscope, boolean hasAccelerometer, boolean hasBarometer) {
        mHasGyroscope = hasGyroscope;
        mHasAccelerometer = hasAccelerometer;
        mHasBarometer = hasBarometer;
    }

    /**
     * Sets the server domain.
     *
     * @param serverDomain the server domain
     */
    public void setServerDomain(String serverDomain) {
        mServerDomain = serverDomain;
    }
}
