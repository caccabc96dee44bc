/*
 * Holds tunable settings as one GlobalConfig made of one small holder object per setting, each
 * pairing a mutable value with a display name and a short description. Callers read and change a
 * setting through its holder, for example config.levelHeight.value, because the holder references
 * themselves are fixed vals. clone() produces a separate GlobalConfig with the same field
 * contents, while copy() writes this instance's fields into an existing target. Both walk the same
 * list of settings field by field, so both must be kept in step with the holders declared in the
 * class.
 */
package com.brinovo.android.backspin.common.config

/**
 * A new instance always starts from the defaults written in the holder classes below, and nothing
 * here checks ranges, so any value the holder's type allows is accepted.
 */
class GlobalConfig {

    /*
     * WHEN CLONING MAKE SURE TO UPDATE FUNCTION `GlobalConfig.clone() below!!!`
     */
    val routeOptimisationEnabled = RouteOptimisationEnabled()

    /**
     * These nested classes are not inner, so a holder keeps no reference to its GlobalConfig and
     * can be created or passed around on its own.
     */
    class RouteOptimisationEnabled {
        var value: Boolean = false
        var name: String = "Route Optimisation"
        var shortDescription: String = "Optimised Navigation Paths"
    }

    val levelHeight : LevelHeight = LevelHeight()

    class LevelHeight {
        // Stored as a Double with a default of 2.5; this class attaches no unit to it.
        var value: Double = 2.5
        var name: String = "Level Height"
        var shortDescription: String = "How high is the a default level"
    }

    val routePathSnappingThresholdDistance : RoutePathSnappingThresholdDistance = RoutePathSnappingThresholdDistance()

    class RoutePathSnappingThresholdDistance {
        // The holder's own description treats this value as a distance in meters; its default of
        // 5.0 equals that of destinationReachedDistance.
        var value: Double = 5.0
        var name: String = "Route Path Snapping Threshold Distance"
        var shortDescription: String = "How many meters until a new route is calculated?"
    }

    /**
     * Its value marks the distance until the destination has been reached.
     */
    val destinationReachedDistance : DestinationReachedDistance = DestinationReachedDistance()

    class DestinationReachedDistance {
        var value: Double = 5.0
        var name: String = "Nav Target Proximity Distance"
        var shortDescription: String = "Distance until arriving at destination"
    }

    val beaconCryptoSeed : BeaconCryptoSeed = BeaconCryptoSeed()

    class BeaconCryptoSeed {
        // The literal is larger than Int.MAX_VALUE (2147483647), which is why the field has to be
        // a Long rather than an Int.
        var value: Long = 4267999911
        var name: String = "bluloc Crypto Seed"
        var shortDescription: String = "Seed to decrypt bluloc crypt v1 beacons"
    }

    val beaconTxPower : BeaconTxPower = BeaconTxPower()

    class BeaconTxPower {
        // Held as a signed Int with a negative default, so code reading it must not assume the
        // value is positive.
        var value: Int = -68
        var name: String = "Beacon Tx Power"
        var shortDescription: String = "Sending power of the beacons"
    }

    /**
     * Its value marks the interval in which gathered analytics events are uploaded.
     */
    val analyticsUploadInterval : AnalyticsUploadInterval = AnalyticsUploadInterval()

    class AnalyticsUploadInterval {
        // A Double, so fractional intervals can be stored; the default is 600.0, and the class
        // itself attaches no unit to it.
        var value: Double = 600.0
        var name: String = "Analytics Upload Interval"
        var shortDescription: String = "Interval in which to upload events to the server."
    }

    /**
     * When its value is `true` the user-ids will be hashed
     */
    val analyticsPrivacyModeEnabled : AnalyticsPrivacyModeEnabled = AnalyticsPrivacyModeEnabled()

    class AnalyticsPrivacyModeEnabled {
        // Unlike analyticsEnabled, this defaults to true, so a fresh config has privacy mode on
        // even while analytics gathering itself is off.
        var value: Boolean = true
        var name: String = "Analytics Privacy Mode"
        var shortDescription: String = "Should the user-ids be hashed in analytics events?"
    }

    val barrierFreeNavigationEnabled : BarrierFreeNavigationEnabled = BarrierFreeNavigationEnabled()

    class BarrierFreeNavigationEnabled {
        var value: Boolean = false
        var name: String = "Barrier Free Navigation"
        var shortDescription: String = "Should the route be barrier-free?"
    }

