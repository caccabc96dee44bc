/*
 * Serializable configuration message holding a server list, ring and confirm types, a title, a
 * message text and a reconnect flag. applyConfiguration copies the first server's client ID, IP
 * and port into the app's shared preferences.
 */
package at.newvoice.mobicall.records;

import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;

import java.io.Serializable;
import java.util.Vector;

public class MSGConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty vector; setServers can replace it with any vector, and addServer skips
     * adding when the field is null.
     */
    private Vector<Server> m_servers = new Vector<>();
    private int m_ring_type = 0;
    private int m_confirm_type = 0;
    private String m_config_title = "Konfiguration";
    private String m_config_message = "Neue Konfiguration...";
    private boolean m_reconnect = false;

    public MSGConfig() {
    }

    public MSGConfig(int ring_type, int confirm_type, String config_title, String config_message) {
        m_ring_type = ring_type;
        m_confirm_type = confirm_type;
        m_config_title = config_title;
        m_config_message = config_message;
    }

    public int getRing_type() {
        return m_ring_type;
    }

    public void setRing_type(int ring_type) {
        m_ring_type = ring_type;
    }

    public int getConfirm_type() {
        return m_confirm_type;
    }

    public void setConfirm_type(int confirm_type) {
        m_confirm_type = confirm_type;
    }

    public String getConfig_title() {
        return m_config_title;
    }

    public void setConfig_title(String config_title) {
        m_config_title = config_title;
    }

    public String getConfig_message() {
        return m_config_message;
    }

    public void setConfig_message(String config_message) {
        m_config_message = config_message;
    }

    public Vector<Server> getServers() {
        return m_servers;
    }

    public void setServers(Vector<Server> servers) {
        m_servers = servers;
    }

    public void addServer(Server server) {
        if (m_servers != null) m_servers.add(server);
    }

    /**
     * Only the exact text "true" sets the flag; "TRUE", "yes" or anything else clears it, and null
     * throws.
     */
    public void setReconnect(String reconnectS) {
        m_reconnect = (reconnectS.compareTo("true") == 0);
    }

    public boolean mustReconnect() {
        return m_reconnect;
    }

    /**
     * Does nothing when there are no servers; otherwise only the first server is applied and the
     * others are ignored.
     */
    public void applyConfiguration() {
        if (!m_servers.isEmpty()) {
            Server server = m_servers.get(0);
            SharedPreferences.Editor mEditor = NApplication.getApplicationSharedPreferences().edit();
            // With CLITYPE "0" the server's CLIID is stored as the client ID; any other type,
            // including the empty default, stores the device MAC address from DeviceUtils instead.
            mEditor.putString("ebClientID", (server.CLITYPE.compareTo("0") == 0)?server.CLIID:DeviceUtils.getMACAddress(null));
            mEditor.putString("ebServerIP", server.IP);
            mEditor.putString("ebServerPort", server.PORT);
            // commit writes the values synchronously before returning.
            mEditor.commit();
            L.d("MCALL", "Applied received configuration");
        }
    }

    /**
     * Both constructors leave CLITYPE empty, so applyConfiguration uses the MAC address unless
     * CLITYPE is later set to "0".
     */
    public static class Server {
        public String NAME;
        public String PORT;
        public String IP;
        public String CLIID;
        public String CLITYPE;

        public Server() {
            IP = "";
            NAME = "";
            PORT = "";
            CLIID = "";
            CLITYPE = "";
        }

        public Server(String ip, String name, String port, String cliid) {
            CLITYPE = "";
            IP = ip;
            NAME = name;
            PORT = port;
            CLIID = cliid;
        }
    }
}
