/*
 * Bundles one update of a job record in public fields that callers read and write directly. The
 * status starts as "UNKNOWN", the other strings start null and the flag starts false.
 */
package at.newvoice.mobicall.records;

public class RecordUpdate
{
    public String jobID;
    
    public String originator;
    
    public boolean isOwnMessage;
    
    public String lastUpdate;
    
    public String status = "UNKNOWN";

    public String changeMessage;
    
    public String message;
    
    public String subject;
    
    /**
     * String fields are wrapped in single quotes, so an empty value shows as '' and a null one as
     * 'null'.
     */
    @Override
    public String toString()
    {
        return "RecordUpdate{" +
                "jobID='" + jobID + '\'' +
                ", originator='" + originator + '\'' +
                ", isOwnMessage=" + isOwnMessage +
                ", lastUpdate='" + lastUpdate + '\'' +
                ", status='" + status + '\'' +
                ", changeMessage='" + changeMessage + '\'' +
                ", message='" + message + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }
}
