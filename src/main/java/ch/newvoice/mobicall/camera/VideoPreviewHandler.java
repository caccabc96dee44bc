/*
 * Turns each camera preview frame into a JPEG at quality 90 and sends it Base64-encoded through
 * the connection manager for one session. The constructor sizes a single reusable frame buffer
 * from the camera's preview size and format. onPreviewFrame hands that buffer back to the camera
 * after each frame, so frames keep arriving.
 */
package ch.newvoice.mobicall.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Base64;

import at.newvoice.mobicall.net.ConnectionManager;

import ch.newvoice.mobicall.util.FastByteArrayOutputStream;

public class VideoPreviewHandler implements Camera.PreviewCallback 
{  
  private int 	width;
  private int 	height;
  private int 	format;
  private byte[] data = null;
  
  private ConnectionManager	m_mgr;
  
  private String 			m_sessId;
  private boolean			m_isPacket = false;

  public VideoPreviewHandler(Camera c)
  {  
    Camera.Parameters p = c.getParameters();
    Camera.Size size = p.getPreviewSize();
    format = p.getPreviewFormat();
    width = size.width;
    height = size.height;

    // Buffer bytes equal width times height times bits per pixel divided by 8. For example,
    // 640x480 in NV21 at 12 bits gives 460800 bytes.
    data = new byte[(int) (width * height * (ImageFormat.getBitsPerPixel(format) / 8.0f))];
  }

  @Override
  public void onPreviewFrame(byte[] dat, Camera camera)
  {
    // Reads from the handler's own buffer, the one queued with addCallbackBuffer, rather than from
    // the dat argument.
    YuvImage image = new YuvImage(data, format, width, height, null);

    FastByteArrayOutputStream outstr;
  
    // Initial capacity is one eighth of the raw frame, for example 57600 bytes for 640x480 NV21.
    outstr = new FastByteArrayOutputStream(data.length/8);
      
    image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 90, outstr);
	      
    m_mgr.sendVideoCallPicture(m_sessId, Base64.encodeToString(outstr.toByteArray(),  Base64.DEFAULT), m_isPacket);

    // Re-queues the buffer. Without this, a buffered preview callback receives no further frames.
    camera.addCallbackBuffer(data);
  }
  
  public void setConnectionManager(ConnectionManager mgr)
  {
    m_mgr = mgr;
  }
  
  public void setSessionID(String sessId)
  {
    m_sessId = sessId;
  }
  
  public void setPacket(boolean isPacket)
  {
    m_isPacket = isPacket;
  }
  
  public byte[] getBuffer()
  {
    return data;
  }
}
