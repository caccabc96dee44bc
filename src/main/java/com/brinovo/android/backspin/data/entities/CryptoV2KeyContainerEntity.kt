package com.brinovo.android.backspin.data.entities

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class CryptoV2KeyContainerEntity(
    var id: String = "",
    var offset: Long = 0,
    var divisor: Long = 1,
    var keys: List<CryptoV2Key> = listOf()
)
