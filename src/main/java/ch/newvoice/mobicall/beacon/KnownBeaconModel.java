package ch.newvoice.mobicall.beacon;

/**
 * A known beacon and the room it stands in. Type "1" beacons are told apart by UUID and major,
 * type "2" beacons by UUID, major and minor.
 */
public class KnownBeaconModel {
    private final String type;
    private final String uuid;
    private final String major;
    private final String minor;
    private final String room;

    public KnownBeaconModel(String type, String uuid, String major, String minor, String room) {
        this.type = type;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.room = room;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getRoom() {
        return room;
    }
}
