package ch.newvoice.mobicall.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import at.newvoice.mobicall.NApplication;

/**
 * Class for handling various utils regarding network connection
 */
public class ConnectionMonitoringUtils {
    /**
     * Shared static state, so only one download can be measured at a time; a second startDownload
     * overwrites the first.
     */
    private static double speedMbps;
    private static double startTime;
    private static double bytesDownloaded;

    private ConnectionMonitoringUtils(){}

    /**
     * Gets an approximate speed for the connection currently in use
     * @return Double representing the speed of the current connection. If no connection is available, 0 is returned
     */
    public static double getLinkSpeed() {
        Context context = NApplication.CONTEXT;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // On Wi-Fi this is the link speed the adapter reports, not a measured rate.
                return wifiManager.getConnectionInfo().getLinkSpeed();

            } else {
                //if no wifi, we just return the measured download speed
                return speedMbps;
            }
        } else {
            return 0;
        }
    }

    /**
     * Call this before starting a download to calculate its speed.
     * @param fileSize Size of file to download, will be used to calculate speed
     */
    public static void startDownload(double fileSize){
        bytesDownloaded = fileSize;
        startTime = System.nanoTime();
    }

    /**
     * Call this after the download has finished to calculate its speed
     */
    public static void finishDownload(){
        double endTime = System.nanoTime();
        // Converts nanoseconds to seconds.
        double timeElapsed = (endTime - startTime) / 1000000000;
        // For example, 1,000,000 bytes over 2 s gives 1,000,000 / (2 × 125000) = 4.0. Zero elapsed
        // time gives Infinity.
        speedMbps = bytesDownloaded / (timeElapsed * 125000.0);
    }
}
