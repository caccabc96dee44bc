package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Type-safe wrapper for SharedPreferences of type [Boolean]. Delegates a property to a SharedPreference with a type
 * according to the type of this [BooleanPreference] and optionally takes a [defaultValue], which is returned, if no
 * value has been previously set.
 *
 * Example:
 * ```
 * class PrefManager(sharedPreferences: SharedPreferences) {
 * var isEnabled by sharedPreferences.withDefault(false)
 * }
 * ```
 */
class BooleanPreference(val sharedPreferences: SharedPreferences,
        val defaultValue: Boolean = false) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
        // The property name is the storage key, so renaming a delegated property loses its stored
        // value.
        return sharedPreferences.getBoolean(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        // commit() writes synchronously, so the value is persisted before the setter returns.
        sharedPreferences.edit().putBoolean(property.name, value).commit()
    }
}
