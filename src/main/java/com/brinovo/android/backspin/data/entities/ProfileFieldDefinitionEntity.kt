package com.brinovo.android.backspin.data.entities

/**
 * Defines a profile field by data type, input type and label, and bundles its domain and field
 * input, all defaulting to empty.
 */
data class ProfileFieldDefinitionEntity(
    var inputDataType: String = "",
    var inputType: String = "",
    var label: String = "",
    var domain: ProfileDomainEntity = ProfileDomainEntity(),
    var fieldInput: ProfileFieldInputEntity = ProfileFieldInputEntity()
)
