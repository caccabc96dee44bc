/*
 * Holds the crypto key container: read it by callback, save it with completion, or clear it.
 */
package datasource

import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity

interface CryptoKeyStore {
    fun fetchKeyContainer(callback: DataCallback<CryptoV2KeyContainerEntity>)
    fun saveKeyContainer(entity: CryptoV2KeyContainerEntity, callback: CompletionCallback)
    fun clear()
}
