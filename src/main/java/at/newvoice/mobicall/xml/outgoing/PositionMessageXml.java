/*
 * Assembles the position report sent as an NvPopupAnswer with JobID Position, wrapped by
 * XmlUtil.createMessageWithHeader for the application number. The main method counts beacons and
 * wifis for the summary attributes on Data, then writes one position entry section by section; the
 * shorter overload supplies defaults for the optional arguments. putBeaconMeasurementsToXML
 * renders beacon histories as measurement groups and is also called by LocationDataXml, so
 * changing its output changes both messages. Unlike LocationDataXml, this class writes every wifi
 * and cell, with no config limits.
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

import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.beacon.brinovo.FvdLocHistories;

import java.util.ArrayList;
import java.util.List;

public class PositionMessageXml {
    private PositionMessageXml() {
    }

    /**
     * Builds a complete position report: the header from XmlUtil, then Data with a single position
     * holding gps, beacons, brinovo_locations, wifis and cellinfo in that order. Any null input is
     * written as the matching empty element.
     */
    public static String createPositionMessage(String applicationNumber,
                                               Location gpsLocation, ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories,
                                               ArrayList<FvdLocHistories> brinovoLocationHistories, List<ScanResult> wifilist,
                                               boolean isSiteSurvey, String scanId, List<CellInfo> cellInfos) {
        String beaconMeasurementsXML = "";
        int amountReportedBeacons = 0;
        if (beaconMeasurementsHistories != null) {
            // The list is copied once, and both the amount count and the written measurements use
            // that copy, so they describe the same set of histories even if the caller's list
            // changes.
            ArrayList<BeaconMeasureHistoryModel> copyOfReportedHistories = new ArrayList<>(beaconMeasurementsHistories);
            for (int i = 0; i < copyOfReportedHistories.size(); i++) {
                // amount totals beacons across all histories, not the histories themselves: for
                // example two histories with 3 and 2 beacons give amount="5".
                amountReportedBeacons += copyOfReportedHistories.get(i).getBeacons().size();
            }
            beaconMeasurementsHistories = copyOfReportedHistories;
        }

        // calculate wifis
        int amountWifis = 0;
        if (wifilist != null) {
            // amountWifi is the full list size, and every entry in the list is written below.
            amountWifis = wifilist.size();
        }

        // XML document root
        String xmlString = "<NvPopupAnswer JobID=\"Position\">\n";

        // The timestamp is the wall-clock time at which the message is built, not the time of any
        // measurement; siteSurvey is written as "true" or "false", and only scanId passes through
        // XmlUtil.sanitizeForXML.
        xmlString += "  <Data Action=\"SendBeaconPosition\"" +
                " amount=\"" + amountReportedBeacons + "\"" +
                " timestamp=\"" + System.currentTimeMillis() + "\"" +
                " siteSurvey=\"" + isSiteSurvey + "\"" +
                " amountWifi=\"" + amountWifis + "\"" +
                " id=\"" + XmlUtil.sanitizeForXML(scanId) + "\">\n";

        // Start position entry
        xmlString += "    <position>\n";

        // GPS location dump
        if (gpsLocation != null) {
            xmlString += "      <gps" +
                    " lat=\"" + gpsLocation.getLatitude() + "\"" +
                    " lon=\"" + gpsLocation.getLongitude() + "\"" +
                    " alt=\"" + gpsLocation.getAltitude() + "\"" +
                    " timestamp=\"" + gpsLocation.getTime() + "\"" +
                    " accuracy=\"" + gpsLocation.getAccuracy() + "\" />\n";
        } else {
            xmlString += "      <gps/>\n";
        }

        // Beacon measurements dump
        if (beaconMeasurementsHistories != null) {
            xmlString += "      <beacons>\n";
            // beaconMeasurementsXML starts empty, so += here just stores the rendered
            // measurements.
            beaconMeasurementsXML += putBeaconMeasurementsToXML(beaconMeasurementsHistories);

            xmlString += beaconMeasurementsXML;

            xmlString += "      </beacons>\n";
        } else {
            xmlString += "      <beacons/>\n";
        }
        String brinovoLocationsXML = "";
        // A null list and an empty list both give <brinovo_locations/>.
        if (brinovoLocationHistories != null) {
            if (brinovoLocationHistories.size() > 0) {
                xmlString += "      <brinovo_locations>\n";
                for (FvdLocHistories fvdLocHistories : brinovoLocationHistories) {
                    // Only the room text passes through XmlUtil.sanitizeForXML; floor and
                    // timestamp are written as returned.
                    brinovoLocationsXML += "      \t\t<brinovo_loc floor=\"" + fvdLocHistories.getFloor() + "\"" +
                            " room=\"" + XmlUtil.sanitizeForXML(fvdLocHistories.getRoom()) + "\"" +
                            " timestamp=\"" + fvdLocHistories.getTimestamp() + "\"" +
                            "/>\n";
                }
                xmlString += brinovoLocationsXML;
                xmlString += "      </brinovo_locations>\n";
            } else {
                xmlString += "      <brinovo_locations/>\n";
            }
        } else {
            xmlString += "      <brinovo_locations/>\n";
        }
        String wifisXML = "";
        if (wifilist != null) {
            xmlString += "      <wifis>\n";
            // No cap on entries here: each wifi line carries the SSID as name, the signal level as
            // rssi and the upper-cased BSSID as text.
            for (ScanResult scanResult : wifilist) {
                wifisXML += "            <wifi name=\"" + XmlUtil.sanitizeForXML(scanResult.SSID) + "\" rssi=\"" + scanResult.level + "\">" + scanResult.BSSID.toUpperCase() + "</wifi>\n";
            }
            xmlString += wifisXML;
            xmlString += "      </wifis>\n";
        } else {
            xmlString += "      <wifis/>\n";
        }

        // Cell location info dump
        if (cellInfos != null) {
            xmlString += "      <cellinfo>\n";

            // Each handled branch sets all four values before the entry is built.
            String cellId = null;
            String provider = null;
            int dbm = 0;
            int asu = 0;
            for (CellInfo cell : cellInfos) {
                // The id written is the cell id for GSM, the base station id for CDMA and the
                // physical cell id for LTE.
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
                    // skip unsupported cell types instead of repeating the previous cell's values
                    continue;
                }

                // For example a GSM cell with asu 20, dbm -73 and cell id 4711 becomes <cell
                // asu="20" dbm="-73" type="gsm">4711</cell>.
                String cellEntry = "            <cell ";
                cellEntry += "asu=\"" + asu + "\" ";
                cellEntry += "dbm=\"" + dbm + "\" ";
                cellEntry += "type=\"" + provider + "\">";
                cellEntry += cellId;
                cellEntry += "</cell>\n";

                xmlString += cellEntry;
            }

            xmlString += "      </cellinfo>\n";
        } else {
            xmlString += "      <cellinfo/>\n";
        }

        // End position entry
        xmlString += "    </position>\n";

        // End XML document
        xmlString += "  </Data>\n";
        xmlString += "</NvPopupAnswer>";

        // The assembled body and applicationNumber go to XmlUtil.createMessageWithHeader, whose
        // result is the returned message.
        return XmlUtil.createMessageWithHeader(xmlString, applicationNumber);
    }

    /**
     * Renders each history as a measurement element carrying its timestamp and scan position, with
     * one self-closing beacon element for each Beacon in it, in list order. It is package-private
     * and also called by LocationDataXml. An empty history list gives an empty string, and a
     * history with no beacons gives an empty measurement pair.
     */
    static String putBeaconMeasurementsToXML(ArrayList<BeaconMeasureHistoryModel> measurementsHistories) {
        String beaconMeasurementsXML = "";
        // Only the outer list is copied here; each history's beacon list is read directly.
        ArrayList<BeaconMeasureHistoryModel> copyOfHistories = new ArrayList<>(measurementsHistories);
        for (BeaconMeasureHistoryModel beaconMeasurementsHistory : copyOfHistories) {
            beaconMeasurementsXML += "            <measurement timestamp=\"" + beaconMeasurementsHistory.getTimestamp() + "\"" +
                    " scanposition=\"" + beaconMeasurementsHistory.getMeasurementPosition() + "\">\n";

            ArrayList<Beacon> beacons = beaconMeasurementsHistory.getBeacons();
            for (int j = 0; j < beacons.size(); j++) {
                Beacon beacon = beacons.get(j);
                // name and macAddress pass through XmlUtil.sanitizeForXML, while manufacturerCode
                // and uuid are written as they are.
                beaconMeasurementsXML += "                <beacon name=\"" + XmlUtil.sanitizeForXML(beacon.name) + "\"" +
                        " bluetoothaddress=\"" + XmlUtil.sanitizeForXML(beacon.macAddress) + "\"" +
                        " rssi=\"" + String.valueOf(beacon.getLatestRssi()) + "\"" +
                        " txpower=\"" + String.valueOf(beacon.txPower) + "\"" +
                        " discoverytime=\"" + String.valueOf(beacon.getLatestScanTime()) + "\"" +
                        " manufacturer=\"" + beacon.manufacturerCode + "\"" +
                        " uuid=\"" + beacon.uuid + "\"" +
                        " major=\"" + beacon.getMajor() + "\"" +
                        " minor=\"" + beacon.getMinor() + "\"";
                if (beacon.temperature != null) {
                    beaconMeasurementsXML += " temperature=\"" + beacon.temperature + "\"";
                }
                // -1 means no battery reading, so batteryPercentage and batteryVoltage are each
                // left out when they return it: for example a beacon reporting 80 percent and
                // voltage -1 gets only batteryPercentage="80".
                if (beacon.getBatteryPercentage() != -1) {
                    beaconMeasurementsXML += " batteryPercentage=\"" + beacon.getBatteryPercentage() + "\"";
                }
                if (beacon.getBatteryVoltage() != -1) {
                    beaconMeasurementsXML += " batteryVoltage=\"" + beacon.getBatteryVoltage() + "\"";
                }
                beaconMeasurementsXML += "/>\n";
            }
            beaconMeasurementsXML += "            </measurement>\n";
        }
        return beaconMeasurementsXML;
    }

    /**
     * Shorthand for reports without site survey: isSiteSurvey is false, scanId null and cellInfos
     * null, so the message always carries an empty cellinfo element.
     */
    public static String createPositionMessage(String applicationNumber,
                                               Location gpsLocation, ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories,
                                               ArrayList<FvdLocHistories> brinovoLocationHistories, List<ScanResult> wifilist) {
        return createPositionMessage(applicationNumber, gpsLocation, beaconMeasurementsHistories, brinovoLocationHistories, wifilist, false, null, null);
    }
}
