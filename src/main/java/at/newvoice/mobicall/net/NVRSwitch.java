/*
 * Switches a remote service on or off for a media session with one HTTP POST. The host and port
 * come from the shared preference keys nvrSwitchHost and nvrSwitchPort, and all values travel in
 * custom NVR-SWITCH headers with no request body. Each call builds its own DefaultHttpClient and
 * shuts down its connection manager in finally. A call returns true only for status 200. Missing
 * preferences, missing arguments and any exception give false.
 */
package at.newvoice.mobicall.net;

import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class NVRSwitch {

    public static boolean openNVRSwitch(String _mediaSessionID, String _host, String _port) {
        L.d("NVRSWITCH", "open switch for [" + _host + ":" + _port + "] as " + _mediaSessionID);
        SharedPreferences pref = NApplication.getApplicationSharedPreferences();
        String nvrSwitchHost = pref.getString("nvrSwitchHost", null);
        String nvrSwitchPort = pref.getString("nvrSwitchPort", null);
        boolean result = false;
        // Opening needs both preference values plus the target host and port; _mediaSessionID is
        // not checked here.
        if (nvrSwitchHost != null && nvrSwitchPort != null && _host != null && _port != null) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                // Plain http to the root path of the configured host and port.
                HttpPost post = new HttpPost("http://" + nvrSwitchHost + ":" + nvrSwitchPort + "/");
                post.setHeader("Content-type", "application/x-www-form-urlencoded");
                post.setHeader("NVR-SWITCH-ON", _mediaSessionID);
                post.setHeader("NVR-SWITCH-HOST", _host);
                post.setHeader("NVR-SWITCH-PORT", _port);

                L.d("NVRSWITCH", "Begin request switch-on");
                HttpResponse resp = client.execute(post);

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is logged and gives false.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    L.d("NVRSWITCH", "NVR-SWITCH-ON[" + _mediaSessionID + "] -- OK");
                    result = true;
                } else {
                    L.e("NVRSWITCH", "Wrong NVR-SWITCH-ON[" + _mediaSessionID + "]! C:" + resp.getStatusLine().getStatusCode() + " M:" + resp.getStatusLine().getReasonPhrase());
                }
            } catch (Exception _ex) {
                L.e("NVRSWITCH", "Exception: " + _ex.getMessage());
                L.e(_ex);
            } finally {
                // Runs whether or not execute threw, so this call's connections are released
                // either way.
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    public static boolean closeNVRSwitch(String _mediaSessionID) {
        boolean result = false;
        L.d("NVRSWITCH", "close switch for " + _mediaSessionID);
        SharedPreferences pref = NApplication.getApplicationSharedPreferences();
        String nvrSwitchHost = pref.getString("nvrSwitchHost", null);
        String nvrSwitchPort = pref.getString("nvrSwitchPort", null);

        // Closing needs only the two preference values; the session ID is sent as the
        // NVR-SWITCH-OFF header.
        if (nvrSwitchHost != null && nvrSwitchPort != null) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost("http://" + nvrSwitchHost + ":" + nvrSwitchPort + "/");
                post.setHeader("Content-type", "application/x-www-form-urlencoded");
                post.setHeader("NVR-SWITCH-OFF", _mediaSessionID);
                HttpResponse resp = client.execute(post);

                // Same rule as opening: exactly 200 gives true, and any other status is logged
                // with its code and reason phrase.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    L.d("NVRSWITCH", "NVR-SWITCH-OFF[" + _mediaSessionID + "] -- OK");
                    result = true;
                } else {
                    L.e("NVRSWITCH", "Wrong NVR-SWITCH-OFF[" + _mediaSessionID + "]! C:" + resp.getStatusLine().getStatusCode() + " M:" + resp.getStatusLine().getReasonPhrase());
                }
            } catch (Exception _ex) {
                L.e("NVRSWITCH", "Exception: " + _ex.getMessage());
                L.e(_ex);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }
}
