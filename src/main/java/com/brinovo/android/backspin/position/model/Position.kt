/*
 * Immutable position value whose fields default to zero, with no movement direction and an UNKNOWN
 * source.
 */
package com.brinovo.android.backspin.position.model

data class Position(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val levelNumber: Int = 0,
        val timestamp: Long = 0,
        val accuracy: Double = 0.0,
        val movementDirection: Double? = null,
        val source: PositionSource = PositionSource.UNKNOWN
)
