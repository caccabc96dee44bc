package at.newvoice.mobicall.mobiwear.messageapi;

import android.util.Log;

/**
 * Callbacks for one tracked request. Each instance owns one timeout Runnable, so its pending
 * timeout can be cancelled on its own.
 */
public abstract class CommunicatorRequest {
    private static final String L_TAG = "CommunicatorRequest";

    public static final int REQUEST_ERROR = 0;
    public static final int REQUEST_OK = 1;

    /**
     * -1 means no timeout. sendRequest schedules the timeout only when this is zero or more.
     */
    private int mTimeout = -1;

    /**
     * To be called when the success of the request has been confirmed
     */
    public abstract void onRequestSuccess();
    /**
     * To be called when the reply from the message has been received
     * @param status 1 if the request was successful, REQUEST_ERROR otherwise
     */
    public abstract void onRequestCompleted(int status);
    /**
     * To be called if sending the request was not successful
     * @param statusCode Google status code
     * @param statusMessage Google status message
     */
    public abstract void onRequestError(int statusCode, String statusMessage);
    /**
     * Will be called if the timeout is reached
     */
    public abstract void onRequestTimeout();

    public CommunicatorRequest(){
        super();
    }

    /**
     * A negative value is kept and only logged; it turns the timeout off.
     */
    public CommunicatorRequest setTimeout(int ms){
        mTimeout = ms;
        if(mTimeout < 0) Log.d(L_TAG, "Timeout must be positive");
        return this;
    }

    public Runnable getTimeoutHandler() {
        return mTimeoutHandler;
    }

    public int getTimeout() {
        return mTimeout;
    }

    /**
     * The same object is returned on every call, which lets removeCallbacks cancel exactly this
     * request's timeout.
     */
    private Runnable mTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            onRequestTimeout();
        }
    };
}
