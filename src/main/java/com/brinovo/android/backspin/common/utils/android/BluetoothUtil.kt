package com.brinovo.android.backspin.common.utils.android

import android.bluetooth.BluetoothAdapter
import java.nio.ByteBuffer
import java.util.UUID

object BluetoothUtil {

    /** The device has a Bluetooth adapter. */
    @JvmStatic
    fun isBluetoothAvailable(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    /** The device has a Bluetooth adapter and it is switched on. */
    @JvmStatic
    fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /** 16 bytes, most significant first. */
    @JvmStatic
    fun toUuid(bytes: ByteArray): UUID {
        val buffer = ByteBuffer.wrap(bytes)
        return UUID(buffer.long, buffer.long)
    }

    /** Two bytes, big endian, unsigned. */
    @JvmStatic
    fun getIntFrom2ByteArray(bytes: ByteArray): Int = (getIntFromByte(bytes[0]) shl 8) or getIntFromByte(bytes[1])

    @JvmStatic
    fun getIntFromByte(b: Byte): Int = b.toInt() and 0xFF
}
