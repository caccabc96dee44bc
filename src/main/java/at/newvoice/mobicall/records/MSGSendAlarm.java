/*
 * Holds the parameters for sending an alarm and builds its form-style query string in getURLData.
 * Device id and alarm key are always included, and the other device fields only in demo mode.
 * Coordinates are read from LocationService at the moment getURLData runs, not when fields are
 * set. Host, port and both attachment forms are only stored for callers and never enter the query
 * string.
 */
package at.newvoice.mobicall.records;

import android.location.Location;

import at.newvoice.mobicall.location.LocationService;

public class MSGSendAlarm {

    private boolean m_demoMode = false;
    private String m_deviceId = "";
    private String m_alarmKey = "";
    private String m_notificationID = "";
    private String m_deviceName = "";
    private String m_deviceType;
    private String m_serverPort = "";
    private String m_serverAddress = "";
    /**
     * Defaults to true, so coordinates are added whenever a location fix exists unless
     * sendLocation(false) was called.
     */
    private boolean m_bSendLocation = true;
    private String m_AttachmentPicture = null;
    private String m_AttachmentB64 = null;

    public MSGSendAlarm() {

        // Only this constructor sets a default device type; the other strings stay "".
        m_deviceType = "3G+";

    }

    /**
     * Host, port and attachments keep their defaults, and demo mode stays off.
     */
    public MSGSendAlarm(String _DeviceID, String _AlarmKey, String _NotificationID, String _DeviceType, String DeviceName) {
        m_deviceId = _DeviceID;
        m_alarmKey = _AlarmKey;
        m_notificationID = _NotificationID;
        m_deviceType = _DeviceType;
        m_deviceName = DeviceName;
    }

    /**
     * Without demo mode and with no location, deviceId "D1" and alarmKey "K7" give
     * "DeviceID=D1&AlarmKey=K7". Demo mode adds NotificationID, DeviceType and DeviceName. Values
     * are appended as they stand, with no encoding step here.
     */
    public String getURLData() {
        String AlarmURLData;
        if (m_demoMode) {
            AlarmURLData = "DeviceID=" + m_deviceId + "&";
            AlarmURLData += "AlarmKey=" + m_alarmKey + "&";
            AlarmURLData += "NotificationID=" + m_notificationID + "&";
            AlarmURLData += "DeviceType=" + m_deviceType + "&";
            AlarmURLData += "DeviceName=" + m_deviceName;
        } else {
            AlarmURLData = "DeviceID=" + m_deviceId + "&";
            AlarmURLData += "AlarmKey=" + m_alarmKey;
        }

        // Read on every call, so two calls can yield different coordinates. Every appended pair
        // begins with "&" because both base strings end without one. A null location just omits
        // the pairs.
        Location location = LocationService.getLatestLocation();
        if (m_bSendLocation && location != null) {
            AlarmURLData += "&Location=somewhere";
            AlarmURLData += "&Latitude=" + location.getLatitude();
            AlarmURLData += "&Longitude=" + location.getLongitude();
        }

        return AlarmURLData;
    }

    public boolean isDemoMode() {
        return m_demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.m_demoMode = demoMode;
    }

    public void setHost(String hostName) {
        m_serverAddress = hostName;
    }

    public String getHost() {
        return m_serverAddress;
    }

    public void setPort(String port) {
        m_serverPort = port;
    }

    public String getPort() {
        return m_serverPort;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.m_deviceId = deviceId;
    }

    public String getAlarmKey() {
        return m_alarmKey;
    }

    public void setAlarmKey(String alarmKey) {
        this.m_alarmKey = alarmKey;
    }

    public String getNotificationID() {
        return m_notificationID;
    }

    public void setNotificationID(String notificationID) {
        this.m_notificationID = notificationID;
    }

    public String getDeviceType() {
        return m_deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.m_deviceType = deviceType;
    }

    public String getDeviceName() {
        return m_deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.m_deviceName = deviceName;
    }


    public boolean withLocation() {
        return m_bSendLocation;
    }

    /**
     * Controls only whether getURLData appends the location pairs.
     */
    public void sendLocation(boolean b) {
        m_bSendLocation = b;
    }

    /**
     * Stores the picture attachment as given; nothing in this class reads it besides
     * getAttachment.
     */
    public void setAttachment(String _att) {
        m_AttachmentPicture = _att;
    }

    public String getAttachment() {
        return m_AttachmentPicture;
    }

    /**
     * encoded attachment
     */
    public void setEncodedAttachment(String _att) {
        m_AttachmentB64 = _att;
    }

    public String getAttachmentB64() {
        return m_AttachmentB64;
    }

}
