package ch.newvoice.mobicall.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import ch.newvoice.mobicall.log.L;

/**
 * The surface the camera previews into during a video call. Once the surface exists the preview
 * runs, and each frame goes to the preview handler, which sends it to the server.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
  private Camera m_Camera;
  private VideoPreviewHandler m_PreviewHandler;
  private boolean m_bPreviewing = false;

  public CameraPreview(Context context, Camera camera)
  {
    super(context);
    m_Camera = camera;
    getHolder().addCallback(this);
  }

  /**
   * A new camera is previewed by its caller (camera switch), so the preview is not restarted here.
   */
  public synchronized void setCamera(Camera camera)
  {
    m_Camera = camera;
    m_bPreviewing = false;
  }

  public synchronized void setPreviewHandler(VideoPreviewHandler handler)
  {
    m_PreviewHandler = handler;
    if (m_bPreviewing)
      attachPreviewHandler();
  }

  public SurfaceHolder getSurfaceHolder()
  {
    return getHolder();
  }

  private void attachPreviewHandler()
  {
    if (m_PreviewHandler == null || m_Camera == null)
      return;
    m_Camera.setPreviewCallbackWithBuffer(m_PreviewHandler);
    m_Camera.addCallbackBuffer(m_PreviewHandler.getBuffer());
  }

  private synchronized void startPreview(SurfaceHolder holder)
  {
    if (m_Camera == null)
      return;
    try
    {
      m_Camera.setPreviewDisplay(holder);
      attachPreviewHandler();
      m_Camera.startPreview();
      m_bPreviewing = true;
    }
    catch (IOException | RuntimeException e)
    {
      L.e(e);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    startPreview(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    if (holder.getSurface() == null || m_Camera == null)
      return;
    synchronized (this)
    {
      try
      {
        m_Camera.stopPreview();
      }
      catch (RuntimeException e)
      {
        L.e(e);
      }
      m_bPreviewing = false;
    }
    startPreview(holder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // The camera is stopped and released by CameraHandler when the call ends.
  }
}
