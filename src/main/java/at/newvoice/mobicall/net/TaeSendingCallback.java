package at.newvoice.mobicall.net;

public interface TaeSendingCallback {

    /**
     * Status einer TAE-Nachricht, wie er vom TaeCallbackHandler an den Callback gemeldet wird.
     */
    enum CallbackState {
        /** Telegramm wurde gesendet. */
        SENT,

        /** Senden der Meldung ist fehlgeschlagen. */
        SENDING_FAILED,

        /** Telegramm wurde erfolgreich bestätigt. */
        CONFIRMED,

        /** Telegramm wurde von einem oder mehreren Servern abgelehnt. */
        REJECTED
    }

    /**
     * Der Callback nimmt die vereinfachten Status-Nachrichten auf.
     *
     * @param callbackState Status der TAE-Bestätigung.
     */
    void update(CallbackState callbackState);
}
