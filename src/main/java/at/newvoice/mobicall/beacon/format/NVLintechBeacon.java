/*
 * Beacon format whose advertisement carries one extra data byte that packs a 3-bit transmit power
 * level and a 5-bit battery level. The bit helpers extract a bit range from that byte, and the
 * overrides of getBatteryPercentage and getTxPower decode it on each call instead of using stored
 * values.
 */
package at.newvoice.mobicall.beacon.format;

import android.os.Parcel;

import java.io.Serializable;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;

public class NVLintechBeacon extends NVBeacon implements Serializable {

    public static final int NV_BEACON_MANUFACTURER = 0x0144; //324
    /**
     * AltBeacon layout: a matched prefix, three identifiers, a power byte and one data byte at
     * offset 25, which is read back through getDataFields.
     */
    public static final String NV_BEACON_LAYOUT = "m:2-3=ff03,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
    private static final long serialVersionUID = 1L;
    /**
     * Indexed by the 3-bit power level from the data byte, 0 to 7, so every possible level has an
     * entry.
     */
    private int[] mPowerLvl = {-18, -14, -10, -6, -2, 2, 6, 8};

    public NVLintechBeacon(){

    }

    public NVLintechBeacon(Beacon beacon){
        super(beacon);
    }

    public NVLintechBeacon(Parcel in){
        super(in);
    }

    public String getManufacturerName() {
        return "Lintech GmbH";
    }

    /**
     * Index i holds bit i, so the least significant bit sits at index 0.
     */
    private boolean[] getBitArray(int hex) {
        boolean[] bits = new boolean[8];

        for(int i = 7; i >= 0; i--) {
            bits[i] = (hex & (1 << i)) != 0;
        }

        return bits;
    }

    private int getIntFromBitArray(boolean[] bools) {
        int ret = 0;

        for(boolean b : bools) {
            ret <<= 1;
            ret += b ? 1 : 0;
        }

        return (ret);
    }

    /**
     * Takes bits from up to but not including to, then reverses them so the highest bit comes
     * first for getIntFromBitArray; the result equals hex shifted right by from and masked to to -
     * from bits. Example: getBits(0xFA, 3, 8) reads 11111, which is 31.
     */
    private int getBits(int hex, int from, int to){
        boolean b[] = getBitArray(hex);
        b = Arrays.copyOfRange(b, from, to);
        reverse(b);
        return getIntFromBitArray(b);
    }

    private void reverse(boolean array[]) {
        for (int i = 0; i < array.length / 2; i++) {
            boolean temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }
    }

    @Override
    public int getBatteryPercentage(){
        int dataField = getDataFields().get(0).intValue();
        int value = getBits(dataField, 3, 8);

        // bits 3..7 hold the battery level, so the maximum value is 31
        float numOfBits = 8 - 3;
        float maxNumber = (float) (Math.pow(2, numOfBits) - 1);

        // Scales 0..31 to 0..100 and truncates, so a value of 15 gives 48.
        int percentage = (int)((value/maxNumber) * 100);

        return percentage;
    }

    @Override
    public int getTxPower(){
        int dataField = getDataFields().get(0).intValue();
        // For data byte 0xFA the low three bits are 010, which gives level 2 and -10 dBm.
        int pwLvl = getBits(dataField, 0, 3);

        return mPowerLvl[pwLvl];
    }

}
