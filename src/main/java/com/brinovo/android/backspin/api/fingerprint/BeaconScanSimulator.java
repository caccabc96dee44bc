/*
 * Builds a synthetic scan recording from beacon positions and a path of indoor locations, then
 * replays it as a scan entry faker. The constructor interpolates points along the path, computes a
 * simulated RSSI for each nearby beacon at each point, and stores one snapshot per point. These
 * snapshots are marked as walking, with no floor change and altitude 0. Each inject call hands out
 * the next snapshot with fresh timestamps, and the listener is told once the snapshots are used
 * up.
 */
package com.brinovo.android.backspin.api.fingerprint;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.DoubleUtil;
import com.brinovo.android.backspin.common.utils.MapUtil;
import com.brinovo.android.backspin.scan.listener.ScanEntryFaker;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;
import com.brinovo.android.backspin.scan.model.ScanResults;
import com.brinovo.android.backspin.scan.model.ScanSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Simulation for testing purposes which generates {@link ScanResults} from a list of beacon locations. Features
 * like altitude / acceleration simulation are not supported.
 */
public class BeaconScanSimulator implements ScanEntryFaker {

  protected List<Beacon> beacons;
  protected List<ScanSnapshot> snapshots;

  /**
   * Index of the snapshot the next inject call returns.
   */
  protected int nextIndex;
  protected ScanSnapshot currentSnapshot;

  protected OnSimulationFinishedListener listener;

  /**
   * The generator is unseeded, so each simulator gets different RSSI noise.
   */
  protected Random random = new Random();

  protected List<IndoorLocation> locations;

  public BeaconScanSimulator(List<Beacon> beacons, List<IndoorLocation> locations,
      OnSimulationFinishedListener listener) {
    this.beacons = beacons;
    this.snapshots = new ArrayList<>();
    this.locations = locations;

    this.listener = listener;

    // The whole simulation is computed up front, so the RSSI values are fixed at construction.
    // With fewer than two locations there are no snapshots, and the first inject reports that it
    // is finished.
    List<IndoorLocation> synthesized = interpolateLocations(this.locations);
    for (IndoorLocation synthesizedLocation : synthesized) {
      List<BeaconScanEntry> entries = scanEntriesAt(synthesizedLocation);
      ScanSnapshot snapshot = new ScanSnapshot(entries, true, false, 0);
      this.snapshots.add(snapshot);
    }
  }

  @Override
  public void inject(List<BeaconScanEntry> entries) {
    // After the end, every further inject calls the listener again and clears currentSnapshot.
    if (snapshots.size() <= nextIndex) {
      if (listener != null) {
        listener.onSimulationFinished();
      }

      currentSnapshot = null;
      return;
    }

    currentSnapshot = snapshots.get(nextIndex++);

    // update timestamps
    for (BeaconScanEntry entry : currentSnapshot.getScanEntries()) {
      // Entries are stamped with the current time, so replayed snapshots look like fresh scans.
      entry.setTimestamp(System.currentTimeMillis());
    }
  }

  @Nullable
  @Override
  public ScanSnapshot getCurrentSnapshot() {
    return currentSnapshot;
  }

  @NonNull
  @Override
  public ScanResults getScanSnapshots() {
    // A new ScanResults is built on each call, keyed by snapshot position.
    ScanResults scanResults = new ScanResults();
    for (int i = 0; i < snapshots.size(); i++) {
      scanResults.add(i, snapshots.get(i));
    }

    return scanResults;
  }

