/*
 * Holds a received message's fields; unlike pjsua2's class, this stub has no rdata member.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnInstantMessageParam: a plain value holder (getters and setters only). */
public class OnInstantMessageParam
{
    private String fromUri;
    public String getFromUri() { return fromUri; }
    public void setFromUri(String v) { fromUri = v; }
    private String toUri;
    public String getToUri() { return toUri; }
    public void setToUri(String v) { toUri = v; }
    private String contactUri;
    public String getContactUri() { return contactUri; }
    public void setContactUri(String v) { contactUri = v; }
    private String contentType;
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    private String msgBody;
    public String getMsgBody() { return msgBody; }
    public void setMsgBody(String v) { msgBody = v; }
}
