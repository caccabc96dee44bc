/*
 * Describes one beacon by its three altbeacon Identifiers and a MAC string. Values are set only in
 * the constructor, and the class has no setters.
 */
package at.newvoice.mobicall.model;

import org.altbeacon.beacon.Identifier;

public class LocBeaconModel {

    private Identifier uuid;
    private Identifier major;
    private Identifier minor;
    private String mac;

    public LocBeaconModel(Identifier uuid, Identifier major, Identifier minor, String mac) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.mac = mac;
    }

    public Identifier getUuid() {
        return this.uuid;
    }

    public Identifier getMajor() {
        return this.major;
    }

    public Identifier getMinor() {
        return this.minor;
    }

    public String getMac() {
        return this.mac;
    }

}
