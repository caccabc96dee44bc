/*
 * Holds one beacon's settings as the setters leave them, plus derived views. getBeaconIdentifier
 * joins the lower-cased uuid with major and minor into one key, and toString reuses that key;
 * getLatLng builds a new LatLng from the stored coordinates on each call.
 */
package com.brinovo.android.backspin.common.model;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.venue.ScopeModel;

/**
 * A beacon of a root venue: its iBeacon identity, position, level and crypto algorithm
 * ("NONE", "V1" or "V2").
 */
public class Beacon extends ScopeModel {

    private String name;
    private String uuid;
    private int major;
    private int minor;
    private int levelNumber;
    private double latitude;
    private double longitude;
    /**
     * Boxed, so an unknown transmit power stays null instead of reading as 0.
     */
    private Integer txPower;
    private String crypto;
    private boolean navigation;

    /**
     * The identifier in the form of {@code BeaconScanEntry}: {uuid lower case}-{major}-{minor}.
     */
    public String getBeaconIdentifier() {
        // Throws NullPointerException if uuid was never set. Example: uuid "ABC", major 5, minor 7
        // gives "abc-5-7"; only the uuid's case is changed.
        return uuid.toLowerCase() + "-" + major + "-" + minor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LatLng getLatLng() {
        // A new object on each call, so changing it leaves this beacon's coordinates as they are.
        return new LatLng(latitude, longitude);
    }

    public Integer getTxPower() {
        return txPower;
    }

    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    public String getCrypto() {
        return crypto;
    }

    public void setCrypto(String crypto) {
        this.crypto = crypto;
    }

    public boolean isNavigation() {
        return navigation;
    }

    public void setNavigation(boolean navigation) {
        this.navigation = navigation;
    }

    @Override
    public String toString() {
        // Also throws when uuid is null, because it goes through getBeaconIdentifier.
        return "Beacon{" + getBeaconIdentifier() + ", name='" + name + "', level=" + levelNumber + '}';
    }
}
