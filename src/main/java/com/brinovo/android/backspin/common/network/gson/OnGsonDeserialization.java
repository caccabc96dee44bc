package com.brinovo.android.backspin.common.network.gson;

/**
 * Implemented by models that finish themselves after Gson has filled their fields; called by
 * {@link PostProcessingTypeAdapter}.
 */
public interface OnGsonDeserialization {

    void onDeserialized();
}
