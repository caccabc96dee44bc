/*
 * Builds a bare XML fragment of four sibling elements, gps, beacons, wifis and cellinfo, from one
 * LocationData snapshot, with no root element or message header around it. A null data argument
 * gives all four as empty elements. A new LocationData.TransferConfig limits the wifis and
 * cellinfo parts: it caps the wifi count, can blank the SSID and can switch the cell list off.
 * Beacon measurements are rendered by PositionMessageXml.putBeaconMeasurementsToXML, so both
 * messages share one beacon format.
 */
package at.newvoice.mobicall.xml.outgoing;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

import at.newvoice.mobicall.model.LocationData;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class LocationDataXml {
    private LocationDataXml() {
    }

    public static String createLocationDataXML(LocationData data) {
        // A new TransferConfig is made on each call, so its limits are whatever its no-argument
        // constructor sets, not anything carried by data.
        LocationData.TransferConfig config = new LocationData.TransferConfig();

        // Initialize measurement data structures
        ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories = null;
        Location gpsLocation = null;
        List<ScanResult> wifilist = null;
        List<CellInfo> cellInfos = null;

        if (data != null) {
            // Copying the history list keeps later changes to the list inside data out of the
            // output; the getter must not return null when data is given.
            beaconMeasurementsHistories = new ArrayList<>(data.getBeaconMeasurementsHistories());
            wifilist = data.getWifiList();
            cellInfos = data.getCellInfos();
            gpsLocation = data.getLatestGpsLocation();
        }

        String xmlString = "";

        // GPS location dump
        if (gpsLocation != null) {
            xmlString += "<gps" +
                    " lat=\"" + gpsLocation.getLatitude() + "\"" +
                    " lon=\"" + gpsLocation.getLongitude() + "\"" +
                    " alt=\"" + gpsLocation.getAltitude() + "\"" +
                    " timestamp=\"" + gpsLocation.getTime() + "\"" +
                    " accuracy=\"" + gpsLocation.getAccuracy() + "\" />\n";
        } else {
            xmlString += "<gps/>\n";
        }

        // Beacon measurements dump
        if (beaconMeasurementsHistories != null) {
            xmlString += "<beacons>\n";
            xmlString += PositionMessageXml.putBeaconMeasurementsToXML(beaconMeasurementsHistories);
            xmlString += "</beacons>\n";

        } else {
            xmlString += "<beacons/>\n";
        }

        // Wifi measurements dump
        if (wifilist != null && config.maxWifisToInclude > 0) {
            xmlString += "<wifis>\n";
            // The loop stops at whichever limit comes first: for example 5 scan results with
            // maxWifisToInclude 3 write only the first three, in list order.
            for (int i = 0; i < wifilist.size() && i < config.maxWifisToInclude; i++) {
                ScanResult wifi = wifilist.get(i);
                String wifiEntry = "<wifi ";
                wifiEntry += "name=\"";
                // With includeWifiSSID false the name attribute is still written, but empty, as
                // name="".
                if (config.includeWifiSSID) wifiEntry += XmlUtil.sanitizeForXML(wifi.SSID);
                wifiEntry += "\"";
                // Wifi entries are joined without line breaks, and the upper-cased BSSID becomes
                // the element text.
                wifiEntry += " rssi=\"" + wifi.level + "\">";
                wifiEntry += wifi.BSSID.toUpperCase();
                wifiEntry += "</wifi>";

                xmlString += wifiEntry;
            }
            xmlString += "</wifis>\n";
        } else {
            xmlString += "<wifis/>\n";
        }

        // Cell location dump
        if (cellInfos != null && config.includeCellInfo) {
            xmlString += "<cellinfo>\n";

            // Every handled branch overwrites all four values and the else branch skips to the
            // next cell, so an entry never carries values from a previous cell.
            String cellId = null;
            String provider = null;
            int dbm = 0;
            int asu = 0;
            for (CellInfo cell : cellInfos) {
                // The id written depends on the radio type: the cell id for GSM, the base station
                // id for CDMA and the physical cell id for LTE; other CellInfo types are left out.
                if (cell instanceof CellInfoGsm) {
                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cell;
                    CellIdentityGsm ident = cellInfoGsm.getCellIdentity();
                    CellSignalStrengthGsm strength = cellInfoGsm.getCellSignalStrength();
                    asu = strength.getAsuLevel();
                    dbm = strength.getDbm();
                    cellId = String.valueOf(ident.getCid());
                    provider = "gsm";
                } else if (cell instanceof CellInfoCdma) {
                    CellInfoCdma cellInfoCdma = (CellInfoCdma) cell;
                    CellIdentityCdma ident = cellInfoCdma.getCellIdentity();
                    CellSignalStrengthCdma strength = cellInfoCdma.getCellSignalStrength();
                    asu = strength.getAsuLevel();
                    dbm = strength.getDbm();
                    cellId = String.valueOf(ident.getBasestationId());
                    provider = "cdma";
                } else if (cell instanceof CellInfoLte) {
                    CellInfoLte cellInfoLte = (CellInfoLte) cell;
                    CellIdentityLte ident = cellInfoLte.getCellIdentity();
                    CellSignalStrengthLte strength = cellInfoLte.getCellSignalStrength();
                    asu = strength.getAsuLevel();
                    dbm = strength.getDbm();
                    cellId = String.valueOf(ident.getPci());
                    provider = "lte";
                } else {
                    // skip
                    continue;
                }

                // For example an LTE cell with asu 30, dbm -90 and PCI 123 becomes <cell asu="30"
                // dbm="-90" type="lte">123</cell>, with no line break after it.
                String cellEntry = "<cell ";
                cellEntry += "asu=\"" + asu + "\" ";
                cellEntry += "dbm=\"" + dbm + "\" ";
                cellEntry += "type=\"" + provider + "\">";
                cellEntry += cellId;
                cellEntry += "</cell>";

                xmlString += cellEntry;
            }

            xmlString += "</cellinfo>\n";
        } else {
            xmlString += "<cellinfo/>\n";
        }

        return xmlString;
    }
}
