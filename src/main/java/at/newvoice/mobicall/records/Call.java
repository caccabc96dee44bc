/*
 * Serializable record of one call with its destination, display name, duration, start time and
 * status. Unanswered states move to answered or rejected through the two status helpers.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;
import java.util.Date;

public class Call implements Serializable {
    private static final long serialVersionUID = 1L;

	public enum CallStatus {
		NV_CALL_OUTGOING_UNANSWERED,
		NV_CALL_INCOMING_UNANSWERED,
		NV_CALL_OUTGOING_ANSWERED,
		NV_CALL_INCOMING_ANSWERED,
		NV_CALL_INCOMING_REJECTED,
	};

    /**
     * Starts as null, so the answered and hangup helpers change nothing until setCallStatus has
     * set an unanswered value.
     */
    private CallStatus mCallStatus;

    private int            	mCallDuration = 0;
    private String         	mDisplayName = "";
    private String			mDestination;
    /**
     * The start time is taken when the object is constructed, not when the call is answered.
     */
    private Date        	mCallStart = new Date();

    public Call(String destination)
    {
    	mDestination = destination;
    }
 
    public String getDisplayName()
    {
        return mDisplayName;
    }
    
    /**
     * Incoming unanswered becomes incoming answered and outgoing unanswered becomes outgoing
     * answered; any other status, null included, is left as it is.
     */
    public void setStatusCallAnswered()
    {
    	if (mCallStatus==CallStatus.NV_CALL_INCOMING_UNANSWERED) mCallStatus=CallStatus.NV_CALL_INCOMING_ANSWERED;
    	else if (mCallStatus==CallStatus.NV_CALL_OUTGOING_UNANSWERED) mCallStatus=CallStatus.NV_CALL_OUTGOING_ANSWERED;
    }
    
    /**
     * Only an unanswered incoming call turns into rejected; outgoing or already answered calls
     * keep their status.
     */
    public void setStatusCallHangup()
    {
    	if (mCallStatus==CallStatus.NV_CALL_INCOMING_UNANSWERED) mCallStatus=CallStatus.NV_CALL_INCOMING_REJECTED;
    }
    
    public Date getCallStart()
    {
        return mCallStart;
    }
    
    public String getDestination()
    {
    	return mDestination;
    }

    public int getCallDuration()
    {
        return mCallDuration;
    }
    
    public CallStatus getCallStatus()
    {
    	return mCallStatus;
    }

    public void setCallStatus(CallStatus status)
    {
    	mCallStatus = status;
    }

    public void setCallDuration(int duration)
    {
    	mCallDuration = duration;
    }

    public void setDisplayName(String displayName)
    {
    	mDisplayName = displayName;
    }
}
