package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipTxOption: a plain value holder (getters and setters only). */
public class SipTxOption
{
    private String targetUri = "";
    public String getTargetUri() { return targetUri; }
    public void setTargetUri(String v) { targetUri = v; }
    private SipHeaderVector headers = new SipHeaderVector();
    public SipHeaderVector getHeaders() { return headers; }
    public void setHeaders(SipHeaderVector v) { headers = v; }
    private String contentType = "";
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    private String msgBody = "";
    public String getMsgBody() { return msgBody; }
    public void setMsgBody(String v) { msgBody = v; }
}
