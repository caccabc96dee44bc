/*
 * Pairs a domain type string with its mutable list of labeled domain values.
 */
package com.brinovo.android.backspin.data.entities

data class ProfileDomainEntity(
    var domainType: String = "",
    var domainValues: MutableList<ProfileDomainValueEntity> = ArrayList()
)
