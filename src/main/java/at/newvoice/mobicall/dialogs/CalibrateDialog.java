/*
 * Runs a two-phase calibration of the man-down sensor inside a dialog. The first OK press
 * subscribes to sensor values and records the highest one. The second press switches to a test
 * phase: each value above that maximum counts as a movement, and a background thread shows it by
 * turning the camera torch on and pausing a looping siren. The last press stores the maximum in
 * shared preferences and closes the dialog. dismiss stops the thread before it releases the
 * camera, the player and the sensor subscription they share.
 */
package at.newvoice.mobicall.dialogs;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.interfaces.ISensor;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.ManDown;

import java.io.IOException;

public class CalibrateDialog extends ADialog implements ISensor
{
    private ManDown m_ManDown;
    private Context m_Context;
    private boolean m_MeasureDone = false;

    /**
     * Holds the peak seen while measuring. In the test phase it is the threshold a value must
     * exceed to count as movement.
     */
    private double m_MaxValue = 0;
    private boolean m_isTesting =  false;
    private int m_MovementDetected = 0;

    private Camera mCam = null;
    private Camera.Parameters mCamParams = null;
	private SurfaceTexture mPreviewTexture = null;
    private boolean m_bHasFlash = false;
    /**
     * Set by onValueChanged and read by the LED and audio thread. True means the last value was
     * above the threshold.
     */
    private boolean m_bFlash = false;

    /**
     * Volatile so the loop in m_LedAudioThread sees dismiss set it and leaves the loop.
     */
    private volatile boolean m_bClose = false;
    private MediaPlayer m_MediaPlayer = null;

    private NotificationManager m_notificationManager;
    private SharedPreferences.Editor m_Editor;

