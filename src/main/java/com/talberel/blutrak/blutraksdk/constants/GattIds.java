/*
 * Collects the Bluetooth GATT UUIDs for services, characteristics and one descriptor. It then
 * exposes them again under role names such as CONTROL_SERVICE or RING_SERVICE, which refer to the
 * same UUID objects. Every id has the form 0000xxxx-0000-1000-8000-00805f9b34fb, a 16-bit value
 * inside the Bluetooth base UUID.
 */
package com.talberel.blutrak.blutraksdk.constants;

import java.util.UUID;

public class GattIds {

    /**
     * These are Bluetooth SIG assigned numbers: 0x1802 is the Immediate Alert service and 0x2A06
     * is Alert Level. 0x2902 is the Client Characteristic Configuration descriptor, which is
     * written to enable notifications.
     */
    public static final UUID immediateAlertService = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID alertLevelCharacteristic = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID proprietaryService = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID proprietaryNotifyCharacteristic = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID proprietaryWriteCharacteristic = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2A19 Battery Level and 0x180F Battery Service are SIG-assigned. UUID.fromString ignores
     * hex case, so the uppercase F gives the same UUID as a lowercase string.
     */
    public static final UUID batteryLevelCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID linkLossService = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

    public static final UUID dataCharacteristic = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID dataService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * Uses the same string as immediateAlertService, so the two compare equal with equals.
     */
    public static final UUID immediateAlertServiceAlias = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    public static final UUID proprietaryCommandCharacteristic = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The names BlutrakDeviceConnection uses, on the ids above. */
    public static final UUID CONTROL_SERVICE = proprietaryService;
    public static final UUID PAIRING_CHARACTERISTIC = proprietaryWriteCharacteristic;
    public static final UUID PAIRING_STATUS_CHARACTERISTIC = proprietaryNotifyCharacteristic;
    public static final UUID FIRMWARE_VERSION_CHARACTERISTIC = proprietaryCommandCharacteristic;
    public static final UUID RING_SERVICE = immediateAlertService;
    public static final UUID SLEEP_SERVICE = linkLossService;
    public static final UUID COMMAND_CHARACTERISTIC = alertLevelCharacteristic;
    public static final UUID BATTERY_SERVICE = batteryService;
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = batteryLevelCharacteristic;
    public static final UUID KEY_PRESS_SERVICE = dataService;
    public static final UUID KEY_PRESS_CHARACTERISTIC = dataCharacteristic;
}
