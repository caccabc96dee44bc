package datasource

import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity

interface CryptoKeyRemoteSource {
    /**
     * Success may deliver null, so callers must handle a missing container.
     */
    fun fetchKeyContainer(callback: DataCallback<CryptoV2KeyContainerEntity>)
}
