// Stand-in for the AltBeacon library: the called members only. A layout is a comma list of terms
// over the advertisement's data, which starts with its two-byte company id (manufacturer data) or
// 16-bit service UUID (service data), little-endian:
//   m:a-b=hex  bytes that must match (the beacon type code)   s:a-b=hex  service UUID
//   i:a-b      identifier (suffix v: up to the end, l: little-endian)
//   p:a-b[:n]  signed tx power byte, plus n                   d:a-b      data field
//   x          extra frame: its data fields go to the beacon of the same address
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconParser {
    public static final String EDDYSTONE_UID_LAYOUT = "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";
    public static final String EDDYSTONE_TLM_LAYOUT = "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15";
    public static final String EDDYSTONE_URL_LAYOUT = "s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v";

    private final String mIdentifier;
    private final List<int[]> mIdTerms = new ArrayList<>();   // start, end, littleEndian, variable
    private final List<int[]> mDataTerms = new ArrayList<>(); // start, end, littleEndian
    private int[] mMatch;   // start, end
    private byte[] mMatchValue;
    private int[] mService; // start, end
    private byte[] mServiceValue;
    private int[] mPower;   // start, end, adjust
    private boolean mExtraFrame;

    public BeaconParser() {
        this(null);
    }

    public BeaconParser(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            term = term.trim();
            if (term.equals("x")) {
                mExtraFrame = true;
                continue;
            }
            String[] parts = term.split(":");
            String[] range = parts[1].split("=")[0].split("-");
            String endText = range[1].replaceAll("[^0-9]", "");
            int start = Integer.parseInt(range[0]);
            int end = Integer.parseInt(endText);
            int le = range[1].contains("l") ? 1 : 0;
            switch (parts[0]) {
                case "m":
                    mMatch = new int[]{start, end};
                    mMatchValue = Identifier.hexToBytes(parts[1].split("=")[1]);
                    break;
                case "s":
                    mService = new int[]{start, end};
                    mServiceValue = Identifier.hexToBytes(parts[1].split("=")[1]);
                    break;
                case "i":
                    mIdTerms.add(new int[]{start, end, le, range[1].contains("v") ? 1 : 0});
                    break;
                case "p":
                    mPower = new int[]{start, end, parts.length > 2 ? Integer.parseInt(parts[2]) : 0};
                    break;
                case "d":
                    mDataTerms.add(new int[]{start, end, le});
                    break;
                default:
                    throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            }
        }
        return this;
    }

    boolean isServiceLayout() {
        return mService != null;
    }

    boolean isExtraFrame() {
        return mExtraFrame;
    }

    /**
     * Parses one advertisement block (two id bytes, then the payload); null when the layout does not
     * match.
     */
    Beacon fromScanData(byte[] data, int rssi, String address, String name) {
        if (mMatch == null || data.length <= mMatch[1]) {
            return null;
        }
        if (mService != null && !matches(data, mService[0], reverse(mServiceValue))) {
            return null;
        }
        if (!matches(data, mMatch[0], mMatchValue)) {
            return null;
        }
        Beacon beacon = new Beacon();
        for (int[] t : mIdTerms) {
            int end = t[3] == 1 ? data.length - 1 : t[1];
            if (end >= data.length) {
                return null;
            }
            beacon.mIdentifiers.add(Identifier.fromBytes(data, t[0], end + 1, t[2] == 1));
        }
        for (int[] t : mDataTerms) {
            if (t[1] >= data.length) {
                return null;
            }
            beacon.mDataFields.add(toLong(data, t[0], t[1], t[2] == 1));
        }
        if (mPower != null && mPower[0] < data.length) {
            beacon.mTxPower = data[mPower[0]] + mPower[2];
        }
        beacon.mManufacturer = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        beacon.mServiceUuid = mService != null ? beacon.mManufacturer : -1;
        beacon.mBeaconTypeCode = (int) toLong(data, mMatch[0], mMatch[1], false);
        beacon.mRssi = rssi;
        beacon.mBluetoothAddress = address;
        beacon.mBluetoothName = name;
        beacon.mParserIdentifier = mIdentifier;
        return beacon;
    }

    /** The payload after the two id bytes that advertises the given beacon in this layout. */
    byte[] toPayload(Beacon beacon) {
        int last = mMatch[1];
        for (int[] t : mIdTerms) last = Math.max(last, t[1]);
        for (int[] t : mDataTerms) last = Math.max(last, t[1]);
        if (mPower != null) last = Math.max(last, mPower[1]);
        byte[] out = new byte[last + 1];
        System.arraycopy(mMatchValue, 0, out, mMatch[0], mMatchValue.length);
        for (int i = 0; i < mIdTerms.size() && i < beacon.mIdentifiers.size(); i++) {
            int[] t = mIdTerms.get(i);
            byte[] id = beacon.mIdentifiers.get(i).toByteArray();
            int len = t[1] - t[0] + 1;
            System.arraycopy(id, Math.max(0, id.length - len), out, t[0] + Math.max(0, len - id.length), Math.min(len, id.length));
        }
        for (int i = 0; i < mDataTerms.size() && i < beacon.mDataFields.size(); i++) {
            int[] t = mDataTerms.get(i);
            long v = beacon.mDataFields.get(i);
            for (int b = t[1]; b >= t[0]; b--, v >>= 8) out[b] = (byte) v;
        }
        if (mPower != null) {
            out[mPower[0]] = (byte) (beacon.mTxPower - mPower[2]);
        }
        byte[] payload = new byte[out.length - 2];
        System.arraycopy(out, 2, payload, 0, payload.length);
        return payload;
    }

    private static boolean matches(byte[] data, int start, byte[] value) {
        if (start + value.length > data.length) {
            return false;
        }
        for (int i = 0; i < value.length; i++) {
            if (data[start + i] != value[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] reverse(byte[] value) {
        byte[] out = new byte[value.length];
        for (int i = 0; i < value.length; i++) out[i] = value[value.length - 1 - i];
        return out;
    }

    private static long toLong(byte[] data, int start, int end, boolean littleEndian) {
        long v = 0;
        for (int i = 0; i <= end - start; i++) {
            int b = data[littleEndian ? end - i : start + i] & 0xff;
            v = (v << 8) | b;
        }
        return v;
    }
}
