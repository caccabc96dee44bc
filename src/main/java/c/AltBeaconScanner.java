/*
 * Wraps the AltBeacon library as a scanner that ranges beacons of one registered layout and
 * forwards them to a listener as scan entries. start() sets the running flag and installs no-op
 * RSSI filtering and distance calculation. It then registers the layout, scan periods and this
 * object as range notifier, and binds to the library's service. The library calls
 * onBeaconServiceConnect, which begins ranging, and then repeatedly calls didRangeBeaconsInRegion.
 * stop() reverses this. Both are synchronized, and the running flag makes a repeated call to
 * either return early.
 */
package c;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.scan.listener.BeaconScanner;
import com.brinovo.android.backspin.scan.listener.RawScanUpdateListener;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.altbeacon.beacon.service.RssiFilter;

public final class AltBeaconScanner implements BeaconScanner, BeaconConsumer, RangeNotifier
{
	/**
	 * Null identifiers leave all three IDs unconstrained, so the region matches every beacon the
	 * registered parsers decode.
	 */
	private static final Region REGION = new Region("brinovo", null, null, null);

	private Context context;

	private BeaconManager beaconManager;

	private RawScanUpdateListener listener;

	private boolean running;

	public AltBeaconScanner(Context context)
	{
		// bindService, unbindService and getApplicationContext all work through this application
		// context.
		this.context = context.getApplicationContext();
	}

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i)
    {
        return context.bindService(intent, serviceConnection, i);
    }

    @Override
	public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region)
	{
		if (listener != null)
		{
			// Only beacons decoded by the parser added in start() are kept. Id1 becomes the UUID
			// string, and Id2 and Id3 become major and minor. The listener gets a list on every
			// ranging cycle, even an empty one.
			List<BeaconScanEntry> scanEntries = new ArrayList<>(collection.size());
			for (Beacon beacon : collection)
			{
                if ("backspin".equals(beacon.getParserIdentifier())) {
                    scanEntries.add(new BeaconScanEntry(
                            beacon.getManufacturer(),
                            beacon.getBluetoothName(),
                            beacon.getBluetoothAddress(),
                            beacon.getTxPower(),
                            beacon.getRssi(),
                            System.currentTimeMillis(),
                            beacon.getId1().toString(),
                            beacon.getId2().toInt(),
                            beacon.getId3().toInt()
                    ));
                }
			}
			listener.onBeaconScan(scanEntries);
		}
	}

	@Override
	public Context getApplicationContext()
	{
		return context;
	}

	@Override
	public void onBeaconServiceConnect()
	{
		// If onBeaconServiceConnect is called after stop, we'll do nothing because we stopped the beacon
		// ranging and unbind the service from this beaconConsumer.
		if (running) {
            try
            {
                beaconManager.startRangingBeaconsInRegion(REGION);
            } catch (RemoteException e)
            {
                Logger.Scan.e("AndroidBeaconLibraryScanner could not be started", e);
            }
        }
	}

	@Override
	public void setScanListener(RawScanUpdateListener rawScanUpdateListener)
	{
		this.listener = rawScanUpdateListener;
	}

	@Override public synchronized void start(long scanDuration, long waitBetweenScans)
	{
		if (running)
		{
			return;
		}
		running = true;

		// Replace the library's RSSI filtering and distance calculation with no-op implementations
		BeaconManager.setRssiFilterImplClass(ZeroRssiFilter.class);
		Beacon.setDistanceCalculator(new ZeroDistanceCalculator());

		beaconManager = BeaconManager.getInstanceForApplication(context);
		// Bytes 2-3 must equal 0x0215, the identifiers are the 16-byte UUID at 4-19, major at
		// 20-21 and minor at 22-23, and byte 24 is the power.
		beaconManager.getBeaconParsers().add(new BeaconParser("backspin")
				.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		beaconManager.setForegroundScanPeriod(scanDuration);
		beaconManager.setForegroundBetweenScanPeriod(waitBetweenScans);
		beaconManager.addRangeNotifier(this);
		// Ranging does not begin here; it starts in onBeaconServiceConnect once the service has
		// connected.
		beaconManager.bind(this);
	}

	/**
	 * The service is unbound even if stopping the ranging throws, e.g. before the service has
	 * connected.
	 */
	@Override public synchronized void stop()
	{
		if (beaconManager == null || !running) {
            return;
        }

		try
		{
			beaconManager.removeAllRangeNotifiers();
			beaconManager.stopRangingBeaconsInRegion(REGION);
		}
		catch (RemoteException e)
		{
			Logger.Scan.e("AndroidBeaconLibraryScanner could not be stopped", e);
		}
		beaconManager.unbind(this);
		// Dropping the manager makes a later start() fetch it again, and makes stop() without a
		// running scan return at once.
		beaconManager = null;
		running = false;
	}

    @Override
    public void unbindService(ServiceConnection serviceConnection)
    {
        context.unbindService(serviceConnection);
    }

    // No-op RSSI filter, installed in start()
    public static class ZeroRssiFilter implements RssiFilter
    {
        /**
         * Keeps no state: each added measurement is discarded and the calculated RSSI is always 0.
         */
        @Override public int getMeasurementCount() { return 0; }
        @Override public void addMeasurement(Integer integer) { }
        @Override public double calculateRssi() { return 0; }
        @Override public boolean noMeasurementsAvailable() { return false; }
    }

    public static class ZeroDistanceCalculator implements DistanceCalculator
    {
        /**
         * Every distance becomes 0, whatever the txPower and RSSI, once start() has set this
         * calculator.
         */
        @Override public double calculateDistance(int i, double v) { return 0; }
    }
}
