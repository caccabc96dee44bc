package datasource

import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity

interface CryptoKeyStore {
    /**
     * The callback type is nullable, so success can carry no key container.
     */
    fun fetchKeyContainer(callback: DataCallback<CryptoV2KeyContainerEntity>)
    fun saveKeyContainer(entity: CryptoV2KeyContainerEntity, callback: CompletionCallback)
    fun clear()
}
