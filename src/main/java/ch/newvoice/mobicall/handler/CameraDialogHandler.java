/*
 * Opens a camera viewer dialog for the camera message held by the service, or shows a toast when
 * that message has no attachments. While the viewer is open, a global "playing camera" flag is set
 * and the dialog is registered with the connection manager. The dialog's button clears both again.
 */
package ch.newvoice.mobicall.handler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.CameraViewDialog;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;

public class CameraDialogHandler extends DialogHandler {

    /**
     * The constructor casts the context to Activity, so the context must be an Activity or
     * construction fails with a ClassCastException.
     */
    private Activity m_ownerActivity = null;

    public CameraDialogHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface listener) {
        super(context, backPress, listener);
        m_ownerActivity = (Activity) context;
    }

    public void launchCameraDialog() {
        final MSGRecord msg = m_RecordsActivityInterface.getMobiService().getCameraMSG();

        // Having no attachments is treated as having no video, so a toast is shown instead of a
        // dialog.
        if (msg.getAttachments().size() > 0) {
            final CameraViewDialog cvd = new CameraViewDialog(m_context);
            cvd.setTitle(getString(R.string.dialog_choose_camera_title));
            cvd.setIcon(R.drawable.video_camera);

            // The camera is started with the owner activity before the dialog is shown.
            cvd.startCamera(msg, m_ownerActivity);

            cvd.setButton(R.string.detail_response_dialog_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cvd.dismiss();
                    // Closing undoes both steps done after show(): it clears the global flag and
                    // unregisters the viewer.
                    NApplication.PlayingCamera = false;
                    m_RecordsActivityInterface.getMobiService().getConnectionManager().setCameraViewer(null);
                }
            });
            cvd.show();
            // The flag and viewer registration are set only after show(), and stay set until the
            // dialog's button clears them.
            NApplication.PlayingCamera = true;
            m_RecordsActivityInterface.getMobiService().getConnectionManager().setCameraViewer(cvd);
        } else {
            // No camera attachments in the message
            Toast.makeText(m_context, R.string.camera_has_no_video, Toast.LENGTH_LONG).show();
        }
    }
}
