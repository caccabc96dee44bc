/*
 * Tracks attachment downloads by file id and keeps one AttachmentRequest per id in a map shared
 * across threads under its own lock. A request whose attachment already has local data is marked
 * successful without sending; otherwise the send is handed to the connection's sending thread. A
 * request moves from INITIAL to REQUESTING, then to REQUESTED or REQUEST_FAILED. Failed sends
 * retry after 350 ms. Sent requests time out after 1500 ms and are re-sent until the attempt
 * limit, then marked GAVE_UP. Scheduling runs on the main looper, received attachments are
 * recorded there before listeners hear of them, and the congestion monitor is told of every send
 * and receipt.
 */
package at.newvoice.mobicall.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.utils.ListenerList;
import at.newvoice.mobicall.xml.MobiCallBasicXMLSocket;

import ch.newvoice.mobicall.log.L;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AttachmentsOwner {

	private static final String LOG_TAG = "MCALL";
	/** Time after which we re-request a picture and increase the counter of requests.. */
	private static final int ATTEMPT_TIME_OUT_MS = 1500;
	/** Max number of attempts to load a picture */
	private static final int MAX_ATTEMPTS_BEFORE_GIVING_UP = 12;

	/** All current Requests, by fileID. Synchronized access to be able to retrieve requests even from worker threads. */
	private final Map<String, AttachmentRequest> requests = new HashMap<>();

	/** Our handler to post and re-post requests */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/** Our listeners, notified for example when attachments newly loaded */
	private final ListenerList<IAttachmentListener> listeners = new ListenerList<>();

	/** Takes care of re-starting picture transfer on slow connections, and falling back to full reconnects if that fails */
	private final PictureCongestionMonitor pictureCongestionMonitor = new PictureCongestionMonitor();


	/**
	 * Returns null when no stored record holds an attachment with this file id, or when there are
	 * no records at all.
	 */
	public AttachmentRequest request(String attachmentFileId, boolean cached) {
		final Attachment attachment = findAttachmentForFileId(attachmentFileId);
		if (attachment == null) {
			return null;
		}
		return request(attachment, cached);
	}

	/**
	 * Linear scan over every record's attachments; the first match wins. The id must not be null,
	 * since equals is called on it.
	 */
	private Attachment findAttachmentForFileId(String attachmentFileId) {
		final FileSerialized fileSerialized = NApplication.CONTEXT.getRecordsData();
		if (fileSerialized == null) {
			L.w(LOG_TAG, "Not loading attachment: " + attachmentFileId + ": No records found!");
			return null;
		}
		for (MSGRecord record : fileSerialized.getAllRecords()) {
			final Vector<Attachment> attachments = record.getAttachments();
			if (attachments == null) {
				continue;
			}
			for (Attachment attachment : attachments) {
				if (attachmentFileId.equals(attachment.fileId)) {
					return attachment;
				}
			}
		}
		return null;
	}


	/**
	 * An existing request for the same file id is reused, so its cached flag stays the one given
	 * on first creation. The else branch covers a second Attachment object with the same id that
	 * lacks local data while an earlier load already stored a path: the path is copied and success
	 * is re-posted.
	 */
	public AttachmentRequest request(Attachment attachment, boolean cached) {
		L.d("Request attachment with id " + attachment.fileId);
		AttachmentRequest attachmentRequest;
		synchronized (requests) {
			attachmentRequest = requests.get(attachment.fileId);
			if (attachmentRequest == null) {
				attachmentRequest = new AttachmentRequest(attachment.fileId, cached);
				requests.put(attachment.fileId, attachmentRequest);
				// The request is marked SUCCESS at once so no send follows. Success is posted, so
				// listeners run on the main thread after the caller has the request.
				if (!TextUtils.isEmpty(attachment.localFileData)) {
					L.h(LOG_TAG, "Requested attachment has already local file data. Notifying success.");
					attachmentRequest.status = RequestStatus.SUCCESS;
					final AttachmentRequest attachmentRequestFinalCopy = attachmentRequest;
					mainThreadHandler.post(() -> notifySuccess(attachmentRequestFinalCopy));
				}
			} else if (TextUtils.isEmpty(attachment.localFileData) && !TextUtils.isEmpty(attachmentRequest.loadedLocalPath)) {
				L.h(LOG_TAG, "There is already a successfully loaded request for this fileId. Assigning to attachment...");
				attachment.localFileData = attachmentRequest.loadedLocalPath;
				final AttachmentRequest attachmentRequestFinalCopy = attachmentRequest;
				mainThreadHandler.post(() -> notifySuccess(attachmentRequestFinalCopy));
			}
		}
		// Runs outside the lock; the state check below skips SUCCESS, so a short-circuited request
		// is never sent.
		scheduleRequestIfNecessary(attachmentRequest);
		return attachmentRequest;
	}

	public void addListener(IAttachmentListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IAttachmentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Re-posts itself until it runs on the main thread, so state checks and handler scheduling
	 * happen on one thread.
	 */
	private void scheduleRequestIfNecessary(AttachmentRequest attachmentRequest) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			mainThreadHandler.post(() -> scheduleRequestIfNecessary(attachmentRequest));
			return;
		}
		if (shouldSendRequestNow(attachmentRequest)) {
			sendRequest(attachmentRequest);
		} else {
			L.d(LOG_TAG, "Not requesting " + attachmentRequest + ": In state " + attachmentRequest.status);
		}
	}

	/**
	 * REQUESTING, REQUESTED, SUCCESS and GAVE_UP are skipped, so repeat calls during a live
	 * attempt do not send twice.
	 */
	private boolean shouldSendRequestNow(AttachmentRequest attachmentRequest) {
		return attachmentRequest.status == RequestStatus.INITIAL ||
				attachmentRequest.status == RequestStatus.REQUEST_FAILED ||
				attachmentRequest.status == RequestStatus.TIME_OUT;
	}

	/**
	 * Without a service or connection manager, it returns with the status unchanged and schedules
	 * no retry; a later request call can try again.
	 */
	private void sendRequest(final AttachmentRequest attachmentRequest) {
		final MobiService mobiService = NReceiver.getMobiService();
		final ConnectionManager connectionManager;
		if (mobiService == null || (connectionManager = mobiService.getConnectionManager()) == null) {
			L.e("NOT sending attachments request: No MobiService running.");
			return;
		}
		// Set before posting, so a schedule call arriving before the sending thread runs sees
		// REQUESTING and does not send again.
		attachmentRequest.status = RequestStatus.REQUESTING;
		// Runs on the sending thread, and the resulting status and attempt are updated there.
		connectionManager.mSendingThreadHandler.post(() -> {
			// Alternate the request mode between attempts
			final boolean fullResolution = attachmentRequest.attempt % 2 == 1;
			// Example: attempt 0 sends with fullResolution false, attempt 1 with true, attempt 2
			// with false again.
			final boolean requestSuccess = connectionManager.sendFileRequest(
					attachmentRequest.attachmentFileId, attachmentRequest.sequenceId, attachmentRequest.cached, fullResolution);
			if (requestSuccess) {
				L.i(LOG_TAG, "Attachment requested for " + attachmentRequest);
				attachmentRequest.status = RequestStatus.REQUESTED;
				// The time-out is posted to the main handler from the sending thread; only a
				// successful send arms it.
				scheduleTimeOut(attachmentRequest);
				pictureCongestionMonitor.onRequestSent();
			} else {
				L.h(LOG_TAG, "Could not send attachment request for " + attachmentRequest + " retry...");
				attachmentRequest.status = RequestStatus.REQUEST_FAILED;
				scheduleRetry(attachmentRequest);
			}
			// Failed sends count as attempts too. The give-up limit is checked only on time-outs,
			// so a failing send alone retries every 350 ms.
			attachmentRequest.attempt++;
		});
	}

	/**
	 * Removing first leaves at most one pending time-out per request, because the same Runnable
	 * instance is reused.
	 */
	private void scheduleTimeOut(AttachmentRequest attachmentRequest) {
		mainThreadHandler.removeCallbacks(attachmentRequest.timeOutRunnable);
		mainThreadHandler.postDelayed(attachmentRequest.timeOutRunnable, ATTEMPT_TIME_OUT_MS);
	}

	private void scheduleRetry(AttachmentRequest attachmentRequest) {
		mainThreadHandler.removeCallbacks(attachmentRequest.retryRunnable);
		mainThreadHandler.postDelayed(attachmentRequest.retryRunnable, 350L);
	}

	/**
	 * Callbacks are not removed on success, so a stale time-out finds a status other than
	 * REQUESTED and returns.
	 */
	private void checkRequestTimeOut(AttachmentRequest attachmentRequest) {
		if (attachmentRequest.status != RequestStatus.REQUESTED) {
			return;
		}
		attachmentRequest.status = RequestStatus.TIME_OUT;
		L.w(LOG_TAG, "Request for attachment " + attachmentRequest.attachmentFileId + " TIME OUT. (" + attachmentRequest.attempt + ")");
		// Example: if every send succeeds, after the 12th send attempt is 12, so 12 < 12 fails and
		// the request gives up.
		if (attachmentRequest.attempt < MAX_ATTEMPTS_BEFORE_GIVING_UP) {
			L.w(LOG_TAG, " .. re-requesting");
			scheduleRequestIfNecessary(attachmentRequest);
		} else {
			L.w(LOG_TAG, ".. max number of attempts reached. Giving up.");
			attachmentRequest.status = RequestStatus.GAVE_UP;
			// Listeners learn of the give-up through the same callback as success;
			// didGiveUpLoading tells the two apart.
			listeners.runPerElement((listener) -> listener.onAttachmentStatusChanged(attachmentRequest.attachmentFileId));
		}

	}

	/**
	 * The monitor is notified on the calling thread. The lookup and notification are posted to the
	 * main thread, and a receipt for an id never requested is dropped.
	 */
	public void onAttachmentReceived(String attachmentFileId, String localFilePath, MobiCallBasicXMLSocket.AttachmentRecord attachmentRecord) {
		L.i("Attachment received for fileID " + attachmentFileId + ", stored at " + localFilePath);
		pictureCongestionMonitor.onAttachmentReceived();

		mainThreadHandler.post(() -> {
			final AttachmentRequest attachmentRequest;
			synchronized (requests) {
				attachmentRequest = requests.get(attachmentFileId);
			}
			if (attachmentRequest == null) {
				L.w(LOG_TAG, "Received an attachment for a fileId that was not requested: " + attachmentFileId);
				return;
			}
			// Pictures with a fileId (nvr attachments, parsed as 102 or 104) go on to the watch,
			// which asks for them by fileId.
			if (attachmentRecord.attachment.type == 102 || attachmentRecord.attachment.type == 104) {
				NReceiver.getMobiService().sendPictureToWatch(attachmentFileId);
			}
			// Kept so later request calls for Attachment objects without local data can reuse this
			// path.
			attachmentRequest.loadedLocalPath = localFilePath;
			notifySuccess(attachmentRequest);
			L.i(LOG_TAG, "Received and notified loading of attachment " + attachmentFileId);
			NApplication.CONTEXT.saveFiles();
		});
	}

	/**
	 * SUCCESS stops further sends and makes any pending time-out return without action.
	 */
	private void notifySuccess(AttachmentRequest attachmentRequest) {
		attachmentRequest.status = RequestStatus.SUCCESS;
		listeners.runPerElement((listener) -> listener.onAttachmentStatusChanged(attachmentRequest.attachmentFileId));
	}

	enum RequestStatus {
		INITIAL,
		REQUESTING,
		REQUESTED,
		REQUEST_FAILED,
		SUCCESS,
		TIME_OUT,
		GAVE_UP,
	}

	/**
	 * Inner class, so its runnables call the owner's methods. status and attempt are written on
	 * the sending and main threads, hence volatile.
	 */
	public class AttachmentRequest {

		private final String attachmentFileId;
		private final boolean cached;
		public Integer sequenceId = null;
		public String loadedLocalPath;
		private volatile RequestStatus status = RequestStatus.INITIAL;
		private volatile int attempt = 0;
		/**
		 * Each Runnable is created once per request, so removeCallbacks can match the instance
		 * that was posted earlier.
		 */
		final Runnable retryRunnable = () -> scheduleRequestIfNecessary(this);
		final Runnable timeOutRunnable = () -> checkRequestTimeOut(this);

		AttachmentRequest(String attachmentFileId, boolean cached) {
			this.attachmentFileId = attachmentFileId;
			this.cached = cached;
		}

		public boolean didGiveUpLoading() {
			return status == RequestStatus.GAVE_UP;
		}

		@Override
		public String toString() {
			return "AttachmentRequest{" +
					"attachmentFileId='" + attachmentFileId + '\'' +
					", cached=" + cached +
					", sequenceId=" + sequenceId +
					", loadedLocalPath=" + loadedLocalPath +
					'}';
		}
	}

	/**
	 * Only the file id is passed; listeners call request again to get the current state.
	 */
	public interface IAttachmentListener {

		void onAttachmentStatusChanged(String attachmentFileId);

	}

}
