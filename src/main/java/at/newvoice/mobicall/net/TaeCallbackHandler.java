/*
 * Combines the send results and the confirmation messages of the master and supervisor servers
 * into one sequence of states for the callback. Send results arrive through the setters, and
 * confirmation messages arrive through the two handlers. All of them run on the main looper, so
 * the nullable result fields are read and written on one thread. Each announce overwrites
 * announcedCallbackState. SENT can be followed by CONFIRMED or REJECTED, while CONFIRMED,
 * SENDING_FAILED and REJECTED stop processing of any further messages.
 */
package at.newvoice.mobicall.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.newvoice.mobicall.log.L;

/**
 * Führt die Sende- und Bestätigungsergebnisse von Master- und Supervisor-Server zu einem
 * gemeinsamen Status zusammen, der an den Callback gemeldet wird:
 *
 * <li>Beide Server nehmen die Nachricht nicht an (SENDING_FAILED)
 * <li>Mindestens ein Server bestätigt die Nachricht (CONFIRMED)
 * <li>Kein Server bestätigt und es steht keine Antwort mehr aus (REJECTED)
 */
public class TaeCallbackHandler {

    private final TaeSendingCallback callback;

    @SuppressWarnings("HandlerLeak")
    public final Handler masterHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            processMessage(true, msg);
        }
    };

    @SuppressWarnings("HandlerLeak")
    public final Handler supervisorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            processMessage(false, msg);
        }
    };

    /**
     * Null means that server's result has not arrived yet, and the checks below treat null as
     * still pending.
     */
    @Nullable
    private Boolean masterSendingSuccess = null;
    @Nullable
    private Boolean supervisorSendingSuccess = null;

    @Nullable
    private Boolean masterConfirmationSuccess = null;
    @Nullable
    private Boolean supervisorConfirmationSuccess = null;

    @Nullable
    private TaeSendingCallback.CallbackState announcedCallbackState = null;

    public TaeCallbackHandler(@Nullable TaeSendingCallback callback) {
        this.callback = callback;
    }

    public void setMasterSendingSuccess(boolean success) {
        masterHandler.post(() -> {
            masterSendingSuccess = success;
            evaluateOverallSendingSuccess();
        });
    }

    public void setSupervisorSendingSuccess(boolean success) {
        // The supervisor result is also posted to masterHandler. Both handlers use the main
        // looper, so this update runs on the same thread as every other state change.
        masterHandler.post(() -> {
            supervisorSendingSuccess = success;
            evaluateOverallSendingSuccess();
        });
    }

    /**
     * Announces only if nothing has been announced yet and both send results are known. It
     * announces SENT if either server accepted, and SENDING_FAILED only if both failed.
     */
    private void evaluateOverallSendingSuccess() {
        if (announcedCallbackState != null)
            return;

        if (masterSendingSuccess == null || supervisorSendingSuccess == null)
            return;

        if (masterSendingSuccess || supervisorSendingSuccess) {
            announce(TaeSendingCallback.CallbackState.SENT);
        } else {
            announce(TaeSendingCallback.CallbackState.SENDING_FAILED);
        }
    }

    private void processMessage(boolean master, Message message) {
        if (announcedCallbackState == TaeSendingCallback.CallbackState.CONFIRMED
                || announcedCallbackState == TaeSendingCallback.CallbackState.SENDING_FAILED
                || announcedCallbackState == TaeSendingCallback.CallbackState.REJECTED) {

            L.w("MCALL", "Ignoring message: Already in sink state: " + announcedCallbackState);
            return;
        }

        // 118: Bestätigung, 119: Ablehnung
        if (message.what == 118) {
            if (master) {
                masterConfirmationSuccess = true;
            } else {
                supervisorConfirmationSuccess = true;
            }
        } else if (message.what == 119) {
            if (master) {
                masterConfirmationSuccess = false;
            } else {
                supervisorConfirmationSuccess = false;
            }
        }

        // SENT is announced before CONFIRMED when nothing has been announced yet. This way the
        // callback sees SENT first, even if a confirmation arrives before the send results.
        if (anyConfirmationReceived()) {
            if (announcedCallbackState == null) {
                announce(TaeSendingCallback.CallbackState.SENT);
            }
            announce(TaeSendingCallback.CallbackState.CONFIRMED);
        } else if (!shouldKeepWaiting()) {
            announce(TaeSendingCallback.CallbackState.REJECTED);
        }
    }

    /**
     * Returns false only when, for both servers, the send result is known and either sending
     * failed or a reply was recorded. For example, the master sent and replied 119 while
     * supervisor sending failed: this gives false, so REJECTED is announced.
     */
    private boolean shouldKeepWaiting() {
        if (masterSendingSuccess != null && (!masterSendingSuccess || masterConfirmationSuccess != null)) {
            // Wir haben evtl. eine Bestätigung vom Master erhalten
            if (supervisorSendingSuccess != null && (!supervisorSendingSuccess || supervisorConfirmationSuccess != null)) {
                // Wir haben evtl. eine Bestätigung vom Supervisor erhalten
                L.d("MCALL", "Nothing left to wait for. ");
                return false;
            }
        }
        return true;
    }

    private boolean anyConfirmationReceived() {
        boolean masterConfirmed = Boolean.TRUE.equals(masterConfirmationSuccess);
        boolean supervisorConfirmed = Boolean.TRUE.equals(supervisorConfirmationSuccess);
        return masterConfirmed || supervisorConfirmed;
    }

    /**
     * The state is recorded even without a callback, so the sink-state check still stops later
     * messages.
     */
    private void announce(TaeSendingCallback.CallbackState state) {
        announcedCallbackState = state;
        if (callback != null) {
            callback.update(state);
        }
    }
}
