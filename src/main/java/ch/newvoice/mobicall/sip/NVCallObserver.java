package ch.newvoice.mobicall.sip;

/**
 * A interface for callbacks from a NVSIPCall object when
 * some call specific events occur (i.e terminate the call, view video etc..)
 *
 */
public interface NVCallObserver
{
    public void onCallStateChanged(NVCallState callState);
    public void onCallHoldChanged(boolean onHold);
    public void setupVideoSurface();
    public void destroyVideoSurface();
    public void askPermissionToTransferVideo();
    public void onRemoteURITransfered(String remoteURI);
    public void onPresenceEnabledChange(boolean enabling);

    /**
     * The no-arg constructor leaves callState null. remoteContact and remoteURI start as empty
     * strings rather than null.
     */
    public static class NVCallState
    {
	public State callState = null;
	public enum State { CALL_RINGING, CALL_CONNECTED, CALL_TERMINATED };

	public String remoteContact = "";
	public String remoteURI = "";

	public NVCallState(){}
	
	public NVCallState(State state)
	{
 	    this.callState = state;
	}
	
    }
}
