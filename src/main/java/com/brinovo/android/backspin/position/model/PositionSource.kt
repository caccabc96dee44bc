/*
 * Origin of a Position; UNKNOWN is the default source.
 */
package com.brinovo.android.backspin.position.model

enum class PositionSource {
    UNKNOWN,
    BLE,
    NATIVE
}
