/*
 * Builds each preset once and maps display names to them; currentPresetName depends on a reverse
 * lookup in this map.
 */
@file:JvmName("ConfigurationManagerKt")

package com.brinovo.android.backspin.common.config

val PRESET_POWER_SAVING = createPowerSaving()

val PRESET_BALANCED = createBalanced()

val PRESET_HIGH_ACCURACY = createHighAccuracy()

val PRESET_BEST_ACCURACY = createBestAccuracy()

val PRESETS = mapOf(
    "High Accuracy" to PRESET_HIGH_ACCURACY,
    "Power Saving" to PRESET_POWER_SAVING,
    "Balanced" to PRESET_BALANCED,
    "Best Accuracy" to PRESET_BEST_ACCURACY
)
