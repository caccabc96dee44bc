/*
 * Keeps the local user's presence in two forms and the server's presence lists. The legacy status
 * has three values and is stored in a file; the integer status code is stored in shared
 * preferences. init must run first, because it sets the file path and loads both stored values.
 * Server data arrives through the two on...Received methods, which post to the main thread; each
 * update replaces a list and then notifies listeners and sends two broadcasts limited to this app.
 * setLegacyStatus stores the new value, broadcasts it inside the app and sends it to the server
 * through MobiService when the service is running.
 */
package at.newvoice.mobicall.data.presence;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.model.PresencePersonStatusModel;
import at.newvoice.mobicall.model.PresencePersonStatuses;
import at.newvoice.mobicall.model.PresenceStatusTypeModel;
import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.UUID;

public class PresenceOwner {
	
	private static final String ACCOUNT_STATUS_STORAGE_KEY = "ACCOUNT_STATUS_KEY";
	
	/**
	 * Entries follow the order of the LegacyPresenceStatus constants (available, away, not
	 * available), and so do the icons below.
	 */
	public static final int[] LEGACY_STATUS_STRINGS = {R.string.status_available, R.string.status_away, R.string.status_notAvailable};
	public static final int[] LEGACY_STATUS_ICONS = {R.drawable.status_connected, R.drawable.status_away,
			R.drawable.status_not_available};
	/**
	 * Empty until init sets it; saveLegacyStatus and loadLegacyStatus use this path, so init must
	 * run before setLegacyStatus.
	 */
	public static String LEGACY_STORAGE_PATH = "";
	
	/**
	 * Incoming server data is posted here, so the two lists below are replaced on the main thread.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	private final ListenerList<IPresenceChangedListener> listeners = new ListenerList<>();

	private final ArrayList<PresenceStatusTypeModel> presenceStatusTypes = new ArrayList<>();

	private final ArrayList<PresencePersonStatusModel> presencePersonStatuses = new ArrayList<>();
	
	/**
	 * Starts as available; init replaces it with the stored value.
	 */
	private LegacyPresenceStatus currentLegacyStatus = LegacyPresenceStatus.NVAvailable;
	/**
	 * -1 means no status is known yet; loadStatus uses the same default.
	 */
	private int currentPresenceStatus = -1;

	public PresenceOwner() {
	}

	public void init(NApplication application) {
		LEGACY_STORAGE_PATH = application.getFilesDir().getAbsolutePath() + "/status.mcl";
		loadStatus();
		loadLegacyStatus(LEGACY_STORAGE_PATH);
	}

	public ArrayList<PresenceStatusTypeModel> getPresenceStatusTypes() {
		return presenceStatusTypes;
	}

	public ArrayList<PresencePersonStatusModel> getPresencePersonStatuses() {
		return presencePersonStatuses;
	}
	
	/**
	 * A new status system is used if at least one presence status type entry is set
	 */
	public boolean isNewStatusSystemActive() {
		return presenceStatusTypes.size() > 0;
	}
	
	public int getCurrentStatus() {
		return currentPresenceStatus;
	}
	
	/**
	 * Maps server codes to legacy values: 1 is available, 2 to 4 and 8 are away, 5 to 7 are not
	 * available. Any other code, including -1 before data arrives, logs a warning and returns
	 * available; for example, code 6 gives NVNotAvailable.
	 */
	public LegacyPresenceStatus getCurrentStatusMappedToLegacy() {
		switch(currentPresenceStatus) {
			case 1:
				return LegacyPresenceStatus.NVAvailable;
			case 2: case 3: case 4:case 8:
				return LegacyPresenceStatus.NVAway;
			case 5: case 6: case 7:
				return LegacyPresenceStatus.NVNotAvailable;
		}
		
		L.w("Unrecognized presence state: " + currentPresenceStatus + ". Mapped to AVAILABLE");
		return LegacyPresenceStatus.NVAvailable;
	}
	
	public LegacyPresenceStatus getCurrentLegacyStatus() {
		return currentLegacyStatus;
	}
	
	/**
	 * Sets the local user's presence status via the legacy method of mapping status
	 * This sends a status change to the server
	 */
	public void setLegacyStatus(LegacyPresenceStatus newStatus) {
		// Setting the same value again does nothing, so the file is not rewritten and the server
		// gets no repeat message.
		if (currentLegacyStatus == newStatus) {
			return;
		}
		currentLegacyStatus = newStatus;
		saveLegacyStatus();
		updateLegacyStatus();
	}
	
