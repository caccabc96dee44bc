/* Stand-in for play-services-wearable's Asset (not served): a blob carried inside a data item. */
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) throw new IllegalArgumentException("Asset data cannot be null");
        return new Asset(assetData);
    }

    public byte[] getData() {
        return data;
    }
}
