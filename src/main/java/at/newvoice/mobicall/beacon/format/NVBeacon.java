/*
 * Base type for the app's beacon formats, adding to the library Beacon a discovery timestamp, a
 * display color, battery values and a map position. Subclasses supply the manufacturer name and
 * may override battery or power decoding. Their toString output is the key used to look up the
 * beacon's map position. Beacons sort by signal strength through compareTo.
 */
package at.newvoice.mobicall.beacon.format;

import android.os.Parcel;
import android.support.annotation.NonNull;

import at.newvoice.mobicall.Utils;
import at.newvoice.mobicall.beacon.map.BeaconPosition;
import at.newvoice.mobicall.beacon.map.LocationMap;

import java.io.Serializable;

import org.altbeacon.beacon.Beacon;

public abstract class NVBeacon extends Beacon implements Serializable, Comparable<NVBeacon> {

    private static final long serialVersionUID = 1L;


    /**
     * Set when the object is created, so it records when this wrapper was built rather than when
     * the signal was first seen.
     */
    private long mDiscoveryTime = System.currentTimeMillis();
    private BeaconPosition mPosition;
    /**
     * White by default; the list adapter passes it to Color.parseColor, so it must be a color
     * string that method accepts.
     */
    private String mBeaconColor = "#ffffff";
    /**
     * -1 marks both battery values as unknown; the list adapter hides the battery block for any
     * negative percentage.
     */
    private int mBatteryPercentage = -1;
    private int mBatteryVoltage = -1;

    public NVBeacon(){

    }

    public NVBeacon(Beacon beacon){
        super(beacon);
    }

    public NVBeacon(Parcel in){ super(in); }

    public abstract String getManufacturerName();

    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.mBatteryPercentage = batteryPercentage;
    }

    public int getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.mBatteryVoltage = batteryVoltage;
    }

    public long getDiscoveryTime() {
        return mDiscoveryTime;
    }

    /**
     * Orders beacons by descending RSSI, so the strongest signal comes first.
     *
     * @param another the beacon to compare to this instance.
     * @return -1 if this beacon has the stronger signal, 1 if it has the weaker
     * signal, 0 if both are equal.
     */
    @Override
    public int compareTo(@NonNull NVBeacon another) {
        if(getRssi() > another.getRssi()){
            return -1;
        }
        else if(getRssi() < another.getRssi()){
            return 1;
        }

        return 0;
    }

    public BeaconPosition getPosition(){
        return mPosition;
    }

    public void setPosition(LocationMap map){
        // Looks the position up by this beacon's toString text, which the subclasses define as
        // their identifiers joined with colons; hasValidPosition then reports whether the lookup
        // produced one.
        mPosition = (BeaconPosition) map.getPositionFromString(toString());
    }

    public boolean hasValidPosition(){
        return mPosition != null;
    }

    @Override
    public String getBluetoothName() {
        // Missing names and names with non-ASCII characters are both reported as null.
        if(mBluetoothName == null || !Utils.isPureAscii(mBluetoothName))
            return null;

        return mBluetoothName;
    }

    public String getBeaconColor() {
        return mBeaconColor;
    }

    public void setBeaconColor(String beaconColor) {
        mBeaconColor = beaconColor;
    }

}
