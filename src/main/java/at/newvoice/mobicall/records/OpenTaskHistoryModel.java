/*
 * Holds one immutable history record of an open task: subject, message, actor, substatus number
 * and timestamp, all fixed by the constructor and read through getters. It is Serializable, so it
 * can be written into an Intent extra or Bundle. toString lists every field by name.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;

/**
 * One entry of an open task's history: who (actor) set which sub status, when, with subject and message.
 */
public class OpenTaskHistoryModel implements Serializable {

    /**
     * A fixed serial version keeps stored instances readable while the field types stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String subject;
    private final String message;
    private final String actor;
    private final int substatus;
    private final long timestamp;

    public OpenTaskHistoryModel(String subject, String message, String actor, int substatus, long timestamp) {
        this.subject = subject;
        this.message = message;
        this.actor = actor;
        this.substatus = substatus;
        this.timestamp = timestamp;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getMessage() {
        return this.message;
    }

    public String getActor() {
        return this.actor;
    }

    public int getSubstatus() {
        return this.substatus;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        return "OpenTaskHistoryModel{subject=" + subject + ", message=" + message + ", actor=" + actor
                + ", substatus=" + substatus + ", timestamp=" + timestamp + "}";
    }

}
