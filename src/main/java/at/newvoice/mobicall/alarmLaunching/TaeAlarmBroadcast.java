/*
 * Defines integer codes for alarm trigger types and location requirements and sends them as a
 * broadcast with action NV_BROADCAST_TAE, limited to this app's package. Callers pass a trigger
 * type, either alone, which means no location requirement, or as a launch message whose text
 * fields are parsed to integers. Every path ends in the private send, which adds both values as
 * int extras. isTaeTypeAnEmergencyButtonPress sorts the trigger codes into button presses and all
 * others.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MSGLaunchables;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;

public class TaeAlarmBroadcast
{
	/**
	 * Private constructor, since only the static members are used.
	 */
	private TaeAlarmBroadcast()
	{
	}

	public static final String NV_BROADCAST_TAE               = "NV_BROADCAST_TAE";
	public static final String NV_BROADCAST_TAE_TYPE          = "NV_BROADCAST_TAE_TYPE";
	public static final String NV_BROADCAST_TAE_LOC_TYPE      = "NV_BROADCAST_TAE_LOCATION";
	/**
	 * Each RECOVERY code further down equals its non-recovery counterpart plus 100, for example
	 * 130 and 230.
	 */
	public static final int LAUNCH_EMERGENCY_BUTTON           = 100;
	public static final int LAUNCH_LOSS_OF_VERTICALITY        = 101;
	public static final int LAUNCH_FALL_IMPACT                = 102;
	public static final int LAUNCH_NO_MOVEMENT                = 103;
	public static final int LAUNCH_PULL_CORD                  = 104;
	public static final int LAUNCH_BLE_BUTTON_SINGLE_CLICK    = 150;
	public static final int LAUNCH_BLE_BUTTON_DOUBLE_CLICK    = 151;
	public static final int LAUNCH_BLE_BUTTON_LONG_CLICK      = 152;
	public static final int LAUNCH_VOL_BTN_UP_LONG_PRESS      = 153;
	public static final int LAUNCH_VOL_BTN_DOWN_LONG_PRESS    = 154;
	public static final int LAUNCH_VOL_BTN_UP_SHORT_PRESS     = 155;
	public static final int LAUNCH_VOL_BTN_DOWN_SHORT_PRESS   = 156;
	public static final int LAUNCH_FLIC_SINGLE_PRESS          = 157;
	public static final int LAUNCH_FLIC_DOUBLE_PRESS          = 158;
	public static final int LAUNCH_FLIC_LONG_PRESS            = 159;
	public static final int LAUNCH_BLUTRAK_SINGLE_PRESS       = 160;
	public static final int LAUNCH_BLUTRAK_LONG_PRESS         = 161;
	public static final int LAUNCH_RED_BUTTON_SINGLE_PRESS    = 162;
	public static final int LAUNCH_RED_BUTTON_DOUBLE_PRESS    = 163;
	public static final int LAUNCH_RED_BUTTON_LONG_PRESS      = 164;


	public static final int LAUNCH_VERSITY_CUSTOM1_DOUBLE_PRESS = 167;
	public static final int LAUNCH_VERSITY_CUSTOM1_LONG_PRESS   = 168;
	public static final int LAUNCH_VERSITY_CUSTOM2_DOUBLE_PRESS = 169;
	public static final int LAUNCH_VERSITY_CUSTOM2_LONG_PRESS   = 170;
	public static final int LAUNCH_VERSITY_CUSTOM3_DOUBLE_PRESS = 171;
	public static final int LAUNCH_VERSITY_CUSTOM3_LONG_PRESS   = 172;
	public static final int LAUNCH_VERSITY_CUSTOM4_DOUBLE_PRESS = 173;
	public static final int LAUNCH_VERSITY_CUSTOM4_LONG_PRESS   = 174;

	public static final int LAUNCH_LOCK_SCREEN_RED_BUTTON      = 130;
	public static final int LAUNCH_LOCK_SCREEN_GREEN_BUTTON    = 131;
	public static final int LAUNCH_SHAKE_DETECTED              = 132;

	public static final int LAUNCH_BATTERY_LOW     = 400;
	public static final int LAUNCH_NFC_TAG_SCANNED = 300;

	public static final int LAUNCH_RECOVERY_EMERGENCY_BUTTON            = 200;
	public static final int LAUNCH_RECOVERY_LOSS_OF_VERTICALITY         = 201;
	public static final int LAUNCH_RECOVERY_FALL_IMPACT                 = 202;
	public static final int LAUNCH_RECOVERY_NO_MOVEMENT                 = 203;
	public static final int LAUNCH_RECOVERY_PULL_CORD                   = 204;
	public static final int LAUNCH_RECOVERY_LOCK_SCREEN_RED_BUTTON      = 230;
	public static final int LAUNCH_RECOVERY_LOCK_SCREEN_GREEN_BUTTON    = 231;
	public static final int LAUNCH_RECOVERY_SHAKE_DETECTED              = 232;

	/**
	 * Location requirement codes; -1 is what send(int, Context) passes when the caller gives none.
	 */
	public static final int LOCATION_TYPE_NO_REQUIREMENTS = -1;
	public static final int LOCATION_TYPE_BEACON          = 0;
	public static final int LOCATION_TYPE_GPS             = 1;
	public static final int LOCATION_TYPE_WIFI_SSID       = 2;
	public static final int LOCATION_TYPE_WIFI_MAC        = 3;
	public static final int LOCATION_TYPE_WIFI_GSM        = 4;
	public static final int LOCATION_TYPE_WIFI_IP         = 5;

	public static void send( int taeType, Context context)
	{
		send( taeType, LOCATION_TYPE_NO_REQUIREMENTS, context );
	}

	public static void send( MSGLaunchables.Launch launchMessage, Context context)
	{
		// A null MESSAGE falls back to "0", which equals LOCATION_TYPE_BEACON and not
		// LOCATION_TYPE_NO_REQUIREMENTS.
		String intValue = StringUtils.nonNullString( launchMessage.MESSAGE, "0" );
		int locationType = Integer.parseInt( intValue );
		// Non-numeric text in MESSAGE or NUMBER makes parseInt throw NumberFormatException, and
		// nothing here catches it.
		int alarmType = Integer.parseInt( launchMessage.NUMBER );
		send( alarmType, locationType, context );
	}

	private static void send( int taeType, int locationType, Context context)
	{
		L.d( "Sending Alarm broadcast for tae " + taeType );
		Intent broadcastIntent = new Intent( NV_BROADCAST_TAE);
		// Restricts delivery to this app's package; the package name comes from
		// NApplication.CONTEXT, not from the context passed in.
		broadcastIntent.setPackage( NApplication.CONTEXT.getPackageName());
		// Receivers have to read both extras as ints under NV_BROADCAST_TAE_TYPE and
		// NV_BROADCAST_TAE_LOC_TYPE.
		broadcastIntent.putExtra( NV_BROADCAST_TAE_TYPE, taeType );
		broadcastIntent.putExtra( NV_BROADCAST_TAE_LOC_TYPE, locationType );
		context.sendBroadcast( broadcastIntent );
	}

	public static boolean isTaeTypeAnEmergencyButtonPress( int alarmType )
	{
		// True for the emergency button and the BLE, volume, Flic, Blutrak and red-button codes;
		// lock-screen, shake, versity custom, sensor, NFC, battery and recovery codes give false.
		// For example, 162 gives true and 130 gives false.
		switch( alarmType )
		{
			case LAUNCH_EMERGENCY_BUTTON:
			case LAUNCH_BLE_BUTTON_SINGLE_CLICK:
			case LAUNCH_BLE_BUTTON_DOUBLE_CLICK:
			case LAUNCH_BLE_BUTTON_LONG_CLICK:
			case LAUNCH_VOL_BTN_DOWN_LONG_PRESS:
			case LAUNCH_VOL_BTN_UP_LONG_PRESS:
			case LAUNCH_VOL_BTN_DOWN_SHORT_PRESS:
			case LAUNCH_VOL_BTN_UP_SHORT_PRESS:
			case LAUNCH_FLIC_LONG_PRESS:
			case LAUNCH_FLIC_DOUBLE_PRESS:
			case LAUNCH_FLIC_SINGLE_PRESS:
			case LAUNCH_BLUTRAK_SINGLE_PRESS:
			case LAUNCH_BLUTRAK_LONG_PRESS:
			case LAUNCH_RED_BUTTON_SINGLE_PRESS:
			case LAUNCH_RED_BUTTON_DOUBLE_PRESS:
			case LAUNCH_RED_BUTTON_LONG_PRESS:
				return true;
		}
		return false;
	}
}
