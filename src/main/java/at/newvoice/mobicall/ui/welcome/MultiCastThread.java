/*
 * Listens on a fixed multicast group and port for a gateway announcement, parses each packet as
 * XML and, on success, stores the sender's address, the announced port and a client ID in the
 * shared preferences. run() blocks in receive until one packet parses, then closes the socket and
 * notifies WelcomeConfigMultiCastListener. stopListening closes the socket from another thread,
 * which makes the blocking receive throw so run ends through its catch block.
 */
package at.newvoice.mobicall.ui.welcome;

import android.content.SharedPreferences;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.xml.sax.Attributes;

public class MultiCastThread implements Runnable {
    private MulticastSocket socket_multicast = null;

    @Override
    public void run() {
        try {
            InetAddress group = InetAddress.getByName("239.255.0.1");
            socket_multicast = new MulticastSocket(30001);
            socket_multicast.joinGroup(group);
            byte buf[] = new byte[1024];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            String message = "";
            L.d("Start listening for MULTICAST packets");
            while (message != null) {
                socket_multicast.receive(pack);
                // The buffer is reused, so only the first getLength bytes belong to this packet;
                // after a 900-byte packet, a 100-byte one overwrites only the first 100 bytes.
                message = new String(pack.getData()).substring(0, pack.getLength());
                L.d("Received: (" + message + ") length " + pack.getLength()
                        + " from " + pack.getAddress().getHostAddress());
                // True whenever the packet parses, whatever port it held; false leaves the loop
                // waiting for the next packet.
                if (receiveGatewayConfig(message, pack.getAddress().getHostAddress())) {
                    L.d("Got initial configuration");
                    socket_multicast.close();
                    WelcomeConfigMultiCastListener.onConfigParsed();
                    break;
                }
            }
        } catch (Exception e) {
            L.e("Error on multicast thread: " + e.getMessage());
            if (socket_multicast != null) {
                socket_multicast.close();
            }
        }
    }

    /**
     * Called when a configuration packet was received
     * Parse the XML content and store the data in the shared prefs
     * @param Message content from received Datagram
     * @param Addr address of the sender
     */
    public static boolean receiveGatewayConfig(String Message, String Addr) {
        // The root element must be named nvgateway; a different root name or malformed XML makes
        // Xml.parse throw, so false is returned and nothing is written. The listener only reads
        // the port attribute of the root start tag, so when it is absent port stays null and null
        // is stored.
        RootElement root = new RootElement("nvgateway");
        final class ConfigListener implements StartElementListener
        {
            String port = null;
            @Override
            public void start(Attributes attributes) {
                port = attributes.getValue("port");
            }
            public String getPort() {
                return port;
            }
        }
        ConfigListener listener = new ConfigListener();
        root.setStartElementListener(listener);

        try {
            Xml.parse(Message, root.getContentHandler());
            String port = listener.getPort();

            L.d("END GATEWAY CONFIG PARSER save config " + Addr + ":" + port);

            SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
            editor.putString("ebClientID", DeviceUtils.getMACAddress(null));
            editor.putString("ebServerIP", Addr);
            editor.putString("ebServerPort", port);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so readers right after this call see the new values.
            editor.apply();
            return true;
        } catch (Exception e) {
            L.e(e);
        }
        return false;
    }

    public void stopListening() {
        socket_multicast.close();
    }
}
