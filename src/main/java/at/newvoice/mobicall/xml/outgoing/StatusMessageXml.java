/*
 * Builds a status report from values read at call time through static accessors: the latest
 * location, the active link type and speed, battery level and charging state, whether the
 * accessibility service is running, and whether the phone is powering down. When requested, the
 * zipped log is embedded as Base64 text. The finished status element is wrapped with
 * XmlUtil.createMessageWithHeader for the NACID.
 */
package at.newvoice.mobicall.xml.outgoing;

import android.location.Location;

import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.phoneStatus.BatteryInfo;
import at.newvoice.mobicall.phoneStatus.PhoneStatusService;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ConnectionMonitoringUtils;
import ch.newvoice.mobicall.util.DeviceUtils;

public class StatusMessageXml
{
    private StatusMessageXml()
    {
    }

    public static String createStatusMessage(String NACID, boolean attachLogs)
    {
        Location lastLocation = LocationService.getLatestLocation();
        String result = "<status>\n";
        // Without a known location, the location element is left out instead of being sent with
        // empty values.
        if (lastLocation != null)
        {
            result += "<location lat=\"" + lastLocation.getLatitude() + "\" " + "lon=\"" + lastLocation.getLongitude()
                    + "\" " + "accuracy=\"" + lastLocation.getAccuracy() + "\" " + "bearing=\""
                    + lastLocation.getBearing() + "\" " + "velocity=\"" + lastLocation.getSpeed() + "\" "
                    + "altitude=\"" + lastLocation.getAltitude() + "\" " + "timestamp=\"" + lastLocation.getTime()
                    + "\" " + "/>\n";
        }

        result += "<link type=\"" + XmlUtil.sanitizeForXML(DeviceUtils.getActiveConnectionType()) + "\" speed=\""
                + ConnectionMonitoringUtils.getLinkSpeed() + "\" />\n";

        BatteryInfo currentBattery = PhoneStatusService.getBatteryInformation();
        result += "<battery level=\"" + currentBattery.level + "\" charge=\"" + currentBattery.charging + "\"";
        // The charging source is reported only while the battery is charging.
        if (currentBattery.charging)
        {
            result += " source=\"" + XmlUtil.sanitizeForXML(currentBattery.source) + "\"";
        }
        result += " />\n";

        result += "<accessibilityService active=\"" + MobicallAccessibilityService.isRunning() + "\" />\n";

        result += "<phoneStatus poweringDown=\"" + PhoneStatusService.isPhonePoweringDown() + "\" />\n";

        //if attachLogs
        if (attachLogs)
        {
            String zipFileText = L.getZippedBase64Log();
            // A missing log becomes an empty string, so an empty log element with size 0 is still
            // sent.
            if (zipFileText == null)
                zipFileText = "";
            // For NACID N1 at time 1000 ms, the name is N1_1000.zip.
            String filename = NACID + "_" + System.currentTimeMillis() + ".zip";

            // size counts the characters of the Base64 text, not the bytes of the zip.
            result += "<log filename=\"" + filename + "\" size=\"" + zipFileText.length() + "\">";
            result += zipFileText;
            result += "</log>\n";
        }

        result += "</status>";
        result = XmlUtil.createMessageWithHeader(result, NACID);
        return result;

    }
}
