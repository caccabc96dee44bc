/*
 * Stores key container entities through an inherited insert, a delete-all, and a single read that
 * may return null.
 */
package dao

import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity

interface CryptoV2KeyContainerDao : EntityDao<CryptoV2KeyContainerEntity> {

    fun deleteAll()

    fun getKeyContainer(): CryptoV2KeyContainerEntity?
}