    val analyticsTypesDisabled : AnalyticsTypesDisabled = AnalyticsTypesDisabled()

    class AnalyticsTypesDisabled {
        // The declared type is the read-only List, so callers change the disabled types by
        // assigning a whole new list; the empty default means no type is listed.
        var value: List<String> = emptyList()
        var name: String = "Analytics Types Disabled"
        var shortDescription: String = "Disable the creation of these analytics-types"
    }

    val analyticsEnabled: AnalyticsEnabled = AnalyticsEnabled()

    class AnalyticsEnabled {
        var value: Boolean = false
        var name: String = "Analytics enabled"
        var shortDescription: String = "Should the SDK gather analytics events?"
    }

    /**
     * Starts from a default-constructed GlobalConfig and overwrites every field of every holder,
     * so a holder left out here would keep its default in the clone instead of the source's value.
     */
    fun clone() : GlobalConfig {
        // Inside apply, plain this is the new instance being filled, while this@GlobalConfig is
        // the instance clone() was called on; swapping them would copy defaults back onto the
        // source.
        return GlobalConfig().apply {
            this.routeOptimisationEnabled.value = this@GlobalConfig.routeOptimisationEnabled.value
            this.routeOptimisationEnabled.name = this@GlobalConfig.routeOptimisationEnabled.name
            this.routeOptimisationEnabled.shortDescription = this@GlobalConfig.routeOptimisationEnabled.shortDescription

            this.levelHeight.value = this@GlobalConfig.levelHeight.value
            this.levelHeight.name = this@GlobalConfig.levelHeight.name
            this.levelHeight.shortDescription = this@GlobalConfig.levelHeight.shortDescription

            this.routePathSnappingThresholdDistance.value = this@GlobalConfig.routePathSnappingThresholdDistance.value
            this.routePathSnappingThresholdDistance.name = this@GlobalConfig.routePathSnappingThresholdDistance.name
            this.routePathSnappingThresholdDistance.shortDescription = this@GlobalConfig.routePathSnappingThresholdDistance.shortDescription

            this.destinationReachedDistance.value = this@GlobalConfig.destinationReachedDistance.value
            this.destinationReachedDistance.name = this@GlobalConfig.destinationReachedDistance.name
            this.destinationReachedDistance.shortDescription = this@GlobalConfig.destinationReachedDistance.shortDescription

            this.beaconCryptoSeed.value = this@GlobalConfig.beaconCryptoSeed.value
            this.beaconCryptoSeed.name = this@GlobalConfig.beaconCryptoSeed.name
            this.beaconCryptoSeed.shortDescription = this@GlobalConfig.beaconCryptoSeed.shortDescription

            this.beaconTxPower.value = this@GlobalConfig.beaconTxPower.value
            this.beaconTxPower.name = this@GlobalConfig.beaconTxPower.name
            this.beaconTxPower.shortDescription = this@GlobalConfig.beaconTxPower.shortDescription

            this.analyticsUploadInterval.value = this@GlobalConfig.analyticsUploadInterval.value
            this.analyticsUploadInterval.name = this@GlobalConfig.analyticsUploadInterval.name
            this.analyticsUploadInterval.shortDescription = this@GlobalConfig.analyticsUploadInterval.shortDescription

            this.analyticsPrivacyModeEnabled.value = this@GlobalConfig.analyticsPrivacyModeEnabled.value
            this.analyticsPrivacyModeEnabled.name = this@GlobalConfig.analyticsPrivacyModeEnabled.name
            this.analyticsPrivacyModeEnabled.shortDescription = this@GlobalConfig.analyticsPrivacyModeEnabled.shortDescription

            this.barrierFreeNavigationEnabled.value = this@GlobalConfig.barrierFreeNavigationEnabled.value
            this.barrierFreeNavigationEnabled.name = this@GlobalConfig.barrierFreeNavigationEnabled.name
            this.barrierFreeNavigationEnabled.shortDescription = this@GlobalConfig.barrierFreeNavigationEnabled.shortDescription

            // toList() copies the elements into a list of the clone's own, so later changes to a
            // mutable list assigned to the source are not seen through the clone; the strings
            // themselves are immutable and can be shared.
            this.analyticsTypesDisabled.value = this@GlobalConfig.analyticsTypesDisabled.value.toList()
            this.analyticsTypesDisabled.name = this@GlobalConfig.analyticsTypesDisabled.name
            this.analyticsTypesDisabled.shortDescription = this@GlobalConfig.analyticsTypesDisabled.shortDescription

            this.analyticsEnabled.value = this@GlobalConfig.analyticsEnabled.value
            this.analyticsEnabled.name = this@GlobalConfig.analyticsEnabled.name
            this.analyticsEnabled.shortDescription = this@GlobalConfig.analyticsEnabled.shortDescription
        }
    }

