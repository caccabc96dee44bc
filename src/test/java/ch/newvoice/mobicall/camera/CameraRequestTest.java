/*
 * Follows a camera request from broadcast to preview. A front camera is registered with the camera
 * shadow and a records screen is opened. The NV_CAMERA_ACTION_OPEN broadcast then raises a
 * confirmation dialog, and its OK button is clicked. The next dialog is the video call dialog; its
 * preview view is told its surface exists, and the test waits in wall time until a callback buffer
 * is added to the camera. It then checks that previewing is on, the preview display is that
 * surface holder, and exactly one buffer was added.
 */
package ch.newvoice.mobicall.camera;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.VideoCallDialog;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.records.RecordsActivity;

/** The server asks for the camera; once the user accepts, the camera previews into the video call dialog and its frames go to the sender. */
@RunWith(RobolectricTestRunner.class)
public class CameraRequestTest {

    @Test
    public void acceptedCameraRequestStreamsThePreview() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only one camera exists, id 0, facing front.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScreenTestHost.start();
        RecordsActivity activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        idle();

        // alarmRef and timeout travel as string extras; setPackage limits delivery to this app.
        app().sendBroadcast(new Intent("NV_CAMERA_ACTION_OPEN").setPackage(app().getPackageName())
                .putExtra("alarmRef", "cam-1").putExtra("timeout", "30"));
        idle();
        // At this point the latest dialog is the confirmation, and its OK button accepts the
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();

        Dialog call = ShadowDialog.getLatestDialog();
        assertTrue(call instanceof VideoCallDialog);
        CameraPreview preview = (CameraPreview) ((ViewGroup) call.findViewById(R.id.camera_preview)).getChildAt(0);
        // No real surface is created under Robolectric, so surfaceCreated is called by hand with
        // the preview's own holder.
        preview.surfaceCreated(preview.getSurfaceHolder());
        // The camera object is read by reflection from the activity's cam handler.
        Camera camera = ReflectionHelpers.getField(activity.getCamHandler(), "camera");
        // Waits up to 6000 × 20 ms = 120 s of wall time without idling the looper, stopping as
        // soon as a callback buffer is added.
        for (int i = 0; i < 6000 && shadowOf(camera).getAddedCallbackBuffers().isEmpty(); i++) {
            Thread.sleep(20);
        }

        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.getSurfaceHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());
    }
}
