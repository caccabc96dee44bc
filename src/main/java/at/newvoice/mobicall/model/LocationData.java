/*
 * Mutable snapshot of location inputs: beacon measurement histories, Wi-Fi scan results, cell
 * info, the latest GPS fix and a location name. It also carries a TransferConfig that says how
 * much of this data to include.
 */
package at.newvoice.mobicall.model;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellInfo;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class LocationData {

    /**
     * Unlike the Wi-Fi and cell lists, this list is replaced by reference in its setter. The
     * caller's list and this object then share the same instance.
     */
    private ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories = new ArrayList<>();

    private String locationName;
    /**
     * Both lists are final and are refilled in place by their setters. A list obtained from a
     * getter therefore stays attached and reflects later sets.
     */
    private final List<ScanResult> wifiList = new ArrayList<>();
    private final List<CellInfo> cellInfos = new ArrayList<>();
    private Location latestGpsLocation;

    public final TransferConfig transferConfig = new TransferConfig();

    public ArrayList<BeaconMeasureHistoryModel> getBeaconMeasurementsHistories() {
        return this.beaconMeasurementsHistories;
    }

    public void setBeaconMeasurementsHistories(ArrayList<BeaconMeasureHistoryModel> beaconMeasurementsHistories) {
        this.beaconMeasurementsHistories = beaconMeasurementsHistories;
    }

    public List<ScanResult> getWifiList() {
        return this.wifiList;
    }

    /**
     * Clears the list first, so a null argument leaves it empty. Elements are added by reference,
     * not copied.
     */
    public void setWifiList(List<ScanResult> results) {
        wifiList.clear();
        if(results != null)wifiList.addAll(results);
    }

    public List<CellInfo> getCellInfos() {
        return this.cellInfos;
    }

    public void setCellInfos(List<CellInfo> cellInfos) {
        this.cellInfos.clear();
        if(cellInfos != null)this.cellInfos.addAll(cellInfos);
    }

    public void setLatestGpsLocation(Location gpsLocation) {
        this.latestGpsLocation = gpsLocation;
    }

    public Location getLatestGpsLocation() {
        return latestGpsLocation;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Nested lists and the Location are printed through their own toString methods. A null field
     * prints as "null".
     */
    @Override
    public String toString() {
        return "LocationData{" +
                "beaconMeasurementsHistories=" + beaconMeasurementsHistories +
                ", locationName=" + locationName +
                ", wifiList=" + wifiList +
                ", cellInfos=" + cellInfos +
                ", gps=" + latestGpsLocation +
                '}';
    }

    /**
     * Public mutable settings with defaults, so each LocationData starts with cell info included,
     * SSIDs excluded and a Wi-Fi cap of 999. LocationData itself never reads these fields.
     */
    public static class TransferConfig {

        public boolean includeCellInfo = true;

        public boolean includeWifiSSID = false;
        public int maxWifisToInclude = 999;

    }
}
