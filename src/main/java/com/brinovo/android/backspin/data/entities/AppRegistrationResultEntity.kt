/*
 * Holds the account and app ids of a registration result, zero by default.
 */
package com.brinovo.android.backspin.data.entities

data class AppRegistrationResultEntity(
    @JvmField var accountId: Int = 0,
    @JvmField var appId: Int = 0
)
