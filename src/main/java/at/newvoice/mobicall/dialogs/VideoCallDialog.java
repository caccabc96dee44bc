/*
 * Shows a dialog that hosts a camera preview: the constructor swaps in the camera layout and makes
 * its frame visible, and setPreview adds a CameraPreview into that frame.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.camera.CameraPreview;

public class VideoCallDialog extends ADialog {

    private FrameLayout mPreview;

    public boolean hasNewPicture;

    public VideoCallDialog(Context context) {
        super(context);

        resetLayoutView();
        includeLayout(R.layout.dialog_include_cameraviewer);
        mPreview = (FrameLayout) findViewById(R.id.camera_preview);
        mPreview.setVisibility(View.VISIBLE);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Zero dims nothing behind the dialog.
        params.dimAmount = 0;
        getWindow().setAttributes(params);
    }

    public void setPreview(CameraPreview preview) {
        // Each call adds another child; earlier previews stay in the frame.
        mPreview.addView(preview);
    }

}
