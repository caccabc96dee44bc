/*
 * Forwards each pjsua2 log entry to the app's verbose log under the SIP tag, prefixed with its
 * level.
 */
package ch.newvoice.mobicall.sip;

import ch.newvoice.mobicall.log.L;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class NVSIPLogWritter extends LogWriter
{
    @Override
    public void write(LogEntry entry)
    {
        L.v("SIP", entry.getLevel() + ":" + entry.getMsg());
    }
}
