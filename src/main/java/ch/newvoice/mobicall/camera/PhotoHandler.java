/*
 * Handles a still JPEG from the camera by sending it Base64-encoded to the connection manager for
 * the current session. It then writes the bytes to a fixed file in the public Pictures directory
 * and flags the viewer dialog. The connection manager, session id and viewer dialog come from
 * setters and are used without null checks, so they must be set before a picture arrives.
 */
package ch.newvoice.mobicall.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import at.newvoice.mobicall.dialogs.VideoCallDialog;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoHandler implements Camera.PictureCallback 
{  
  private final Context context;
  private ConnectionManager m_mgr;
  private String 			m_sessId;
  private boolean			m_isPacket = false;
  
  private VideoCallDialog	m_vcd;

  public PhotoHandler(Context context) 
  {
    this.context = context;
  }

  @Override
  public void onPictureTaken(byte[] data, Camera camera) 
  {
    if (data == null) 
    {
      Toast.makeText(context, R.string.device_not_supported, Toast.LENGTH_LONG).show();
      return;
    }
  
    // Sending happens before any file work, so the picture still goes out even if saving later
    // fails.
    m_mgr.sendVideoCallPicture(m_sessId, Base64.encodeToString(data,  Base64.DEFAULT), m_isPacket);
  
    File pictureFileDir = getDir();
  
    if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) 
    {
      L.d("MCALL", "Can't create directory to save image");
      Toast.makeText(context, R.string.can_not_create_dir_2_save_pic, Toast.LENGTH_LONG).show();
      return;
    }
  
    // The same file name is used every time, so each new picture overwrites the previous one.
    String path = pictureFileDir.getPath()+File.separator+"Camera.jpg";
    File pictureFile = new File(path);
  
    FileOutputStream fos = null;
  
    try 
    {
      fos = new FileOutputStream(pictureFile);
      fos.write(data);
      L.d("MCALL", "New Image saved: Camera.jpg"); 
    } 
    catch (Exception error)
    {
      // A failed write is only logged; execution still reaches the viewer flag below.
      L.d("MCALL", "File" + path + "not saved: "+ error.getMessage());
    } 
    finally
    {
      if(fos != null)
      {
        try
        {
          fos.close();
        } 
        catch (IOException e) 
        {
          e.printStackTrace();
        }
      }
    }
  
    // try to refresh the viewer dialog
    m_vcd.hasNewPicture = true;
  }
  
  private File getDir() 
  {
    File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    return new File(sdDir, "MobicallCamera");
  }
  
  public void setViewerDialog(VideoCallDialog vcd)
  {
    m_vcd = vcd;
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
}
