/*
 * Links an account and profile config to field definitions; defaults are zeros and empty.
 */
package com.brinovo.android.backspin.data.entities

internal data class AccountProfileEntity(
    @JvmField var accountId: Int = 0,
    @JvmField var profileConfigId: Int = 0,
    @JvmField var profileFields: List<ProfileFieldDefinitionEntity> = ArrayList()
)
