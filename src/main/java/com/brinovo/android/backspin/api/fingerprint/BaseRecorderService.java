/*
 * Records beacon scans together with walking and altitude sensor state into a ScanResults, one
 * ScanSnapshot per scan update received through onScanUpdate. Two flags form three states: idle
 * (both false), recording and paused. start goes from idle to recording, which needs the
 * fine-location permission, or from paused back to recording; pause goes from recording to paused;
 * stop goes from either to idle. Recording time is summed per segment between resumes and pauses.
 * The foreground notification's buttons send ACTION_START, ACTION_PAUSE or ACTION_STOP back
 * through onStartCommand. On stop, an activity from getActivityClass, if one is given, is launched
 * with the bind extras plus an ACTION_STOP key.
 */
package com.brinovo.android.backspin.api.fingerprint;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.api.R;
import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.brinovo.android.backspin.common.utils.android.ThemeColorUtil;
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;
import com.brinovo.android.backspin.scan.model.ScanResults;
import com.brinovo.android.backspin.scan.model.ScanSnapshot;
import com.brinovo.android.backspin.sensor.abstracts.SensorReader;
import com.brinovo.android.backspin.sensor.implementations.AltitudeSensor;
import com.brinovo.android.backspin.sensor.implementations.WalkingSensorAccelerationPeak;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Foreground service which records beacon scans together with walking and altitude sensor data into
 * {@link ScanResults} and shows its state in a notification.
 *
 * {@link #start()} will start the recording resp. continue sampling. {@link #pause()} will suspend sampling
 * temporarily. {@link #stop()} will stop the current session.
 *
 * {@link #setUpdateListener(UpdateListener)} or {@link #getScanResults()} is exposed to gain instant information
 * about what is sampled.
 */
public class BaseRecorderService extends Service implements ScanUpdateListener {

  public static final String ACTION_START = "com.brinovo.android.backspin.action.start";
  public static final String ACTION_PAUSE = "com.brinovo.android.backspin.action.pause";
  public static final String ACTION_STOP = "com.brinovo.android.backspin.action.stop";

  public static final String CHANNEL_ID = "Recording";
  public static final int NOTIFICATION_ID = 1234;

  /**
   * The readers are created once per session in start and registered each time recording begins or
   * resumes. The sensors that registerReader returns are read in onScanUpdate.
   */
  protected WalkingSensorAccelerationPeak walkingSensor;
  protected SensorReader<WalkingSensorAccelerationPeak> walkingSensorReader;

  protected AltitudeSensor altitudeSensor;
  protected SensorReader<AltitudeSensor> altitudeSensorReader;

  /**
   * recording and paused are never both true; both false means idle.
   */
  protected boolean recording;
  protected boolean paused;
  protected Calendar startedAt;
  /**
   * Start of the current recording segment. It is replaced by a new Calendar on resume, so sharing
   * the startedAt instance on first start is harmless.
   */
  protected Calendar segmentStartedAt;
  protected Calendar stoppedAt;
  /**
   * Milliseconds recorded in finished segments; getRuntime adds the running segment.
   */
  protected long runtime;
  protected ScanResults scanResults;

  /**
   * Number of scan updates so far, which is also the key of the next snapshot in scanResults.
   */
  protected int updateCounter;
  /**
   * Total beacon results across all updates.
   */
  protected int scanCounter;

  protected UpdateListener updateListener;

  protected Bundle extras;

  public BaseRecorderService() {
    super();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (!StringUtil.isNullOrEmpty(action)) {
      switch (action) {
      case ACTION_START:
        start();
        break;
      case ACTION_PAUSE:
        pause();
        break;
      case ACTION_STOP:
        stop();
        break;
      default:
        break;
      }
    }
    return START_NOT_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    extras = intent.getExtras();
    return new LocalBinder();
  }

  public void start() {
    // A second start while recording must not register the listener and readers twice.
    if (recording) {
      // we are already recording
      return;
    }

    if (paused) {
      // Resuming reuses the existing readers and scanResults and keeps startedAt and runtime, so
      // the session continues.
      BackspinSdk.Scan.addUpdateListener(this);
      walkingSensor = BackspinSdk.Sensor.registerReader(walkingSensorReader);
      altitudeSensor = BackspinSdk.Sensor.registerReader(altitudeSensorReader);

      recording = true;
      paused = false;
      segmentStartedAt = Calendar.getInstance();
    } else {
      // A new session gets fresh results and counters even if the permission check below fails.
      scanResults = new ScanResults();

      updateCounter = 0;
      scanCounter = 0;

      setSensorFeatures(scanResults);

      // Without the permission nothing is registered and both flags stay false, so
      // updateNotification removes the notification instead of showing one.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        BackspinSdk.Scan.addUpdateListener(this);

        // The empty bodies create anonymous subclasses, whose class keeps the generic type
        // argument at runtime.
        walkingSensorReader = new SensorReader<WalkingSensorAccelerationPeak>() {
        };
        altitudeSensorReader = new SensorReader<AltitudeSensor>() {
        };

        walkingSensor = BackspinSdk.Sensor.registerReader(walkingSensorReader);
        altitudeSensor = BackspinSdk.Sensor.registerReader(altitudeSensorReader);

        recording = true;
        paused = false;

        runtime = 0;
        startedAt = segmentStartedAt = Calendar.getInstance();
      } else {
        Logger.e("Scan not started, permissions needed");
      }
    }

    updateNotification();
  }

  public void pause() {
    // Pausing is only possible from the recording state.
    if (!recording || paused) {
      return;
    }

    BackspinSdk.Scan.removeUpdateListener(this);
    BackspinSdk.Sensor.unregisterReader(walkingSensorReader);
    BackspinSdk.Sensor.unregisterReader(altitudeSensorReader);

    recording = false;
    paused = true;

    // updating runtime
    updateRuntime();
    updateNotification();
  }

  /**
   * Returns the session's results; when already idle it returns the previous session's results, or
   * null before any start.
   */
  public ScanResults stop() {
    // Stopping from the paused state skips unregistering and the runtime update, since pause
    // already did both.
    if (recording || paused) {
      // Stopping from the paused state skips unregistering and the runtime update, since pause
      // already did both.
      if (recording) {
        BackspinSdk.Scan.removeUpdateListener(this);
        BackspinSdk.Sensor.unregisterReader(walkingSensorReader);
        BackspinSdk.Sensor.unregisterReader(altitudeSensorReader);

        // updating runtime
        updateRuntime();
      }

      stoppedAt = Calendar.getInstance();

      try {
        // A copy is made so the stored bind extras are not changed. The ACTION_STOP key lets the
        // launched activity tell that recording has ended, and the intent is sent at once rather
        // than shown in the notification.
        Bundle extras = new Bundle();
        if (this.extras != null) {
          extras.putAll(this.extras);
        }

        extras.putString(ACTION_STOP, ACTION_STOP);

        PendingIntent contentIntent = createContentIntent(extras);
        if (contentIntent != null) {
          contentIntent.send();
        }
      } catch (PendingIntent.CanceledException e) {
        e.printStackTrace();
      }
    }

    // Both flags are cleared on every path, so the notification below is always removed.
    recording = false;
    paused = false;

    updateNotification();

    return scanResults;
  }

  protected void updateNotification() {
    if (!recording && !paused) {
      // notify that we have stopped
      stopForeground(true);
      return;
    }

    // The three service intents differ only in action, which is enough to make Android treat them
    // as distinct PendingIntents despite the shared request code 0.
    Intent startIntent = new Intent(this, getClass()).setAction(ACTION_START);
    Intent pauseIntent = new Intent(this, getClass()).setAction(ACTION_PAUSE);
    Intent stopIntent = new Intent(this, getClass()).setAction(ACTION_STOP);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel channel =
          new NotificationChannel(CHANNEL_ID, "Beacon Scan Recording", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
    }

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this).setContentTitle("Beacon Recorder").setContentText(getNotificationText())
            .setSmallIcon(R.drawable.ic_steering_wheel).setColor(ThemeColorUtil.fetchPrimaryColor(this))
            .setOngoing(true).setChannelId(CHANNEL_ID).addAction(R.drawable.ic_stop_white_48dp, "STOP",
                PendingIntent.getService(this, 0, stopIntent, 0));

    // The second button depends on state: RESUME sends ACTION_START while paused, PAUSE sends
    // ACTION_PAUSE while recording.
    if (paused) {
      builder.addAction(R.drawable.ic_play_arrow_white_48dp, "RESUME",
          PendingIntent.getService(this, 0, startIntent, 0));
    } else {
      builder.addAction(R.drawable.ic_pause_white_48dp, "PAUSE", PendingIntent.getService(this, 0, pauseIntent, 0));
    }

    if (createContentIntent(extras) != null) {
      builder.setContentIntent(createContentIntent(extras));
    }

    startForeground(NOTIFICATION_ID, builder.build());
  }

  /**
   * Returns null when no activity class is given; both callers check for that.
   */
  protected PendingIntent createContentIntent(Bundle extras) {
    Class activityClass = getActivityClass();
    if (activityClass != null) {
      Intent intent = new Intent(this, activityClass);
      if (extras != null) {
        intent.putExtras(extras);
      }

      return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    return null;
  }

  /**
   * The {@link Class} of the {@link android.app.Activity} which will be launched once the notification is pressed.
   * Implementation dependent; {@code null} unless overridden.
   */
  protected Class getActivityClass() {
    return null;
  }

  protected String getNotificationText() {
    // Shows wall-clock time since startedAt, paused time included, formatted in UTC so no zone
    // offset is added; 125000 ms reads "02:05".
    SimpleDateFormat format = new SimpleDateFormat("mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String time = format.format(new Date(
        Calendar.getInstance().getTimeInMillis() - getStartedAt().getTimeInMillis()));
    return "scanned " + scanCounter + " signals since " + time;
  }

  public boolean isRunning() {
    return recording;
  }

  public boolean isPaused() {
    return paused;
  }

  public Calendar getStartedAt() {
    return startedAt;
  }

  public Calendar getStoppedAt() {
    return stoppedAt;
  }

  public long getRuntime() {
    // While recording, the running segment is added: a runtime of 30000 with a segment started 5 s
    // ago gives 35000.
    return recording ? runtime + System.currentTimeMillis() - segmentStartedAt.getTime().getTime() : runtime;
  }

  private void updateRuntime() {
    runtime = runtime + System.currentTimeMillis() - segmentStartedAt.getTime().getTime();
  }

  public int getUpdateCounter() {
    return updateCounter;
  }

  public int getScanCounter() {
    return scanCounter;
  }

  public ScanResults getScanResults() {
    return scanResults;
  }

  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  @Override
  public void onScanUpdate(List<BeaconScanResult> scanResults) {
    // Each result becomes an entry, combined with the walking and altitude state at this moment;
    // the sensors are set whenever recording is true.
    List<BeaconScanEntry> entries = new ArrayList<>();
    for (BeaconScanResult scanResult : scanResults) {
      entries.add(scanResult.toEntry());
    }

    ScanSnapshot scanSnapshot =
        new ScanSnapshot(entries, walkingSensor.isWalking(), altitudeSensor.isFloorChangePossible(),
            altitudeSensor.getRelativeAltitude());
    // The snapshot is stored under the current counter, and the listener gets that same index
    // before the counter advances.
    this.scanResults.add(updateCounter, scanSnapshot);
    if (updateListener != null) {
      updateListener.onUpdate(updateCounter);
    }

    scanCounter += scanResults.size();
    updateCounter++;

    updateNotification();
  }

  private void setSensorFeatures(ScanResults scanResults) {
    PackageManager packageManager = getPackageManager();
    // The argument order is gyroscope, accelerometer, barometer.
    scanResults.setSensors(packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE),
        packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER),
        packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
  }

  public interface UpdateListener {

    /**
     * index is the key of the snapshot just added to getScanResults.
     */
    void onUpdate(int index);
  }

  /**
   * Gives in-process clients the service instance for start, pause, stop and setUpdateListener.
   */
  public class LocalBinder extends Binder {

    public BaseRecorderService getService() {
      return BaseRecorderService.this;
    }
  }
}
