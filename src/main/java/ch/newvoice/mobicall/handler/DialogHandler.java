/*
 * Base dialog helper for screens that implement RecordsActivityInterface. It manages one shared
 * "waiting" process dialog, guarded by timeouts, and one reusable error dialog. Each show*Dialog
 * method reads a timeout in seconds from preferences, posts a timeout runnable, and opens a new
 * process dialog. listReceived(), camsReceived() or hideWaitingDialog() cancel the matching
 * runnable. When a timeout fires, it closes the waiting dialog, shows a toast and notifies the
 * service. Error dialogs are de-duplicated by message text.
 */
package ch.newvoice.mobicall.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.interfaces.RecordsActivityInterface;
import ch.newvoice.mobicall.log.L;

public class DialogHandler extends NavigationHandler {
    protected Context m_context;
    /**
     * The same context object, cast; the constructor fails unless the context implements
     * RecordsActivityInterface.
     */
    protected RecordsActivityInterface m_RecordsActivityInterface;
    protected DialogInterface.OnCancelListener m_BackPress;
    /**
     * Shared by all waiting dialogs; each show call replaces the reference with a new dialog.
     */
    private ADialog m_processDialog;
    /**
     * Holds the last message shown; a repeat of it is suppressed until it is cleared.
     */
    private String m_sLastErrorMessage = null;
    private ADialog mErrorDialog = null;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * this handler.
     */
    private final Handler m_TimeoutHandler = new Handler();
    /**
     * Fires when camera pictures do not arrive in time, after the delay scheduled by
     * showCameraWaitingDialog().
     */
    private final Runnable m_camTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            L.e("CAMERA", "Timeout while waiting for pictures");
            if (m_processDialog != null && m_processDialog.isShowing()) {
                m_processDialog.dismiss();
            }
            Toast.makeText(m_context, R.string.camera_waiting_timeout, Toast.LENGTH_LONG).show();
            m_RecordsActivityInterface.getMobiService().cameraWaitingTimeout();
            // Removing itself also drops any other pending posts of this same runnable.
            m_TimeoutHandler.removeCallbacks(this);
        }
    };
    private final Runnable m_listTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            L.e("LIST", "Timeout while waiting for list download");
            if (m_processDialog != null && m_processDialog.isShowing()) {
                m_processDialog.dismiss();
                // The menu stack is cleared only when a waiting dialog was actually visible at
                // timeout.
                clearMenuStack();
            }
            // Notify the user that the list download timed out
            Toast.makeText(m_context, R.string.list_waiting_timeout, Toast.LENGTH_LONG).show();
            m_RecordsActivityInterface.getMobiService().alarmWaitingTimeout();
            m_TimeoutHandler.removeCallbacks(this);
        }
    };

    public DialogHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface listener) {
        super(listener);
        m_context = context;
        m_RecordsActivityInterface = (RecordsActivityInterface)context;
        m_BackPress = backPress;
    }

    protected String getString(int resId){
        return m_context.getString(resId);
    }

    /**
     * The last message is forgotten only while its dialog is showing. The OK button also forgets
     * it when it closes the dialog.
     */
    public void resetErrorMessage(){
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            m_sLastErrorMessage = null;
        }
    }

    public boolean processDialogIsShowing(){
        return m_processDialog != null && m_processDialog.isShowing();
    }

    public void dismissProcessDialog(){
        if (processDialogIsShowing()) {
            m_processDialog.dismiss();
        }
    }

    /**
     * Called when the list arrives, so the list timeout no longer fires; it leaves the waiting
     * dialog open.
     */
    public void listReceived(){
        m_TimeoutHandler.removeCallbacks(m_listTimeoutCallback);
    }

    public void camsReceived(){
        m_TimeoutHandler.removeCallbacks(m_camTimeoutCallback);
    }

    public void showWaitingDialog(int titleRes, int msgRes) {
        int timeout = 20;
        try {
            // A non-numeric preference value is logged and the default of 20 seconds is kept.
            timeout = Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("uiListTimeout", "20"));
        } catch (NumberFormatException e) {
            L.e(e);
        }
        // Seconds are cast to long before multiplying by 1000, so large values cannot overflow
        // int. For example, "30" gives 30000 ms.
        m_TimeoutHandler.postDelayed(m_listTimeoutCallback, ((long)timeout) * 1000);

        m_processDialog = new ADialog(m_context);
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.setTitle(m_context.getString(titleRes));
        m_processDialog.setMessage(m_context.getString(msgRes));
        m_processDialog.setIcon(at.newvoice.mobicall.R.drawable.info_n);
        m_processDialog.show();
    }

    public void hideWaitingDialog() {
        // Cancels only the list timeout; a pending camera timeout is left in place.
        m_TimeoutHandler.removeCallbacks(m_listTimeoutCallback);
        if (m_processDialog != null && m_processDialog.isShowing()) {
            m_processDialog.dismiss();
        }
    }

    public void showErrorDialog(String sDialogMessage) {
        // Check, if the same message was previously shown
        if (m_sLastErrorMessage != null && m_sLastErrorMessage.equals(sDialogMessage)) {
            return;
        }
        m_sLastErrorMessage = sDialogMessage;

        // One dialog instance is reused. If it is already showing it is dismissed and then
        // reconfigured with the new message.
        if (mErrorDialog == null){
            mErrorDialog = new ADialog(m_context);
        }
        else if (mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        mErrorDialog.setTitle(m_context.getString(R.string.connection_error));
        mErrorDialog.setMessage(sDialogMessage);
        mErrorDialog.setType(ADialog.Type.question);
        mErrorDialog.setIcon(at.newvoice.mobicall.R.drawable.alert);
        mErrorDialog.setButton(m_context.getResources().getString(R.string.dialog_btn_ok), view -> {
            mErrorDialog.dismiss();
            // OK both closes the dialog and forgets the message, so the same error can be shown
            // again later.
            m_sLastErrorMessage = null;
        });
        mErrorDialog.show();
    }

    public void showWaitingHotelDataDialog() {
        int timeout = 20;
        try {
            timeout = Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("uiListTimeout", "20"));
        } catch (NumberFormatException e) {
            L.e(e);
        }
        // The hotel data request uses the list timeout preference and callback, so listReceived()
        // also cancels it.
        m_TimeoutHandler.postDelayed(m_listTimeoutCallback, ((long)timeout) * 1000);

        m_processDialog = new ADialog(m_context);
        m_processDialog.setTitle(m_context.getString(R.string.dialog_no_hotel_data));
        m_processDialog.setMessage(m_context.getString(R.string.dialog_hotel_data_request));
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.show();
    }

    public void showCameraWaitingDialog() {
        int timeout = 20;
        try {
            // The camera wait reads its own preference key and schedules the camera callback,
            // which only camsReceived() cancels.
            timeout = Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("uiCameraWaitTimeout", "20"));
        } catch (NumberFormatException e) {
            L.e(e);
        }

        m_TimeoutHandler.postDelayed(m_camTimeoutCallback, ((long)timeout) * 1000);

        m_processDialog = new ADialog(m_context);
        m_processDialog.setTitle(m_context.getString(R.string.dialog_request_title));
        m_processDialog.setMessage(m_context.getString(R.string.dialog_request_msgs_camera));
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.show();
    }

    public void showLaunchRequestDialog() {
        int timeout = 20;
        try {
            timeout = Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("uiListTimeout", "20"));
        } catch (NumberFormatException e) {
            L.e(e);
        }

        // Uses the same list timeout and callback as showWaitingDialog(), with a fixed title and
        // message.
        m_TimeoutHandler.postDelayed(m_listTimeoutCallback, ((long)timeout) * 1000);

        m_processDialog = new ADialog(m_context);
        m_processDialog.setTitle(m_context.getString(R.string.dialog_request_title));
        m_processDialog.setMessage(m_context.getString(R.string.dialog_request_msgs));
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.show();
    }
}
