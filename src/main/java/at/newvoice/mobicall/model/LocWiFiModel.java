/*
 * Immutable pair of a Wi-Fi network's SSID and MAC, both fixed by the constructor.
 */
package at.newvoice.mobicall.model;

public class LocWiFiModel {

    private final String ssid;
    private final String mac;

    public LocWiFiModel(String ssid, String mac) {
        this.ssid = ssid;
        this.mac = mac;
    }

    public String getSsid() {
        return this.ssid;
    }

    public String getMac() {
        return this.mac;
    }

}
