/*
 * Beacon format parsed with three identifiers and a power byte; its toString joins the three
 * identifiers with colons and serves as the key for the map position lookup.
 */
package at.newvoice.mobicall.beacon.format;

import android.os.Parcel;

import java.io.Serializable;

import org.altbeacon.beacon.Beacon;

public class NViBeacon extends NVBeacon implements Serializable {

    public static final int NV_BEACON_MANUFACTURER = 0x004c; //76
    /**
     * AltBeacon layout: a matched prefix, a 16-byte identifier, two 2-byte identifiers and a power
     * byte, with no data fields.
     */
    public static final String NV_BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final long serialVersionUID = 1L;

    public NViBeacon(){

    }

    public NViBeacon(Beacon beacon){
        super(beacon);
    }

    public NViBeacon(Parcel in){
        super(in);
    }

    @Override
    public String getManufacturerName() {
        return "Apple, Inc";
    }

    @Override
    public String toString() {
        return String.valueOf(mIdentifiers.get(0)) + ":" + String.valueOf(mIdentifiers.get(1)) + ":" + String.valueOf(mIdentifiers.get(2));
    }

}
