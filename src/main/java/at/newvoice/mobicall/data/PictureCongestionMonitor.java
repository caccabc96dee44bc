/*
 * Escalates when requested pictures stop arriving. The first send arms a secondary reconnect at
 * 4000 ms and a full disconnect and reconnect at 9000 ms, any received attachment cancels both,
 * and all timers run on the main handler.
 */
package at.newvoice.mobicall.data;

import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.net.ConnectionManager;

import ch.newvoice.mobicall.log.L;

class PictureCongestionMonitor {

	private static final long FORCE_SECONDARY_TIMEOUT_MS = 4000;
	/**
	 * 4000 + 5000 = 9000 ms after the first unanswered send.
	 */
	private static final long FORCE_FULL_TIMEOUT_MS = FORCE_SECONDARY_TIMEOUT_MS + 5000L;
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * While true, later sends do not push the deadlines back. It is cleared on receipt or after a
	 * full reconnect, but not after a secondary reconnect alone.
	 */
	private boolean forceReconnectScheduled = false;
	private final Runnable forceReconnectSecondaryJob = this::forceReconnectSecondaryNow;
	private final Runnable forceFullReconnectJob = this::forceFullReconnectNow;

	private void forceReconnectSecondaryNow() {
		L.h("MCALL", "Forcing reconnection!");
		NReceiver.getMobiService().getConnectionManager().forceReconnectSecondaryConnections();
	}

	private void forceFullReconnectNow() {
		L.h("MCALL", "Forcing *FULL* reconnection!");
		MobiService.suppressConnectionToast = true;
		final ConnectionManager connectionManager = NReceiver.getMobiService().getConnectionManager();
		connectionManager.disconnect(true, true);
		MobiService.suppressConnectionToast = true;
		// Reconnects 300 ms after the disconnect.
		mainThreadHandler.postDelayed(connectionManager::connect, 300);
		forceReconnectScheduled = false;
	}

	/** Anyone who *requests* an attachment must notify that one has been requested */
	void onRequestSent() {
		if (forceReconnectScheduled) {
			return;
		}
		forceReconnectScheduled = true;
		mainThreadHandler.removeCallbacks(forceReconnectSecondaryJob);
		mainThreadHandler.postDelayed(forceReconnectSecondaryJob, FORCE_SECONDARY_TIMEOUT_MS);

		mainThreadHandler.removeCallbacks(forceFullReconnectJob);
		mainThreadHandler.postDelayed(forceFullReconnectJob, FORCE_FULL_TIMEOUT_MS);
	}

	void onAttachmentReceived() {
		mainThreadHandler.removeCallbacks(forceFullReconnectJob);
		mainThreadHandler.removeCallbacks(forceReconnectSecondaryJob);
		forceReconnectScheduled = false;
	}


}
