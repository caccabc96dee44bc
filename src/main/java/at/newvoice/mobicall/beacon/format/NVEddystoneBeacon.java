/*
 * Beacon variant whose namespace and instance ids are the first two identifiers and whose
 * telemetry values come from the library's extra data fields. Each telemetry getter returns 0 when
 * no extra data was received. Temperature is decoded from a fixed-point value and cached after the
 * first read.
 */
package at.newvoice.mobicall.beacon.format;

import android.os.Parcel;

import java.io.Serializable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;

public class NVEddystoneBeacon extends NVBeacon implements Serializable {

    public static final int NV_BEACON_MANUFACTURER = 0xfeaa; //65194
    private static final long serialVersionUID = 1L;
    /**
     * -100 is the "not yet decoded" marker that getTemperature checks.
     */
    private float mTemperature = -100.0f;

    public NVEddystoneBeacon(){

    }

    public NVEddystoneBeacon(Beacon beacon){
        super(beacon);
    }

    public NVEddystoneBeacon(Parcel in){
        super(in);
    }

    @Override
    public String getManufacturerName() {
        return "Google Inc";
    }

    public boolean hasTelemetryData(){
        return !mExtraDataFields.isEmpty();
    }

    public long getTelemetryVersion(){
        // Extra data indexes read here and below: 0 version, 1 battery millivolts, 2 temperature,
        // 3 PDU count, 4 uptime.
        if(mExtraDataFields.isEmpty()) return 0;

        return mExtraDataFields.get(0);
    }

    public long getBatteryMilliVolts(){
        if(mExtraDataFields.isEmpty()) return 0;

        return mExtraDataFields.get(1);
    }

    public long getPduCount(){
        if(mExtraDataFields.isEmpty()) return 0;

        return mExtraDataFields.get(3);
    }

    public long getUptime(){
        if(mExtraDataFields.isEmpty()) return 0;

        return mExtraDataFields.get(4);
    }

    public Identifier getNamespaceId(){
        return getId1();
    }

    public Identifier getInstanceId(){
        return getId2();
    }

    public float getTemperature(){
        if(mExtraDataFields.isEmpty()) return 0;

        if(mTemperature == -100){
            long t = mExtraDataFields.get(2);

            // Bytes come out least significant first, so b[1] holds the signed whole degrees and
            // b[0] the fraction in 1/256ths. For t = 0x1880, b[0] = 0x80 and b[1] = 0x18, giving
            // 24 + 128/256 = 24.5.
            byte[] b = longToBytes(t, 2);
            mTemperature = b[1] + (b[0] & 0xff) / 256.0f;
        }

        return mTemperature;
    }

    private byte[] longToBytes(long x, int bytes) {
        byte[] buffer = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            buffer[i] = (byte) (x & 0xFF);
            x >>= 8;
        }
        return buffer;
    }

    @Override
    public Identifier getId3() {
        // This format has no third identifier, so this always reports none.
        return null;
    }

    @Override
    public String toString() {
        // Namespace and instance id joined by a colon; NVBeacon.setPosition uses this as the
        // lookup key.
        return String.valueOf(mIdentifiers.get(0)) + ":" + String.valueOf(mIdentifiers.get(1));
    }
}
