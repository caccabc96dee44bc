/*
 * Only dataType has a setter here, whereas pjsua2's binding lets every field be set.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AuthCredInfo: one credential (realm "*" answers any realm). */
public class AuthCredInfo
{
    private final String scheme, realm, username, data;
    private int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data)
    {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getScheme() { return scheme; }
    public String getRealm() { return realm; }
    public String getUsername() { return username; }
    public String getData() { return data; }
    public int getDataType() { return dataType; }
    public void setDataType(int v) { dataType = v; }
}
