/*
 * Pairs a device id with its registration result; every property has a default.
 */
package com.brinovo.android.backspin.data.entities

data class AppRegistrationEntity(
    @JvmField var deviceId: String = "",
    @JvmField var result: AppRegistrationResultEntity = AppRegistrationResultEntity()
)
