/*
 * Adds an ORIGINATOR string to the inherited response fields; the inherited equals and hashCode
 * ignore it.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;

public class MSGResponseRemote extends MSGResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ORIGINATOR = "";

}
