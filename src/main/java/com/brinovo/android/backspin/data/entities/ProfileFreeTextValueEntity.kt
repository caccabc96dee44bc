/*
 * Holds a single free-text profile value, which defaults to an empty string.
 */
package com.brinovo.android.backspin.data.entities

data class ProfileFreeTextValueEntity(
        var value: String = "")
