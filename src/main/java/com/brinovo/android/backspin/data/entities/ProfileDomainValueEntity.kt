/*
 * Pairs a label with its domainValueConfigId; both default to empty or zero.
 */
package com.brinovo.android.backspin.data.entities

data class ProfileDomainValueEntity(
    var label: String = "",
    var domainValueConfigId: Int = 0
)
