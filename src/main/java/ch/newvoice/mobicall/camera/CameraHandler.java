/*
 * Wraps the legacy android.hardware.Camera API to read each camera's preview sizes, open the
 * chosen front or rear camera and stream its preview to a remote party. The constructor fills the
 * application's resolution lists, and startCameraThread or requestOpenCam then opens the camera,
 * shows a VideoCallDialog with hang-up and switch buttons, and builds a VideoPreviewHandler on a
 * background thread. All of these methods share the single camera field, so it must be released
 * with closeCamera before the camera is opened again. The video-call flag decides whether closing
 * also stops the preview.
 */
package ch.newvoice.mobicall.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.VideoCallDialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.RecordsActivityInterface;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import java.io.IOException;
import java.util.List;

public class CameraHandler
{  
  /**
   * Chooses which facing startCamera looks for; switchCamera toggles it.
   */
  private boolean m_bUseFrontCamera = true;
  
  private CameraPreview  m_CamPreview = null;
  private VideoPreviewHandler m_vPreviewHandler = null;
  /**
   * Holds the index found by the last startCamera lookup, or -1 when no camera with that facing
   * exists.
   */
  private int  cameraId  	= 0;
  /**
   * Set once the video dialog is shown; closeCamera stops the preview and clears the callback only
   * while this is true.
   */
  private boolean	m_bInVideoCall = false;
  
  private RecordsActivityInterface m_interface = null;
  private NApplication m_application = null;
  
  private boolean m_bUseVideo = false;
  
  
  /**
   * The one open camera shared by every method; null means nothing is open.
   */
  private Camera 				camera;
  
  private Context				m_Context;
    
  public CameraHandler(Activity context)
  {
    m_Context     	= context;
    
    // The activity must implement RecordsActivityInterface, or this cast throws
    // ClassCastException.
    m_interface     = (RecordsActivityInterface)context;
    m_application 	= m_interface.getNApplication();
    
    // Load the availables Camera sizes
    loadCameraSizes(Camera.CameraInfo.CAMERA_FACING_FRONT);
    // Each call opens and then releases its camera, so camera is null again when construction
    // ends.
    loadCameraSizes(Camera.CameraInfo.CAMERA_FACING_BACK);
  }
  
  private void loadCameraSizes(int facing)
  {
    // Any exception from the lookup or the open is caught below, and the application's list for
    // that facing then stays unset.
    int cameraId = -1;
    
    try
    {
      cameraId = findCamera(facing);
        
      camera = Camera.open(cameraId);
    }
    catch(Exception e)
    {
      L.e("MCALL", "Error opening camera "+facing);
      L.e(e);
      
      return;
    }
    
    // Read the supported preview sizes from the camera parameters
    Camera.Parameters params = camera.getParameters(); 
    List<Camera.Size> availableSizes = params.getSupportedPreviewSizes();
    
    String[] resolutions = null;
    
    switch(facing)
    {
      case Camera.CameraInfo.CAMERA_FACING_FRONT:
      {
        // The chained assignment stores the new array in the application and also keeps it in a
        // local, so the loop below fills the shared list.
        resolutions = m_application.frontCameraResolution = new String[availableSizes.size()];
        break;
      }
      case Camera.CameraInfo.CAMERA_FACING_BACK:
      {
        resolutions = m_application.rearCameraResolution = new String[availableSizes.size()]; 
        break;
      }
      default:
        resolutions = new String[availableSizes.size()];
        break;
    }  
    
    int count = 0;
    for(Camera.Size sz : availableSizes)
    {
      // Entries keep the driver's order, so a stored list index still matches availableSizes in
      // startCamera.
      resolutions[count++] = sz.width+"x"+sz.height;
    }
    
    // m_bInVideoCall is false here, so this only releases the camera without stopping a preview.
    closeCamera();
  }
  