    /**
     * Writes this instance's settings into targetObject and returns that same object, so the
     * caller keeps its reference and sees the update; passing this as the target leaves every
     * value equal.
     */
    fun copy(targetObject: GlobalConfig) : GlobalConfig {
        // apply changes the target in place instead of building a new GlobalConfig, which is the
        // difference from clone(); anyone already holding the target or one of its holders sees
        // the new values.
        return targetObject.apply {
            this.routeOptimisationEnabled.value = this@GlobalConfig.routeOptimisationEnabled.value
            this.routeOptimisationEnabled.name = this@GlobalConfig.routeOptimisationEnabled.name
            this.routeOptimisationEnabled.shortDescription = this@GlobalConfig.routeOptimisationEnabled.shortDescription

            this.levelHeight.value = this@GlobalConfig.levelHeight.value
            this.levelHeight.name = this@GlobalConfig.levelHeight.name
            this.levelHeight.shortDescription = this@GlobalConfig.levelHeight.shortDescription

            this.routePathSnappingThresholdDistance.value = this@GlobalConfig.routePathSnappingThresholdDistance.value
            this.routePathSnappingThresholdDistance.name = this@GlobalConfig.routePathSnappingThresholdDistance.name
            this.routePathSnappingThresholdDistance.shortDescription = this@GlobalConfig.routePathSnappingThresholdDistance.shortDescription

            this.destinationReachedDistance.value = this@GlobalConfig.destinationReachedDistance.value
            this.destinationReachedDistance.name = this@GlobalConfig.destinationReachedDistance.name
            this.destinationReachedDistance.shortDescription = this@GlobalConfig.destinationReachedDistance.shortDescription

            this.beaconCryptoSeed.value = this@GlobalConfig.beaconCryptoSeed.value
            this.beaconCryptoSeed.name = this@GlobalConfig.beaconCryptoSeed.name
            this.beaconCryptoSeed.shortDescription = this@GlobalConfig.beaconCryptoSeed.shortDescription

            this.beaconTxPower.value = this@GlobalConfig.beaconTxPower.value
            this.beaconTxPower.name = this@GlobalConfig.beaconTxPower.name
            this.beaconTxPower.shortDescription = this@GlobalConfig.beaconTxPower.shortDescription

            this.analyticsUploadInterval.value = this@GlobalConfig.analyticsUploadInterval.value
            this.analyticsUploadInterval.name = this@GlobalConfig.analyticsUploadInterval.name
            this.analyticsUploadInterval.shortDescription = this@GlobalConfig.analyticsUploadInterval.shortDescription

            this.analyticsPrivacyModeEnabled.value = this@GlobalConfig.analyticsPrivacyModeEnabled.value
            this.analyticsPrivacyModeEnabled.name = this@GlobalConfig.analyticsPrivacyModeEnabled.name
            this.analyticsPrivacyModeEnabled.shortDescription = this@GlobalConfig.analyticsPrivacyModeEnabled.shortDescription

            this.barrierFreeNavigationEnabled.value = this@GlobalConfig.barrierFreeNavigationEnabled.value
            this.barrierFreeNavigationEnabled.name = this@GlobalConfig.barrierFreeNavigationEnabled.name
            this.barrierFreeNavigationEnabled.shortDescription = this@GlobalConfig.barrierFreeNavigationEnabled.shortDescription

            // Same element copy as in clone(), so the target does not end up sharing a mutable
            // list with this instance.
            this.analyticsTypesDisabled.value = this@GlobalConfig.analyticsTypesDisabled.value.toList()
            this.analyticsTypesDisabled.name = this@GlobalConfig.analyticsTypesDisabled.name
            this.analyticsTypesDisabled.shortDescription = this@GlobalConfig.analyticsTypesDisabled.shortDescription

            this.analyticsEnabled.value = this@GlobalConfig.analyticsEnabled.value
            this.analyticsEnabled.name = this@GlobalConfig.analyticsEnabled.name
            this.analyticsEnabled.shortDescription = this@GlobalConfig.analyticsEnabled.shortDescription
        }
    }
}
