package ch.newvoice.mobicall.sip;

import android.view.SurfaceHolder;

import ch.newvoice.mobicall.log.L;

import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * Shows the camera preview of the current call in a surface while videoPreviewActive is set.
 */
public class NVSIPVideoPreviewHandler implements SurfaceHolder.Callback
{
    public boolean videoPreviewActive = false;

    /**
     * Puts the current call's preview window on the holder's surface, or takes it off when the preview is
     * inactive or holder is null.
     */
    public void updateVideoPreview(SurfaceHolder holder)
    {
        NVSIPCall call = SIPService.getCurrentCall();
        if (call == null || call.getVidPrevWindow() == null)
        {
            return;
        }
        VideoWindowHandle vwh = new VideoWindowHandle();
        vwh.getHandle().setWindow(videoPreviewActive && holder != null ? holder.getSurface() : null);
        try
        {
            call.getVidPrevWindow().getVideoWindow().setWindow(vwh);
        }
        catch (Exception e)
        {
            L.e("SIP", "Could not update video preview");
            L.e(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        updateVideoPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        updateVideoPreview(null);
    }
}
