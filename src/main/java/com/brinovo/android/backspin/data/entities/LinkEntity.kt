package com.brinovo.android.backspin.data.entities

/**
 * A reference to another entity by its id, as the backend sends it: {"id": 1}.
 */
data class LinkEntity(
    @JvmField var id: Int = 0
)
