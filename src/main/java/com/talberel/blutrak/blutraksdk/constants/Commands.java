package com.talberel.blutrak.blutraksdk.constants;

/**
 * These arrays are shared across all callers and final does not freeze their contents, so never
 * write into them.
 */
public class Commands {

    public static final byte[] headerBytes = new byte[] {-95,-94,-93,-92};
    public static final byte[] codeZero = new byte[] {0};
    public static final byte[] codeOne = new byte[] {1};
    public static final byte[] codeTwo = new byte[] {2};
    public static final byte[] codeThree = new byte[] {3};

    /** The names BlutrakDeviceConnection writes: the pairing code is the header, ring and sleep are alert levels. */
    public static final byte[] PAIRING_CODE = headerBytes;
    public static final byte[] RING_ON = codeTwo;
    public static final byte[] RING_OFF = codeZero;
    public static final byte[] SLEEP = codeThree;
}
