/*
 * Builds lists of members to skip: those whose clazz isTypeOfInterest rejects, or, via
 * ignoreOthers, all six besides the receiver.
 */
@file:JvmName("RootVenueMembersKt")

package com.brinovo.android.backspin.common.config

internal fun getMembersToIgnoreFromLoadingConfig(loadingConfig: LoadingConfigInternal): List<RootVenueMembers> =
    RootVenueMembers.values().filterNot {
        loadingConfig.isTypeOfInterest(it.clazz)
    }

internal fun RootVenueMembers.ignoreOthers(): List<RootVenueMembers> = RootVenueMembers.values().filterNot {
    (it == this)
}
