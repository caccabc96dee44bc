/*
 * Holds the global config and a stack of positioning configs whose first entry is the active one.
 * Setting currentPreset clears the stack; add pushes overrides in front of it and remove reveals
 * the entry beneath.
 */
package com.brinovo.android.backspin.common.config

import com.brinovo.android.backspin.common.log.Logger

class ConfigurationManager(val dataConfig: DataConfig) {

    val global = GlobalConfig()

    var currentPreset: PositioningConfig = PRESET_HIGH_ACCURACY
        set(value) {
            positioningConfigStack.clear()
            add(value)
            field = value
        }

    // the first config in the array is always the active one that is used for calculations
    private val positioningConfigStack: ArrayList<PositioningConfig> = arrayListOf()

    init {
        add(currentPreset)
    }

    fun add(positioningConfig: PositioningConfig) {

        // A duplicate is only warned about and still pushed, and remove drops just the first
        // occurrence.
        if (positioningConfigStack.contains(positioningConfig)) {
            Logger.w("positioning config is already on stack!")
        }
        positioningConfigStack.add(0, positioningConfig)
    }

    val currentPresetName: String
        get() = PRESETS.entries.find { it.value == currentPreset }!!.key

    val position: PositioningConfig
        get() = positioningConfigStack[0]

    fun remove(positioningConfig: PositioningConfig) {
        positioningConfigStack.remove(positioningConfig)
    }
}
