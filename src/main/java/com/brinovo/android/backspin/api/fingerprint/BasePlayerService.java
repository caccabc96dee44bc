/*
 * Replays a recorded ScanResults through the SDK scan pipeline by registering this service as the
 * scan module's entry faker, so each inject call advances to the next recorded snapshot. Clients
 * bind through LocalBinder, call start with the recording, and may set Callbacks to learn when
 * playback ends. While playing, a foreground notification shows progress, and its STOP button
 * sends ACTION_STOP back through onStartCommand. Stopping, whether by the caller, the button or
 * running out of snapshots, clears the playback state and removes the faker. Scan and Position are
 * then restarted so they return to real entries.
 */
package com.brinovo.android.backspin.api.fingerprint;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.api.R;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.brinovo.android.backspin.common.utils.android.ThemeColorUtil;
import com.brinovo.android.backspin.scan.listener.ScanEntryFaker;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;
import com.brinovo.android.backspin.scan.model.ScanResults;
import com.brinovo.android.backspin.scan.model.ScanSnapshot;

import java.util.Calendar;
import java.util.List;

/**
 * Base implementation which can reproduce recorded {@link ScanSnapshot}s and inject them into the {@link
 * com.brinovo.android.backspin.api.BackspinSdk.Scan} component. Non-abstract implementations must provide an {@code
 * Activity} which will be launched once the notification gets pressed. {@link #start(ScanResults)} can be used
 * to run the player with a bunch of recorded {@link ScanResults}. {@link #stop()} will stop the player and release
 * resources.
 */
public abstract class BasePlayerService extends Service implements ScanEntryFaker {

  /**
   * Action carried by the notification's STOP button; onStartCommand turns it into a stop call.
   */
  public static final String ACTION_STOP = "com.brinovo.android.backspin.action.player.stop";

  public static final String CHANNEL_ID = "Playback";
  public static final int NOTIFICATION_ID = 4321;

  protected boolean playing;
  protected Calendar startedAt;
  /**
   * Index of the snapshot that next returns. It is kept as a long but cast to int for list access
   * and for the notification progress.
   */
  protected long currentSnapshotIndex;

  protected ScanResults scanSnapshots;
  protected ScanSnapshot currentSnapshot;

  /**
   * Extras of the latest binding intent, passed on to the activity that the notification opens.
   */
  protected Bundle extras;

  protected Callbacks callbacks;

