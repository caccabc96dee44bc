/*
 * Holds the fields of a login reply, filled through setters and read back through getters with no
 * checks. Until a setter runs, a getter returns the default: -1 for status and ring, null for
 * message and server name, 0.0 for protocol version, false for master.
 */
package at.newvoice.mobicall.records;

public class MSGLoginResponse {
    private int m_status = -1;
    private int m_ring = -1;
    private String m_message = null;
    private String m_serverName = null;
    /**
     * Kept as a double so versions compare numerically, for example 1.5 > 1.0.
     */
    private double m_protocolVer = 0;
    private boolean m_isMaster = false;

    public int getStatus() {
        return m_status;
    }

    public void setStatus(int status) {
        this.m_status = status;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        this.m_message = message;
    }

    public String getServerName() {
        return m_serverName;
    }

    public void setServerName(String serverName) {
        this.m_serverName = serverName;
    }

    public int getRing() {
        return m_ring;
    }

    public void setRing(int ring) {
        this.m_ring = ring;
    }

    public double getProtocolVersion() {
        return m_protocolVer;
    }

    public void setProtocolVersion(double protocolVersion) {
        this.m_protocolVer = protocolVersion;
    }

    public boolean isMaster() {
        return m_isMaster;
    }

    public void setIsMaster(boolean isMaster) {
        this.m_isMaster = isMaster;
    }


}
