/*
 * Wraps a single LikeEntity under the property name link.
 */
package com.brinovo.android.backspin.data.entities

data class LikeableEntity(
        var link: LikeEntity
)
