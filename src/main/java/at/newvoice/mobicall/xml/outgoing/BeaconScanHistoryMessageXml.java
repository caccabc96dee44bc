/*
 * Builds the BeaconScanHistory message: an NvPopupAnswer root with a SendBeaconScanHistory Data
 * element holding one beacon element per scanned Beacon. The result is wrapped by
 * XmlUtil.createMessageWithHeader for the given user number. Beacon attributes match those written
 * by PositionMessageXml.putBeaconMeasurementsToXML, but here they are flat, with no measurement
 * grouping.
 */
package at.newvoice.mobicall.xml.outgoing;

import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.xml.XmlUtil;

import java.util.List;

public class BeaconScanHistoryMessageXml {
    private BeaconScanHistoryMessageXml() {
    }

    public static String createBeaconScanHistoryMessage(String userNumber, List<Beacon> scanHistory) {
        String result = "<NvPopupAnswer JobID=\"BeaconScanHistory\">\n";
        result += "  <Data Action=\"SendBeaconScanHistory\">\n";
        // The list must not be null; an empty list gives a Data element with no children.
        for (Beacon b : scanHistory) {
            result += "    <beacon name=\"" + XmlUtil.sanitizeForXML(b.name) + "\"" +
                    " bluetoothaddress=\"" + XmlUtil.sanitizeForXML(b.macAddress) + "\"" +
                    " rssi=\"" + String.valueOf(b.getLatestRssi()) + "\"" +
                    " txpower=\"" + String.valueOf(b.txPower) + "\"" +
                    " discoverytime=\"" + String.valueOf(b.getLatestScanTime()) + "\"" +
                    " manufacturer=\"" + b.manufacturerCode + "\"" +
                    " uuid=\"" + b.uuid + "\"" +
                    " major=\"" + b.getMajor() + "\"" +
                    " minor=\"" + b.getMinor() + "\"";
            if (b.temperature != null) {
                result += " temperature=\"" + b.temperature + "\"";
            }
            // -1 means no battery reading, so the attribute is left out; temperature is likewise
            // omitted when null.
            if (b.getBatteryPercentage() != -1) {
                result += " batteryPercentage=\"" + b.getBatteryPercentage() + "\"";
            }
            if (b.getBatteryVoltage() != -1) {
                result += " batteryVoltage=\"" + b.getBatteryVoltage() + "\"";
            }
            result += "/>\n";
        }
        result += "  </Data>\n";
        result += "</NvPopupAnswer>";
        return XmlUtil.createMessageWithHeader(result, userNumber);
    }
}
