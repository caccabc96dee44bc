/*
 * Asynchronous source of the crypto key container, delivered through a DataCallback.
 */
package datasource

import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity

interface CryptoKeyRemoteSource {
    fun fetchKeyContainer(callback: DataCallback<CryptoV2KeyContainerEntity>)
}
