/*
 * Gathers device facts for the app: keyguard lock state, a cached Android ID, a network
 * interface's MAC address, the maximum heap, a display name for the device, a label for the active
 * connection and the real screen size. unmutePhone and undoUnmutePhone work as a pair through the
 * static fields m_previousRingerMode and previousRingerVolume, where -1 means nothing is saved.
 * unmutePhone records the ringer state before forcing it audible, and undoUnmutePhone restores
 * that state and clears the fields, so an undo only has an effect after an unmute. Several methods
 * read NApplication.CONTEXT rather than a passed context, so that must be set before they run.
 */
package ch.newvoice.mobicall.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {

    private DeviceUtils() {}

    /**
     * Filled on the first successful lookup. If the lookup gives null, it stays null, so the next
     * getAndroidId call tries again.
     */
    private static String android_id;

    /**
     * True only while the keyguard is in restricted input mode; a missing KeyguardManager counts
     * as unlocked.
     */
    public static boolean isPhoneLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM != null && myKM.inKeyguardRestrictedInputMode();
    }

    public static String getAndroidId() {
        if (android_id == null) {
            android_id = retrieveAndroidId();
        }

        return android_id;
    }

    /**
     * Reads secure settings on every call without caching; a SecurityException is logged and gives
     * null.
     */
    public static String retrieveAndroidId() {
        String result = null;
        try {
            result = Settings.Secure.getString(NApplication.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (SecurityException e) {
            L.i("MCALL", "Could not get android id: " + e);
        }
        return result;
    }

    /**
     * With a name, only that interface is checked, ignoring case. With null, every interface is
     * checked except loopback "lo" and names starting with "dummy". Each address byte becomes two
     * uppercase hex digits with no separator, so bytes 0x00 0x1a 0x2b give "001A2B".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String macFound = "unknown";

            for (NetworkInterface intf : interfaces) {
                boolean isEligible = interfaceName != null ?
                    intf.getName().equalsIgnoreCase(interfaceName) :
                    !intf.getName().equalsIgnoreCase("lo") && !intf.getName().matches("dummy.*");
                if (!isEligible)
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    continue;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X", aMac));
                }

                // An empty hardware address gives an empty string and is skipped.
                if (buf.toString().compareTo("") == 0)
                    continue;
                // An interface that is up is returned at once. A down one is only kept if nothing
                // was kept before, so an up interface later in the list still wins, and "unknown"
                // is returned when nothing qualifies.
                if (intf.isUp())
                    return buf.toString();
                if (macFound.equals("unknown"))
                    macFound = buf.toString();
            }

            return macFound;
        } catch (Exception ignored) {
        }

        // Legacy way:
        try {
            // Reached only when enumerating interfaces throws. It reads the sysfs address file of
            // the named interface, uppercased and trimmed, and any IOException gives "unknown".
            return FileUtils.loadFileAsString("/sys/class/net/" + interfaceName + "/address").toUpperCase(Locale.ENGLISH).trim();
        }
        catch (IOException ex) {
            return "unknown";
        }
    }

    /**
     * Maximum heap the VM will attempt to use, reported in megabytes.
     */
    public static int getDeviceHeapSizeMB() {
        long heapSizeMaxBytes = Runtime.getRuntime().maxMemory();
        return (int)heapSizeMaxBytes / (1024 * 1024);
    }

    /**
     * If the model already starts with the manufacturer string (case-sensitive), only the model is
     * shown, capitalized. Otherwise the capitalized manufacturer, a space and the raw model are
     * joined: manufacturer "abc" with model "X1" gives the capitalized "abc" followed by " X1".
     */
    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Ringer mode saved by unmutePhone for undoUnmutePhone; -1 when none is saved.
     */
    public static int m_previousRingerMode = -1;
    /**
     * Ring stream volume from before an alarm raised it; -1 when none is saved. unmutePhone only
     * writes it while it is negative, so a value saved earlier survives.
     */
    public static int previousRingerVolume = -1;

    /**
     * Gives "NO CONNECTION" unless the active network is connected or connecting. Otherwise it
     * gives "WiFi" for Wi-Fi, a generation label with a rough speed for known mobile types, and
     * "UNKNOWN" for unlisted mobile types and for other transports.
     */
    public static String getActiveConnectionType() {
        Context context = NApplication.CONTEXT;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        String connectionStatus = "NO CONNECTION";

        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {

            int activeNwType =  connectivityManager.getActiveNetworkInfo().getType();

            if (activeNwType ==  ConnectivityManager.TYPE_WIFI) {
                connectionStatus = "WiFi";
            } else if (activeNwType==  ConnectivityManager.TYPE_MOBILE) {
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = tm.getNetworkType();

                // Stays in effect for mobile network types that no case below matches.
                connectionStatus = "UNKNOWN";

                switch (networkType) {
                    case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
                        connectionStatus =  "1xRTT (~ 50-100 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
                        connectionStatus =  "CDMA (~ 14-64 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
                        connectionStatus =  "EDGE (~ 50-100 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
                        connectionStatus =  "EVDO rev. 0 (~ 400-1000 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
                        connectionStatus =  "EVDO rev. A (~ 600-1400 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
                        connectionStatus =  "EVDO rev. B (~ 5 Mbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
                        connectionStatus =  "GPRS (~ 100 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
                        connectionStatus =  "HSDPA (~ 2-14 Mbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
                        connectionStatus =  "HSPA (~ 700-1700 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
                        connectionStatus =  "HSUPA (~ 1-23 Mbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
                        connectionStatus =  "UMTS (~ 400-7000 kbps)";
                        break;
                    case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                        connectionStatus =  "iDen (~25 kbps)";
                        break;
                    // Inside DeviceUtils the simple name TelephonyManager refers to the nested
                    // class at the end of this file. Its three constants carry the same values as
                    // the platform's LTE, eHRPD and HSPA+ constants.
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        connectionStatus =  "eHRPD (~ 1-2 Mbps)";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        connectionStatus =  "HSPA+ (~ 10-20 Mbps)";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        connectionStatus =  "LTE (~ 10+ Mbps)";
                        break;
                }
            } else {
                connectionStatus = "UNKNOWN";
            }
        }
        return connectionStatus;
    }

    /**
     * Real metrics include system decorations such as the navigation bar, so this is the full
     * display size in pixels, width first, in the current rotation.
     */
    public static Pair<Integer, Integer> getResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display .getRealMetrics(outMetrics);

        return new Pair<>(outMetrics.widthPixels, outMetrics.heightPixels);
    }


    /**
     * Saves the ringer mode and, unless one is saved already, the ring volume, then forces normal
     * mode so an alarm is audible. From API 23 this needs Do Not Disturb policy access; without it
     * nothing changes. There the ring volume is kept, raised to 1 if it was 0. Below 23 the
     * volume jumps to the stream maximum.
     */
    public static void unmutePhone(Context context) {
        AudioManager myAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {
            if(NApplication.CONTEXT.getSystemNotificationManager().isNotificationAccessGranted()){
                m_previousRingerMode = myAudioManager.getRingerMode();

                // Despite its name, maxVolume holds the current ring volume on this path, not the
                // stream maximum.
                int maxVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                // A volume saved earlier, as MobiService does before it sets an alarm's volume,
                // is kept.
                if (previousRingerVolume < 0)
                    previousRingerVolume = maxVolume;
                // Normal ringer mode with a volume of 0 would still be silent. A volume of 0 is
                // therefore set to 1, and a volume of 5 stays 5.
                if (maxVolume == 0) {
                    L.v( "Current volume was minimum. Set it to at least one " +
                            "so the user can hear the Alarm!");
                    maxVolume = 1;
                }

                myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                myAudioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_PLAY_SOUND);
            }else{
                L.e("We have no permission to change Do Not Disturb State!" +
                        " If Phone is muted: will stay muted.");
            }
        } else {
            //remember previous ringer mode for later reset (undoUnmute)
            m_previousRingerMode = myAudioManager.getRingerMode();
            if (previousRingerVolume < 0)
                previousRingerVolume = myAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            // On this path the true stream maximum is used.
            int maxVolume = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

            myAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            myAudioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }


    /**
     * Restores the saved volume first and then the saved ringer mode. Each field is reset to -1
     * once it is applied, so a second call does nothing. A saved silent mode is never restored.
     * From API 23 without Do Not Disturb access, the mode is left unchanged and
     * m_previousRingerMode keeps its value for a later call.
     */
    public static void undoUnmutePhone(Context context){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            L.e("Can not undo unmute: No AudioManager available");
            return;
        }

        //undo loudness adjustments:
        if (previousRingerVolume > -1) {
            //undo volume adjustment:
            L.d( "Reset volume level back to: " + previousRingerVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, previousRingerVolume, AudioManager.FLAG_PLAY_SOUND);
            previousRingerVolume = -1;
        }
        // For example, a saved vibrate mode is restored and the ring volume is then set to 0,
        // overriding the volume restored above. A saved normal mode keeps the restored volume.
        if (m_previousRingerMode >= 0 && m_previousRingerMode != AudioManager.RINGER_MODE_SILENT) {
            if (Build.VERSION.SDK_INT >= 23) {
                if(NApplication.CONTEXT.getSystemNotificationManager().isNotificationAccessGranted()){
                    //undo ringer Mode change:
                    audioManager.setRingerMode(m_previousRingerMode);
                    if (m_previousRingerMode != AudioManager.RINGER_MODE_NORMAL)
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_PLAY_SOUND);
                    m_previousRingerMode = -1;
                }else{
                    L.e("We have no permission to change Do Not Disturb State!");
                }

            }else{
                //undo ringer Mode change:
                audioManager.setRingerMode(m_previousRingerMode);
                if (m_previousRingerMode != AudioManager.RINGER_MODE_NORMAL)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_PLAY_SOUND);
                m_previousRingerMode = -1;
            }
        }
    }

    /**
     * Holds three network type values so the switch above can refer to them as
     * TelephonyManager.NETWORK_TYPE_* without the platform class.
     */
    static class TelephonyManager {
        public static final int NETWORK_TYPE_LTE = 13;
        public static final int NETWORK_TYPE_EHRPD = 14;
        public static final int NETWORK_TYPE_HSPAP = 15;

    }
}
