package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SendInstantMessageParam: a plain value holder (getters and setters only). */
public class SendInstantMessageParam
{
    private String contentType = "text/plain";
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    private String content = "";
    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
}