    /**
     * A Thread object can be started only once, and onOkPressed starts it at most once, when the
     * dialog enters the test phase.
     */
    private Thread m_LedAudioThread = new Thread()
    {
        @Override
        public void run()
        {
            while (!m_bClose)
            {
                if (m_bHasFlash)
                {
                    // Torch on while movement is above the threshold, off otherwise, applied on
                    // every pass through the loop.
                    String tmp = m_bFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                    mCamParams.setFlashMode(tmp);
                    mCam.setParameters(mCamParams);
                }

                if (m_MediaPlayer != null)
                {
                    // The siren plays while nothing exceeds the threshold and pauses while
                    // movement is detected, the opposite of the torch.
                    if (m_bFlash && m_MediaPlayer.isPlaying())
                    {
                        m_MediaPlayer.pause();
                    }
                    else if(!m_bFlash && !m_MediaPlayer.isPlaying())
                    {
                        m_MediaPlayer.start();
                    }
                    try
                    {
                        // Gives about 50 ms between updates. The sleep is reached only when a
                        // player exists, so without sound the loop only drives the torch.
                        sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    public CalibrateDialog(Context context)
    {
        super(context);
        m_Context = context;
        init();
    }

    public CalibrateDialog(Context context, int theme)
    {
        super(context, theme);
        m_Context = context;
        init();
    }

    public CalibrateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        m_Context = context;
        init();
    }

    @SuppressLint("NewApi")
    private void init()
    {
        // Keeps the screen on during calibration so the dialog stays visible while the phone is
        // moved.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_bHasFlash = m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (m_bHasFlash)
        {
            // The camera is opened only on devices with a flash and is held until dismiss releases
            // it.
            mCam = Camera.open();
            mCamParams = mCam.getParameters();
			// The preview runs into an off-screen texture, so no view is needed to start it. A
			// failure to attach the texture is ignored.
			mPreviewTexture = new SurfaceTexture(0);
			try
			{
			    mCam.setPreviewTexture(mPreviewTexture);
			}
			catch (IOException ioe)
			{
			}

            mCam.startPreview();
        }

        m_ManDown = ManDown.getInstance();
        m_Editor = NApplication.getApplicationSharedPreferences().edit();
        m_notificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);

        setTitle(m_Context.getString(R.string.settings_mandown_calibrate));

        String message = m_Context.getString(R.string.calibrate_sensor);

        // Appends the sensor's vendor, name, version, resolution and power draw to the
        // instructions.
        Sensor sensor = m_ManDown.getSensor();
        message += "\nSensor: " + sensor.getVendor() + " " + sensor.getName();
        message += "\nVersion: " + sensor.getVersion();
        message += "\nResolution: " + sensor.getResolution();
        message += "\nPower: " + sensor.getPower() + " mA";

        setType(Type.question);
        setIcon(R.drawable.calculator);
        setMessage(message);
		
		setButton(R.string.dialog_btn_ok, new View.OnClickListener()
		{
            @Override
            public void onClick (View view)
            {
               onOkPressed();
            }
        });
    }

    /**
     * Advances through three states on each press: not measured, measured but not testing, and
     * testing. The last state saves and closes.
     */
    private void onOkPressed()
    {
        if(m_MeasureDone)
        {
            if(m_isTesting)
            {
                // The maximum is stored as a string under "mdCalibMax". commit writes it before
                // the dialog closes.
                m_Editor.putString("mdCalibMax", String.valueOf(m_MaxValue));
                m_Editor.commit();

                dismiss();
            }
            else
            {
                // Setting this first makes later sensor values count movements instead of raising
                // the maximum.
                m_isTesting = true;
                String message = m_Context.getString(R.string.calibrate_samples_done);

                // if build version is Marshmallow or newer
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // From Marshmallow on, the siren is prepared only with notification policy
                    // access. Otherwise m_MediaPlayer stays null and the test phase shows only the
                    // torch.
                    if (m_notificationManager != null)
                    {
                        // check if we have access to do not disturb
                        if (m_notificationManager.isNotificationPolicyAccessGranted())
                        {
                            Uri soundUri = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/" + R.raw.sirene);
                            prepareMediaPlayer(soundUri);
                        }
                        else
                        {
                            Log.e("MCALL", "We have no permission to change Do Not Disturb State!");
                        }
                    }
                }
                else
                {
                    Uri soundUri = Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/" + R.raw.sirene);
                    prepareMediaPlayer(soundUri);
                }

                // Runs even without flash or sound. In that case the thread just loops until
                // dismiss.
                m_LedAudioThread.start();

                if (m_bHasFlash)
                {
                    message += "\n" + m_Context.getString(R.string.calibrate_samples_done_flash);
                }

                setMessage(message);
            }
        }
        else
        {
            // The first press only subscribes to sensor values, hides Cancel and relabels the
            // button. Measuring begins with the next value.
            m_ManDown.setSensorInterface(this);
            m_btnCancel.setVisibility(View.GONE);
            m_btnOk.setText(R.string.dialog_btn_done);
            m_MeasureDone = true;
        }
    }
    /**
     * During measuring it only raises m_MaxValue, for example 0.8, then 0.5, then 1.2 leaves 1.2.
     * During testing it compares each value with that fixed maximum.
     */
    @Override
    public void onValueChanged(double x)
    {
        if(m_isTesting)
        {
            if(x > m_MaxValue)
            {
                m_MovementDetected++;
                String message = String.valueOf(m_MovementDetected) + " " + m_Context.getString(R.string.calibrate_movement);
                setMessage(message);
                m_bFlash = true;
            }
            else
            {
                m_bFlash = false;
            }
        }
        else
        {
            // A maximum of zero means nothing has been recorded yet, so the first value is taken
            // as it is, even when it is negative.
            if(m_MaxValue == 0)
            {
                // first assignment
                m_MaxValue = x;
                updateStatus();
            }
            else if(x > m_MaxValue)
            {
                // new max value
                m_MaxValue = x;
                updateStatus();
            }
        }
    }

    private void updateStatus()
    {
        String message = m_Context.getString(R.string.calibrate_samples);
        message += "\n" + m_Context.getString(R.string.calibrate_samples_max) + " " + m_MaxValue;
        setMessage(message);
    }

    /**
     * Sets the ringer to normal and the ring stream to half its maximum. Integer division makes a
     * maximum of 7 become 3. It then loads the URI into a looping player on the ring stream.
     * Errors are logged and leave the player unprepared.
     */
    private void prepareMediaPlayer(Uri uriPath)
    {
        AudioManager audioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int maxVolume50Percent = maxVolume / 2;
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume50Percent, AudioManager.FLAG_PLAY_SOUND);

        m_MediaPlayer = new MediaPlayer();
        try
        {
            m_MediaPlayer.setDataSource(m_Context, uriPath);
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace(Log.out);
        } catch (SecurityException e)
        {
            e.printStackTrace(Log.out);
        } catch (IllegalStateException e)
        {
            e.printStackTrace(Log.out);
        } catch (IOException e)
        {
            e.printStackTrace(Log.out);
        }
        m_MediaPlayer.setLooping(true);
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

        try
        {
            m_MediaPlayer.prepare();
        } catch (IllegalStateException e)
        {
            e.printStackTrace(Log.out);
        } catch (IOException e)
        {
            e.printStackTrace(Log.out);
        }
    }

    /**
     * Order matters here. It first stops and joins the thread so it no longer touches the camera
     * or player, then releases both, then unsubscribes from the sensor before the dialog closes.
     */
    @Override
    public void dismiss()
    {
        m_bClose = true;
        if (m_LedAudioThread.isAlive())
        {
            try
            {
                m_LedAudioThread.join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and continues releasing resources without waiting
                // further.
                Thread.currentThread().interrupt();
            }
        }

        if (m_bHasFlash)
        {
			mCam.stopPreview();
            mCam.release();
        }

        if(m_MediaPlayer != null)
        {
            if (m_MediaPlayer.isPlaying())
            {
                m_MediaPlayer.stop();
            }
            m_MediaPlayer.release();
        }
        m_ManDown.setSensorInterface(null);
        super.dismiss();
    }
}
