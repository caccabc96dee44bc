/*
 * Holds in-memory connection state for the server: reported release and version strings, protocol
 * version, connection ID, connection flags and the clock offset between device and server. Nothing
 * here is persisted, so values last only as long as the object. setServerTime() derives the offset
 * that exceededTimeOffset() compares against MAX_OFFSET.
 */
package ch.newvoice.mobicall.settings;

import ch.newvoice.mobicall.log.L;

import java.util.UUID;

public class MobicallServerSettings {

    public static final String REMOTE_CONFIG_CHECKSUM_KEY = "checksum";
    public static final String ACCOUNT_NAME_KEY = "ACCOUNT_NAME_KEY";
    public static final String ACCOUNT_UUID_KEY = "ACCOUNT_UUID_KEY";
    public static final String ALARMPERSON_KEY = "ALARMPERSON_KEY";
    // If offset is bigger than MAX_OFFSET then warn user
    public static long MAX_OFFSET = 60;  // 60 sec

    private String mMobiRelease = "";
    private String mNVTVersion = "";
    /**
     * Stays 3.1 until setProtocolVersion() overrides it.
     */
    private double mProtocolVersion = 3.1;   // default version
    /**
     * Null means no connection ID is set, and getConnectionID() then returns null.
     */
    private UUID mConnectionID = null;
    private boolean mConnected = false;

    private String mServerName = null;
    private String mServerVersion = null;

    private long mTimeOffSet = 0;

    private boolean mEnableDemo = false;
    private boolean mSecondaryConnected = false;

    // Constructor
    public MobicallServerSettings() {

    }

    public String getMobiRelease() {
        return mMobiRelease;
    }

    public void setMobiRelease(String mobiRelease) {
        this.mMobiRelease = mobiRelease;
    }

    public String getNVTVer() {
        return mNVTVersion;
    }

    public void setNVTVer(String NVTVersion) {
        mNVTVersion = NVTVersion;
    }

    public double getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(double protocolVersion) {
        this.mProtocolVersion = protocolVersion;
    }

    public String getConnectionID() {
        return mConnectionID == null ? null : mConnectionID.toString();
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string and
     * NullPointerException on null, and in both cases the old ID is kept.
     */
    public void setConnectionID(String ConnectionID) {
        this.mConnectionID = UUID.fromString(ConnectionID);
    }

    public void resetConnectionID() {
        mConnectionID = null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        this.mConnected = connected;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.mServerVersion = serverVersion;
    }

    public void setServerTime(String timeSec) {
        try {
            // Device time in milliseconds minus server time given in whole seconds; for example, a
            // device at 10,500 ms and timeSec "8" give 2,500, and the offset is positive when the
            // device clock is ahead. A non-numeric string is logged and the previous offset is
            // kept.
            this.mTimeOffSet = System.currentTimeMillis() - (Long.parseLong(timeSec, 10) * 1000);
        } catch (Exception e) {
            L.e(e);
        }
    }

    public long getTimeOffset() {
        return mTimeOffSet;
    }

    /**
     * MAX_OFFSET is in seconds, so it is scaled to milliseconds: with 60, this is true only beyond
     * plus or minus 60,000 ms, and exactly 60 s does not count.
     */
    public boolean exceededTimeOffset() {
        return (Math.abs(mTimeOffSet) > MAX_OFFSET * 1000);
    }

    public boolean isDemoEnabled() {
        return mEnableDemo;
    }

    public void setDemoEnabled(boolean demoEnabled) {
        mEnableDemo = demoEnabled;
    }

    public boolean isSecondaryConnected() {
        return mSecondaryConnected;
    }

    public void setSecondaryConnected(boolean secondaryConnected) {
        mSecondaryConnected = secondaryConnected;
    }

}