  /**
   * Start the camera specified if the camera id was found
   */
  public void startCamera()
  {
    // Check for the presence of a camera
    if (m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    {
	  if(m_bUseFrontCamera)
	  {
	    L.d("MCALL", "Trying to open front camera");
  	    cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	  }
	  else
	  {
	    L.d("MCALL", "Trying to open rear camera");
	    cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	  }
	  
	  // Not our camera... return
	  if(cameraId < 0)
	  {
	    if(m_bUseFrontCamera)
		  Toast.makeText(m_Context, R.string.no_front_camera, Toast.LENGTH_LONG).show();
		else
		  Toast.makeText(m_Context, R.string.no_rear_camera, Toast.LENGTH_LONG).show();
		
		return;
	  }
	  
      try
      {
      	// Open the selected camera
      	camera = Camera.open(cameraId);
      }
      catch(Exception e)
      {
        L.e("MCALL", "Error opening "+(m_bUseFrontCamera ? "front":"rear")+" camera:");
        L.e(e);

        return;
      }
      
      Camera.Parameters params = camera.getParameters(); 
        
      //selecting the configured camera preview size
      List<Camera.Size> availableSizes = params.getSupportedPreviewSizes();
      Camera.Size s = null;
      
      //Log all the resolutions available and fill the resolution list if needed
      if(m_bUseFrontCamera && m_application.frontCameraResolution == null)
      {
        // Only the front list is refilled here, and only when the constructor could not fill it.
        m_application.frontCameraResolution = new String[availableSizes.size()];
        int count = 0;
        for(Camera.Size sz : availableSizes)
        {
          L.d("MCALL", "Front camera available picture size: (" + sz.width + "x" + sz.height + ")");
          m_application.frontCameraResolution[count++] = sz.width+"x"+sz.height;
        }        
      }
      
      // The preference holds an index into the supported size list, as text. For example, a value
      // of "2" with sizes 1280x720, 640x480 and 320x240 selects 320x240, and the default "0" takes
      // the first size.
      if(m_bUseFrontCamera)
        s = availableSizes.get(Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("settings_CamPicSize", "0")));
      else
        s = availableSizes.get(Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("settings_CamPicSizeBack", "0")));
      
      params.setPreviewSize(s.width, s.height);
              
      //prefer the action scene mode if supported
      List<String> sceneModes = params.getSupportedSceneModes();
      
      // When the scene-mode list is null, the scene mode is left unchanged.
      if(sceneModes != null)
      {
        if(sceneModes.contains(Camera.Parameters.SCENE_MODE_ACTION))
          params.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
        else
          params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
      }
      
      camera.setParameters(params);
    }
    else
    {
      Toast.makeText(m_Context, "No camera on this device", Toast.LENGTH_LONG).show();
    }    
  }
  
  /**
   * Find the camera selected depending on the facing option
   */
  private int findCamera(int facing)
  {
    int camCount = Camera.getNumberOfCameras();
    
    // The first camera whose facing matches wins, so a device with two front cameras always yields
    // the lower index.
    for(int i = 0; i < camCount; i++)
    {
      Camera.CameraInfo ci = new Camera.CameraInfo();
      Camera.getCameraInfo(i, ci);
      
      if(ci.facing == facing)
      {
        return(i);
      }
    }
    
    return(-1);
  }

  private void closeCamera()
  {
	if(camera != null)
	{
	  if(m_bInVideoCall)
	  {
	    camera.stopPreview();
	  	camera.setPreviewCallback(null);
	  }
	
	  // Setting the field to null after release is what the null checks in switchCamera and
	  // startCameraThread depend on.
	  camera.release();
	  camera = null;
	}
  }
  
  /**
   * Assumes an open camera and the handlers created by startCameraThread, so it is reached only
   * through the dialog's switch button.
   */
  private void switchCamera()
  {
	m_bUseFrontCamera = !m_bUseFrontCamera;
	
	// Switch the camera preview:
	camera.stopPreview();            
	camera.setPreviewCallback(null);
    closeCamera();
    startCamera();
    
    // If the other facing cannot be opened, the flag is restored and the previous camera is
    // reopened. If that also fails, the method returns with no preview.
    if(camera == null)
    {
      // The other camera could not be opened, go back to the previous one
      m_bUseFrontCamera = !m_bUseFrontCamera;
      startCamera();
      
      if(camera == null)
        return;
    }
	
    // REOPEN the new camera...
    // set updated preview call back
	camera.setPreviewCallbackWithBuffer(m_vPreviewHandler);
	// The handler's own buffer is handed back as the preview target, because
	// setPreviewCallbackWithBuffer delivers frames only into queued buffers.
	camera.addCallbackBuffer(m_vPreviewHandler.getBuffer());
    
	m_CamPreview.setCamera(camera);
	m_CamPreview.setPreviewHandler(m_vPreviewHandler);
	
    try 
    {
      camera.setPreviewDisplay(m_CamPreview.getSurfaceHolder());
    } 
    catch (IOException e) 
    {
      L.e(e);
    }
    
	camera.startPreview();
  }

  public void startCameraThread(String target, final String _sessID)
  {
    // Opens the camera first; without a camera, no request is sent and no dialog is shown.
    startCamera();
    
    if(camera == null)
      return;

    m_bUseVideo = false;
    // A fresh session id is generated for every call but used only when _sessID is null.
    final String _sessionID = Utils.createTaskID();
  
    if (target != null)
      m_interface.getMobiService().getConnectionManager().sendVideoRequest(target, _sessionID);

    L.d("MCALL", "Start the camera thread");

    final VideoCallDialog cvd = new VideoCallDialog(m_Context);
    cvd.setTitle(m_Context.getString(R.string.send_video));
    cvd.setIcon(R.drawable.video_camera);
    cvd.setButton(R.string.sip_hangup, new OnClickListener()
    {
      public void onClick(View v)
      {
        // Hanging up releases the camera before clearing the flag, so closeCamera still stops the
        // preview.
        closeCamera();
        m_bInVideoCall = false;
        cvd.dismiss();
      }
    });
    cvd.setButton2Icon(at.newvoice.mobicall.R.drawable.camera_switch, new OnClickListener()
    {
      public void onClick(View v)
      {
        switchCamera();
      }
    });
    m_CamPreview = new CameraPreview(m_Context, camera);
    cvd.setPreview(m_CamPreview);
    cvd.show();

    // Set after show, so the hang-up and switch handlers see true.
    m_bInVideoCall = true;

    new Thread()
    {
      @Override
      public void run()
      {
        // Built from the camera's current parameters, so the frame buffer matches the preview size
        // set in startCamera.
        m_vPreviewHandler = new VideoPreviewHandler(camera);
        m_CamPreview.setPreviewHandler(m_vPreviewHandler);
  
        // A locally started stream uses the generated id with packet false, and a stream answering
        // a remote request reuses that session id with packet true.
        if (_sessID == null)
        {
          m_vPreviewHandler.setPacket(false);
          m_vPreviewHandler.setSessionID(_sessionID);
        }
        else
        {
          m_vPreviewHandler.setPacket(true);
          m_vPreviewHandler.setSessionID(_sessID);
        }
  
        m_vPreviewHandler.setConnectionManager(m_interface.getMobiService().getConnectionManager());
      }
    }.start();
  }
  
  public boolean frontCamAvailable()
  {
    // Reflects the last lookup for whichever facing was requested, not specifically the front
    // camera.
    return(cameraId >= 0);
  }
  
  public void setUseVideo(boolean bUse)
  {
    m_bUseVideo = bUse;
  }
  
  public boolean UseVideo()
  {
    return(m_bUseVideo);
  }
  
  public void requestOpenCam(final String _sessID, long timeout)
  {
    // A second request during an active call is ignored without any reply.
    if (m_bInVideoCall == true) 
      return;
  
    m_bUseVideo = false;
  
    final ADialog aDialog = new ADialog(m_Context);
    aDialog.setTitle(m_Context.getString(R.string.camera_request));
    aDialog.setMessage(m_Context.getString(R.string.camera_request_msg));
    aDialog.setType(ADialog.Type.question);
    aDialog.setIcon(at.newvoice.mobicall.R.drawable.camera);
    aDialog.setTimeout(timeout, R.string.camera_waiting_timeout);
    aDialog.setButton(m_Context.getResources().getString(R.string.camera_open), new OnClickListener() 
    {
      public void onClick(View v) 
      {
          // A null target means no outgoing video request is sent, and the remote session id is
          // used with packet mode.
          startCameraThread(null, _sessID);
          aDialog.dismiss(); 
      }
    });
    aDialog.setButton2(m_Context.getResources().getString(R.string.camera_reject), new OnClickListener() 
    {
      public void onClick(View v) 
      {
        // Rejecting sends only the refusal for that session; the camera is never opened.
        sendCameraReject(_sessID);
        aDialog.dismiss(); 
      }
    });
    aDialog. show();
  }
  
  private void sendCameraReject(String sessionID)
  {
    m_interface.getMobiService().getConnectionManager().rejectVideoRequest(sessionID);
  }
}
