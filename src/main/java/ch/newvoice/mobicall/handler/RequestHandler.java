/*
 * Receives result messages as an Android Handler and works in one of two modes chosen by the
 * constructor. Built with a Context, it maps message codes to service updates and a long toast;
 * built with a RecordsActivity, it passes every message to that activity. Both targets are held
 * through WeakReference, so a message arriving after the target is collected is dropped.
 */
package ch.newvoice.mobicall.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import java.lang.ref.WeakReference;

public class RequestHandler extends Handler {
    /**
     * Starts as an empty reference so the activity branch reads null instead of throwing; mContext
     * stays null unless the Context constructor ran, and that null is what selects activity mode.
     */
    private WeakReference<RecordsActivity> mRecordsActivity = new WeakReference<RecordsActivity>(null);
    private WeakReference<Context> mContext = null;

    public RequestHandler(Context context) {
        super();
        mContext = new WeakReference<Context>(context);
    }
    public RequestHandler(RecordsActivity recordsActivity) {
        super();
        mRecordsActivity = new WeakReference<RecordsActivity>(recordsActivity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(mContext != null) {
            Context context = mContext.get();
            if (context != null) {
                // Zero means no toast; code 103 and any unlisted what leave it at zero.
                int textResID = 0; // Default do nothing

                switch (msg.what) {
                    case 2001: // Task request OK
                        try {
                            // The cast fails when the context is not a MobiService; the exception
                            // is ignored so the success toast still appears.
                            MobiService mobiService = (MobiService) context;
                            mobiService.taskSent();
                            mobiService.vibrateNow(1000);
                        } catch (ClassCastException e) {
                        }
                        textResID = at.newvoice.mobilib.R.string.dialog_requesttask_ok;
                        break;

                    case 2002: // Task request failed
                        textResID = at.newvoice.mobilib.R.string.dialog_requesttask_fail;
                        break;

                    case 103: // Launchables received
                        // Replaces the application's launchables with the message payload, which
                        // must be an MSGLaunchables.
                        NApplication.CONTEXT.getLaunchablesOwner().setLaunchables((MSGLaunchables) msg.obj);

                        break;

                    case 104: // Call launched
                        try {
                            MobiService mobiService = (MobiService) context;
                            mobiService.alarmSent();
                            mobiService.vibrateNow(1000);
                        } catch (ClassCastException e){}
                        textResID = at.newvoice.mobilib.R.string.records_menu_launchalarm_sent;
                        break;

                    case 105: // Call launch failed
                        textResID = at.newvoice.mobilib.R.string.records_menu_launchalarm_sent_error;
                        break;
                }

                if (textResID != 0) {
                    Toast.makeText(context, context.getString(textResID), Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            RecordsActivity recordsActivity = mRecordsActivity.get();
            if(recordsActivity != null)
                recordsActivity.handleMessage(msg);
        }

        super.handleMessage(msg);
    }
}
