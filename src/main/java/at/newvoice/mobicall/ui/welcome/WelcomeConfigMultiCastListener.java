/*
 * Listens for configuration sent over multicast while the welcome flow runs. start acquires a
 * Wi-Fi multicast lock, launches a MultiCastThread and registers a receiver for the stop
 * broadcast. All of this state sits in static fields, so start must run before stopListening or
 * onConfigParsed. onConfigParsed releases the lock, announces NV_CONFIGURATION_READY and
 * unregisters the receiver. stopListening stops the thread, releases the lock and clears the
 * fields.
 */
package at.newvoice.mobicall.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

public class WelcomeConfigMultiCastListener
{

  public static final String STOP_LISTEN_MULTICAST_CONFIG = "NV_STOP_LISTEN_CONFIG_MULTICAST";

  private static WifiManager.MulticastLock multicastLock;

  private static MultiCastThread multiCastThread;

  public static void start(final Context context)
  {
    final WifiManager wifi = (WifiManager) NApplication.CONTEXT.getSystemService(Context.WIFI_SERVICE);
    if (wifi != null)
    {
      multicastLock = wifi.createMulticastLock("multicastLock");
      // Reference counted, so every acquire needs a matching release; start acquires exactly once.
      multicastLock.setReferenceCounted(true);
      multicastLock.acquire();
    }

    multiCastThread = new MultiCastThread();
    new Thread(multiCastThread).start();

    // Registered on the application context, so the receiver stays registered after the welcome
    // activity finishes.
    NApplication.CONTEXT.registerReceiver(receiver, new IntentFilter(STOP_LISTEN_MULTICAST_CONFIG));
  }

  final static BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      L.d("Manual configuration started");

      if (STOP_LISTEN_MULTICAST_CONFIG.equals(action))
      {
        stopListening();
      }
    }
  };

  public static void onConfigParsed()
  {
    L.d("Configuration parsed, release lock");
    if (multicastLock != null)
      multicastLock.release();
    Utils.broadCastAction("NV_CONFIGURATION_READY");
    NApplication.CONTEXT.unregisterReceiver(receiver);
  }

  public static void stopListening()
  {
    try
    {
      if (multiCastThread != null)
        multiCastThread.stopListening();
      // Clearing both fields makes a second stopListening skip the thread stop and the lock
      // release.
      multiCastThread = null;

      if (multicastLock != null)
        multicastLock.release();
      multicastLock = null;

      // Unregistering a receiver that is not registered throws IllegalArgumentException, for
      // example after onConfigParsed already unregistered it; the catch only logs a warning in
      // that case.
      NApplication.CONTEXT.unregisterReceiver(receiver);
    }
    catch (Exception e)
    {
      L.w("Exception when stopListening auf WelcomeConfigMultiCastListener: " + e + ". Not registered?");
    }
  }
}