  public BasePlayerService() {
    super();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only ACTION_STOP is handled; other or missing actions are ignored. START_NOT_STICKY keeps
    // Android from recreating the service after it is killed.
    String action = intent.getAction();
    if (!StringUtil.isNullOrEmpty(action)) {
      switch (action) {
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
    return new BasePlayerService.LocalBinder();
  }

  protected void updateNotification() {
    // With playing false the foreground notification is removed, so stop must clear playing before
    // calling this.
    if (!playing) {
      stopForeground(true);
      return;
    }

    Intent stopIntent = new Intent(this, getClass()).setAction(ACTION_STOP);

    // Notification channels exist only from API 26 on; the channel is created again on every
    // update under the same id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      NotificationChannel channel =
          new NotificationChannel(CHANNEL_ID, "Beacon Scan Playback", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
    }

    // The bar shows currentSnapshotIndex out of the total snapshot count, so 3 injected of 10
    // shows 3/10. This needs scanSnapshots to be non-null, which holds while playing.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this).setContentTitle("Beacon Player").setContentText(buildContentText())
            .setSmallIcon(R.drawable.ic_steering_wheel).setColor(ThemeColorUtil.fetchPrimaryColor(this))
            .setContentIntent(createContentIntent(extras))
            .setProgress(scanSnapshots.getSnapshots().size(), (int) currentSnapshotIndex, false).setOngoing(true)
            .setChannelId(CHANNEL_ID).addAction(R.drawable.ic_stop_white_48dp, "STOP",
                PendingIntent.getService(this, 0, stopIntent, 0));

    startForeground(NOTIFICATION_ID, builder.build());
  }

  protected PendingIntent createContentIntent(Bundle extras) {
    Class activityClass = getActivityClass();
    Intent intent = new Intent(this, activityClass);
    if (extras != null) {
      intent.putExtras(extras);
    }

    // FLAG_UPDATE_CURRENT makes an existing pending intent for the same activity take the newest
    // extras.
    return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  protected String buildContentText() {
    return "playing recording of " + scanSnapshots.getClient();
  }

  /**
   * The {@link Class} of the {@link android.app.Activity} which will be launched once the notification is pressed.
   * Implementation dependent.
   */
  protected abstract Class getActivityClass();

  public boolean isRunning() {
    return playing;
  }

  public Calendar getStartedAt() {
    return startedAt;
  }

  public long getCurrentSnapshotIndex() {
    return currentSnapshotIndex;
  }

  @Override
  public ScanResults getScanSnapshots() {
    return scanSnapshots;
  }

  @Nullable
  @Override
  public ScanSnapshot getCurrentSnapshot() {
    return currentSnapshot;
  }

  public Callbacks getCallbacks() {
    return callbacks;
  }

  public void setCallbacks(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @SuppressLint("MissingPermission")
  public void start(ScanResults scanSnapshots) {
    // Calling start while already playing simply restarts from index 0 with the new results.
    this.scanSnapshots = scanSnapshots;
    currentSnapshotIndex = 0;
    startedAt = Calendar.getInstance();
    playing = true;

    // restart the scan with this service as the entry source
    BackspinSdk.Scan.stop();
    BackspinSdk.Position.stop();

    BackspinSdk.getModules().getScanModule().setScanEntryFaker(this);

    BackspinSdk.Scan.start();
    BackspinSdk.Position.start();

    updateNotification();
  }

  @SuppressLint("MissingPermission")
  public void stop() {
    // This guard makes repeated stop calls no-ops, including the one inject makes at the end.
    if (playing) {
      scanSnapshots = null;
      currentSnapshotIndex = 0;
      currentSnapshot = null;
      playing = false;

      // release the scan
      BackspinSdk.Scan.stop();
      BackspinSdk.Position.stop();

      BackspinSdk.getModules().getScanModule().setScanEntryFaker(null);

      BackspinSdk.Scan.start();
      BackspinSdk.Position.start();

      updateNotification();
    }
  }

  public boolean hasNext() {
    // Becomes false after stop because scanSnapshots is nulled. With 3 snapshots it is true for
    // indexes 0 to 2 and false at 3.
    return scanSnapshots != null && scanSnapshots.getSnapshots().size() > currentSnapshotIndex;
  }

  public ScanSnapshot next() {
    // The post-increment returns the current snapshot, then advances. Call it only after hasNext
    // returns true.
    return scanSnapshots.getSnapshots().get((int) currentSnapshotIndex++);
  }

  @Override
  public void inject(List<BeaconScanEntry> entries) {
    // At the end, stop clears the state and removes this faker before playbackFinished fires.
    if (!hasNext()) {
      stop();

      if (callbacks != null) {
        callbacks.playbackFinished();
      }

      currentSnapshot = null;
      return;
    }

    currentSnapshot = next();

    // update timestamps
    for (BeaconScanEntry entry : currentSnapshot.getScanEntries()) {
      entry.setTimestamp((long) currentSnapshot.getTimestamp());
    }

    updateNotification();
  }

  /**
   * Lets in-process clients get the service instance so they can call start, stop and
   * setCallbacks.
   */
  public class LocalBinder extends Binder {

    public BasePlayerService getService() {
      return BasePlayerService.this;
    }
  }

  public interface Callbacks {

    /**
     * Called from inject after stop, once every snapshot has been consumed.
     */
    void playbackFinished();

  }
}
