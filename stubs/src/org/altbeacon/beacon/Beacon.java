// Stand-in for the AltBeacon library: the called members only. One beacon as parsed from an
// advertisement by a BeaconParser.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.distance.DistanceCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Beacon implements Parcelable, Serializable {
    private static DistanceCalculator sDistanceCalculator;

    protected List<Identifier> mIdentifiers = new ArrayList<>();
    protected List<Long> mDataFields = new ArrayList<>();
    protected List<Long> mExtraDataFields = new ArrayList<>();
    protected Double mDistance;
    protected Double mRunningAverageRssi;
    protected int mRssi;
    protected int mTxPower;
    protected String mBluetoothAddress;
    protected String mBluetoothName;
    protected int mBeaconTypeCode;
    protected int mServiceUuid = -1;
    protected int mManufacturer;
    protected String mParserIdentifier;

    public static void setDistanceCalculator(DistanceCalculator calculator) {
        sDistanceCalculator = calculator;
    }

    protected Beacon() {
    }

    protected Beacon(Beacon other) {
        mIdentifiers = new ArrayList<>(other.mIdentifiers);
        mDataFields = new ArrayList<>(other.mDataFields);
        mExtraDataFields = new ArrayList<>(other.mExtraDataFields);
        mDistance = other.mDistance;
        mRunningAverageRssi = other.mRunningAverageRssi;
        mRssi = other.mRssi;
        mTxPower = other.mTxPower;
        mBluetoothAddress = other.mBluetoothAddress;
        mBluetoothName = other.mBluetoothName;
        mBeaconTypeCode = other.mBeaconTypeCode;
        mServiceUuid = other.mServiceUuid;
        mManufacturer = other.mManufacturer;
        mParserIdentifier = other.mParserIdentifier;
    }

    protected Beacon(Parcel in) {
        int ids = in.readInt();
        for (int i = 0; i < ids; i++) {
            mIdentifiers.add(Identifier.parse(in.readString()));
        }
        readLongs(in, mDataFields);
        readLongs(in, mExtraDataFields);
        mRssi = in.readInt();
        mTxPower = in.readInt();
        mBluetoothAddress = in.readString();
        mBluetoothName = in.readString();
        mBeaconTypeCode = in.readInt();
        mServiceUuid = in.readInt();
        mManufacturer = in.readInt();
        mParserIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // AltBeacon also parcels the distance and the running-average RSSI. This stub writes
        // neither, so a copy read back through Beacon(Parcel) computes its distance again from the
        // last RSSI. The reads in Beacon(Parcel) must stay in this exact order.
        out.writeInt(mIdentifiers.size());
        for (Identifier id : mIdentifiers) {
            out.writeString(id.toHexString());
        }
        writeLongs(out, mDataFields);
        writeLongs(out, mExtraDataFields);
        out.writeInt(mRssi);
        out.writeInt(mTxPower);
        out.writeString(mBluetoothAddress);
        out.writeString(mBluetoothName);
        out.writeInt(mBeaconTypeCode);
        out.writeInt(mServiceUuid);
        out.writeInt(mManufacturer);
        out.writeString(mParserIdentifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static void readLongs(Parcel in, List<Long> into) {
        int n = in.readInt();
        for (int i = 0; i < n; i++) into.add(in.readLong());
    }

    private static void writeLongs(Parcel out, List<Long> values) {
        out.writeInt(values.size());
        for (Long v : values) out.writeLong(v);
    }

    public Identifier getId1() {
        return mIdentifiers.get(0);
    }

    public Identifier getId2() {
        return mIdentifiers.get(1);
    }

    public Identifier getId3() {
        return mIdentifiers.get(2);
    }

    public Identifier getIdentifier(int i) {
        return mIdentifiers.get(i);
    }

    public List<Identifier> getIdentifiers() {
        return mIdentifiers;
    }

    public List<Long> getDataFields() {
        return mDataFields;
    }

    public List<Long> getExtraDataFields() {
        return mExtraDataFields;
    }

    /** Distance in metres from the running average RSSI when there is one, else the last RSSI. */
    public double getDistance() {
        // With no distance calculator set, AltBeacon logs an error and gives -1.0. This stub
        // instead falls back to 10^((txPower - rssi) / 20), so txPower -59 and RSSI -79 give
        // 10^(20/20) = 10 metres. The first result is kept in mDistance, so later RSSI changes do
        // not move it.
        if (mDistance == null) {
            double rssi = mRunningAverageRssi != null ? mRunningAverageRssi : mRssi;
            mDistance = sDistanceCalculator != null ? sDistanceCalculator.calculateDistance(mTxPower, rssi)
                    : Math.pow(10.0, (mTxPower - rssi) / 20.0);
        }
        return mDistance;
    }

    public double getRunningAverageRssi() {
        return mRunningAverageRssi != null ? mRunningAverageRssi : mRssi;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public int getBeaconTypeCode() {
        return mBeaconTypeCode;
    }

    public int getServiceUuid() {
        return mServiceUuid;
    }

    public int getManufacturer() {
        return mManufacturer;
    }

    public String getParserIdentifier() {
        return mParserIdentifier;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            sb.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(mIdentifiers.get(i));
        }
        return sb.toString();
    }

    public static class Builder {
        private final Beacon mBeacon = new Beacon();

        public Builder setId1(String id) {
            return setId(0, id);
        }

        public Builder setId2(String id) {
            return setId(1, id);
        }

        public Builder setId3(String id) {
            return setId(2, id);
        }

        private Builder setId(int index, String id) {
            while (mBeacon.mIdentifiers.size() <= index) mBeacon.mIdentifiers.add(null);
            mBeacon.mIdentifiers.set(index, Identifier.parse(id));
            return this;
        }

        public Builder setManufacturer(int manufacturer) {
            mBeacon.mManufacturer = manufacturer;
            return this;
        }

        public Builder setTxPower(int txPower) {
            mBeacon.mTxPower = txPower;
            return this;
        }

        public Builder setRssi(int rssi) {
            mBeacon.mRssi = rssi;
            return this;
        }

        public Builder setBluetoothAddress(String address) {
            mBeacon.mBluetoothAddress = address;
            return this;
        }

        public Builder setBluetoothName(String name) {
            mBeacon.mBluetoothName = name;
            return this;
        }

        public Builder setDataFields(List<Long> dataFields) {
            mBeacon.mDataFields = new ArrayList<>(dataFields);
            return this;
        }

        public Beacon build() {
            return new Beacon(mBeacon);
        }
    }
}
