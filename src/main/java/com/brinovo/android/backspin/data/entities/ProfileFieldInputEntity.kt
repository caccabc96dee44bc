/*
 * Holds a field's input, keyed by fieldConfigId, as domain values or free-text values, each with
 * an optional from/to range and a list. Unset range ends stay null, and the lists start empty.
 */
package com.brinovo.android.backspin.data.entities

data class ProfileFieldInputEntity(
    var fieldConfigId: Int = 0,
    var domainRangeFrom: ProfileDomainValueEntity? = null,
    var domainRangeTo: ProfileDomainValueEntity? = null,
    var domainValues: MutableList<ProfileDomainValueEntity> = ArrayList(),
    var freeTextRangeFrom: ProfileFreeTextValueEntity? = null,
    var freeTextRangeTo: ProfileFreeTextValueEntity? = null,
    var freeTextValues: MutableList<ProfileFreeTextValueEntity> = ArrayList()
)
