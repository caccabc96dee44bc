/*
 * Pairs a type string with an id; both must be supplied because neither has a default.
 */
package com.brinovo.android.backspin.data.entities

data class LikeEntity(
        var type: String,
        var id: Int
)
