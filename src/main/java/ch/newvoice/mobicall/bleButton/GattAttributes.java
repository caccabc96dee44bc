/*
 * Holds the UUID strings and byte values that BleButtonService uses to find the button's services
 * and characteristics and to write to them, plus a table from UUID string to readable name. The
 * static block fills the table once, and lookup reads it.
 */
package ch.newvoice.mobicall.bleButton;

import java.util.HashMap;

public class GattAttributes {

	/**
	 * Keys are the exact lowercase strings below; lookup compares strings, not UUID values.
	 */
	private static HashMap<String, String> attributes = new HashMap<>();

	/**
	 * Not entered in the name table, so lookup returns the default for it.
	 */
	static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	static String VSN_GATT_SERVICE = "fffffff0-00f7-4000-b000-000000000000";
	static String BUTTON_VERIFICATION_CHARACTERISTIC = "fffffff5-00f7-4000-b000-000000000000";
	static String BUTTON_NOTIFICATION_CHARACTERISTIC = "fffffff4-00f7-4000-b000-000000000000";
	static String BUTTON_LONG_PRESS_ACK_CHARACTERISTIC = "fffffff3-00f7-4000-b000-000000000000";
	/**
	 * Written by setCharacteristicNotification: the first to the verification characteristic, the
	 * other two to the long press ACK characteristic.
	 */
	final static byte[] APP_VERIFICATION_VALUE = new byte[]{(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF};
	final static byte[] LONG_PRESS_ACK_BUZZ_AND_FLASH_RED_GREEN_VALUE = new byte[]{(byte) 0x01};
	final static byte[] LONG_PRESS_CLEAR_ACK_BUZZ_AND_FLASH_RED_GREEN_VALUE = new byte[]{(byte) 0x00};

	static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	static String BATTERY_CHARACTERISTIC = "00002a19-0000-1000-8000-00805f9b34fb";

	static {
		//Services.
		attributes.put(VSN_GATT_SERVICE, "VSN GATT Service");

		//Characteristics.
		attributes.put(BUTTON_VERIFICATION_CHARACTERISTIC, "V.BTTN Verification");
		attributes.put(BUTTON_NOTIFICATION_CHARACTERISTIC, "Notification Characteristic");
		attributes.put(BUTTON_LONG_PRESS_ACK_CHARACTERISTIC, "Long button press ACK");

		attributes.put(BATTERY_SERVICE, "Battery Service");
		attributes.put(BATTERY_CHARACTERISTIC, "Battery Characteristic");


	}

	/**
	 * Returns defaultName for any string that is not a key; UUID.toString() output is lowercase
	 * and matches, while an upper-case form of the same UUID does not.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
