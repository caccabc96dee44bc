/*
 * Holds a list of likeable items, each wrapping a LikeEntity link.
 */
package com.brinovo.android.backspin.data.entities

data class LikeResponseEntity(
        var dtos: List<LikeableEntity>
)
