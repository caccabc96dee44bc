/*
 * Groups CryptoV2Key entries under an id with an offset and divisor.
 */
package com.brinovo.android.backspin.data.entities

data class CryptoV2KeyContainerEntity(
    @JvmField var id: String = "",
    @JvmField var offset: Long = 0,
    @JvmField var divisor: Long = 1,
    @JvmField var keys: List<CryptoV2Key> = listOf()
)