	public void addListener(IPresenceChangedListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(IPresenceChangedListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Listeners run first, then two broadcasts that setPackage limits to this app.
	 */
	private void notifyDataChanged() {
		listeners.runPerElement(IPresenceChangedListener::onPresenceStatusChanged);
		
		Intent intent = new Intent("INTENT_ACTION_PRESENCE_REFRESH_LIST");
		intent.setPackage(NApplication.CONTEXT.getPackageName());
		NApplication.CONTEXT.sendBroadcast(intent);
		Intent statusUpdated = new Intent("PRESENCE_UPDATED");
		statusUpdated.setPackage(NApplication.CONTEXT.getPackageName());
		NApplication.CONTEXT.sendBroadcast(statusUpdated);
	}
	
	/**
	 * May be called from any thread; the work is posted to the main looper.
	 */
	public void onStatusTypesDataReceived(ArrayList<PresenceStatusTypeModel> newPresenceStatusTypes) {
		mainThreadHandler.post(() -> processNewStatusTypesData(newPresenceStatusTypes));
	}
	
	private void processNewStatusTypesData(ArrayList<PresenceStatusTypeModel> newPresenceStatusTypes) {
		// Replaces the whole list; an empty input makes isNewStatusSystemActive return false.
		presenceStatusTypes.clear();
		presenceStatusTypes.addAll(newPresenceStatusTypes);
		
		notifyDataChanged();
	}
	
	public void onStatusDataReceived(PresencePersonStatuses newPresencePersonStatuses) {
		mainThreadHandler.post(() -> processNewStatusData(newPresencePersonStatuses));
	}
	
	private void processNewStatusData(PresencePersonStatuses newPresencePersonStatuses) {
		UUID localAccountUuid = getLocalAccountUUID();
		
		// An incomplete batch asks the server for a fresh update, but the partial data is still
		// applied below.
		if (!newPresencePersonStatuses.isComplete) {
			requestPresenceStatusUpdate();
		}
		
		// The local account's entry becomes the current status and is saved, not listed; when no
		// local UUID is stored, the value is null and every entry goes into the list.
		presencePersonStatuses.clear();
		for (PresencePersonStatusModel status : newPresencePersonStatuses.presencePersonStatuses) {
			if (status.accountUuid.equals(localAccountUuid)) {
				this.currentPresenceStatus = status.personStatus;
				saveStatus();
			} else {
				presencePersonStatuses.add(status);
			}
		}
		
		notifyDataChanged();
	}
	
	private UUID getLocalAccountUUID() {
		String accountUuidString = NApplication.getApplicationSharedPreferences().getString("ACCOUNT_UUID_KEY", null);
		
		// Returns null when the stored UUID string is missing or empty.
		if (!TextUtils.isEmpty(accountUuidString)) {
			return UUID.fromString(accountUuidString);
		}
		
		return null;
	}
	
	private void loadStatus() {
		this.currentPresenceStatus = NApplication.getApplicationSharedPreferences().getInt(ACCOUNT_STATUS_STORAGE_KEY, -1);
	}
	
	private void saveStatus() {
		SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
		editor.putInt(ACCOUNT_STATUS_STORAGE_KEY, this.currentPresenceStatus);
		editor.apply();
	}
	
	private void loadLegacyStatus(String filePath) {
		try {
			// Expects a stored LegacyPresenceStatus. A null result resets the status to available
			// and writes it back.
			LegacyPresenceStatus legacyStatus = (LegacyPresenceStatus) FileHandler.loadData(filePath);
			if (legacyStatus == null) {
				currentLegacyStatus = LegacyPresenceStatus.NVAvailable;
				saveLegacyStatus();
			} else {
				this.currentLegacyStatus = legacyStatus;
			}
		} catch (Exception e) {
			// Any failure, such as a wrong stored type, keeps the current value.
			L.e("Could not load stored legacy presence status: " + e);
		}
	}
	
	private void saveLegacyStatus() {
		FileHandler.saveData(PresenceOwner.LEGACY_STORAGE_PATH, this.currentLegacyStatus);
	}
	
	private void updateLegacyStatus() {
		// broadcast the change of the status within the app
		Intent statusUpdated = new Intent("STATUS_UPDATED");
		statusUpdated.setPackage(NApplication.CONTEXT.getPackageName());
		NApplication.CONTEXT.sendBroadcast(statusUpdated);

		MobiService mobiService = NReceiver.getMobiService();
		if (mobiService == null) {
			L.e("Can not send legacy status: No MobiService");
			return;
		}
		// The server only gets a boolean: true for available, false for both away and not
		// available.
		mobiService.getConnectionManager().sendLegacyPresenceStatus(currentLegacyStatus == LegacyPresenceStatus.NVAvailable);
	}
	
	private void requestPresenceStatusUpdate() {
		MobiService mobiService = NReceiver.getMobiService();
		// When the service is not running, the request is logged and dropped, not retried.
		if (mobiService == null) {
			L.e("Can not request presence status: no mobi service!");
			return;
		}
		
		mobiService.getConnectionManager().sendPresenceStatusRequest();
	}

	public interface IPresenceChangedListener {
		public void onPresenceStatusChanged();
	}
}
