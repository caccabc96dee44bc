/*
 * Serializable chat message holding sender, text, content type, time and direction. It can format
 * its time and render itself as one text line.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantMessageLine implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_From = null;
    private String m_Message = null;
    private boolean m_Inbound;
    private Date m_Time = null;
    private String m_ContentType = null;

    public InstantMessageLine(Date time, String from, String message, String ContentType, boolean inbound) {
        // A null time is replaced by the moment of construction.
        if (time == null) m_Time = new Date(System.currentTimeMillis());
        else m_Time = time;
        m_From = from;
        m_Message = message;
        m_ContentType = ContentType;
        m_Inbound = inbound;
    }

    public Date getTime() {
        return m_Time;
    }

    /**
     * Builds a new SimpleDateFormat with the given pattern on each call; an invalid pattern throws
     * IllegalArgumentException.
     */
    public String getTimeFormat(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(m_Time);
    }

    public String getFrom() {
        return m_From;
    }

    public String getMessage() {
        return m_Message;
    }

    public boolean getInbound() {
        return m_Inbound;
    }

    public String getContentType() {
        return m_ContentType;
    }

    @Override
    public String toString() {
        // Inbound lines start with "<- " and outbound lines with "-> ". Each ends with a newline,
        // so ChatHistory.toString can join them directly.
        return (m_Inbound ? "<- " : "-> ") + m_Time + " - " + m_From + ":" + m_Message + "\n";
    }
}
