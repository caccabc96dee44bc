/*
 * Carries a position update: an attachment, a location name, the reference of the alarm it belongs
 * to, and coordinates. All values are plain strings, stored without parsing or checks.
 */
package at.newvoice.mobicall.records;

public class MSGPositionUpdate {
    private String attachment;
    private String locationName;
    /**
     * Starts as "" while the other fields start null, so getAlarmReference returns an empty string
     * until it is set.
     */
    private String alarmReference = "";
    private String latitude;
    private String longitude;

    public String getAlarmReference() {
        return alarmReference;
    }

    public void setAlarmReference(String alarmReference) {
        this.alarmReference = alarmReference;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * Latitude and longitude are only set together as one pair, stored as the given strings.
     */
    public void setLocationCoordinates(String _latitude, String _longitude) {
        latitude = _latitude;
        longitude = _longitude;
    }

}