  protected List<IndoorLocation> interpolateLocations(List<IndoorLocation> original) {
    List<IndoorLocation> synthesized = new ArrayList<>();

    if (original.size() > 1) {
      for (int i = 0; i < original.size() - 1; i++) {
        IndoorLocation start = original.get(i);
        IndoorLocation end = original.get(i + 1);

        double distance = start.getDistanceTo(end);
        // Each level of difference stretches the distance threefold to give more scans. At
        // distance 10 on the same level, ceil(10*1/2) gives 5 scans; one level apart, ceil(10*3/2)
        // gives 15. The floor of 2 keeps both endpoints.
        double levelDelta = Math.max(1, Math.abs(start.getLevel() - end.getLevel()) * 3);
        double scansToSimulate = Math.max(2, Math.ceil(distance * levelDelta / 2));

        for (int j = 0; j < scansToSimulate; j++) {
          // j=0 gives exactly the start and j=n-1 exactly the end. Each inner path point therefore
          // appears twice, as the end of one segment and the start of the next.
          double stepFactorStart = (scansToSimulate - 1.0 - j) / (scansToSimulate - 1.0);
          double stepFactorEnd = j / (scansToSimulate - 1.0);

          double latitude = start.getLatitude() * stepFactorStart + end.getLatitude() * stepFactorEnd;
          double longitude = start.getLongitude() * stepFactorStart + end.getLongitude() * stepFactorEnd;

          // The level switches at the midpoint: with 5 scans the start factors are 1, 0.75, 0.5,
          // 0.25 and 0, so only j=0 and j=1 keep the start level.
          int level = stepFactorStart > 0.5 ? start.getLevel() : end.getLevel();

          IndoorLocation iL = new IndoorLocation(new LatLng(latitude, longitude), level);
          synthesized.add(iL);
        }
      }
    }

    return synthesized;
  }

  protected List<BeaconScanEntry> scanEntriesAt(IndoorLocation location) {
    List<BeaconScanEntry> scanEntries = new ArrayList<>();

    for (Beacon beacon : beacons) {
      LatLng beaconPosition = new LatLng(beacon.getLatitude(), beacon.getLongitude());
      // Beacons 75 or more away are skipped. The -110 cut also drops the Integer.MIN_VALUE that
      // rssiAt returns for out-of-range beacons.
      if (location.getLatLng().distanceTo(beaconPosition) < 75) {
        int rssi = rssiAt(beacon, location);
        if (rssi >= -110) {
          scanEntries.add(new BeaconScanEntry(64255, "simulated", "simulated", -65, rssi, System.currentTimeMillis(),
              beacon.getUuid(), beacon.getMajor(), beacon.getMinor()));
        }
      }
    }

    return scanEntries;
  }

  /**
   * Simulation is based on distance, level difference and a random variation. More sophisticated simulation, e.g.
   * different signals for different devices, is not possible.
   */
  protected int rssiAt(Beacon beacon, IndoorLocation location) {
    int level = location.getLevel();
    double beaconLevel = beacon.getLevelNumber();

    double latitude = beacon.getLatitude();
    double longitude = beacon.getLongitude();

    LatLng beaconLocation = new LatLng(latitude, longitude);
    // Level difference multiplies the distance: 20 away and two levels apart gives 20*6=120, which
    // is 100 or more, so Integer.MIN_VALUE is returned.
    double distance = beaconLocation.distanceTo(location.getLatLng()) * Math.max(1, Math.abs(beaconLevel - level) * 3);

    if (distance < 100) {
      // The noise is uniform in [-15, 11), that is -15 plus nextDouble times 26.
      double variation = -15 + random.nextDouble() * (11.0 - -15);

      double distanceRssi = distanceToRssi(distance);
      // A NaN from the distance conversion falls back to -65.
      if (Double.isNaN(distanceRssi)) {
        distanceRssi = -65;
      }

      if (Double.isNaN(variation)) {
        variation = 0;
      }

      distanceRssi += variation;
      // Rounded to whole numbers before the int cast, so -72.6 becomes -73 rather than being
      // truncated.
      distanceRssi = DoubleUtil.round(distanceRssi, 0);

      return (int) distanceRssi;
    }

    return Integer.MIN_VALUE;
  }

  protected double distanceToRssi(double distance) {
    return MapUtil.rssiForDistance(distance, -65);
  }

  /**
   * Gets notified about the status of {@link BeaconScanSimulator}.
   */
  public interface OnSimulationFinishedListener {

    void onSimulationFinished();
  }
}
