package ch.newvoice.mobicall.util;

import at.newvoice.mobicall.model.LocalKeyModel;

/**
 * Maps the names of remote (server or MDM) settings to the app's local setting keys and types; the
 * map itself is RemoteConfig's.
 */
public final class RemoteToLocalConfigKeyMap {

    private static final RemoteConfig KEYS = new RemoteConfig();

    private RemoteToLocalConfigKeyMap() {
    }

    /**
     * The local key for the remote key, null where the remote key is unknown.
     */
    public static LocalKeyModel getLocalKeyFromRemoteKey(String remoteKey) {
        return KEYS.getLocalKeyFromRemoteKey(remoteKey);
    }
}
