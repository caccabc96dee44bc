package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Type-safe wrapper for SharedPreferences of type [Int]. Delegates a property to a SharedPreference with a type
 * according to the type of this [IntPreference] and optionally takes a [defaultValue], which is returned, when no
 * value has been previously set.
 *
 * Example:
 * ```
 * class PrefManager(sharedPreferences: SharedPreferences) {
 * var count by sharedPreferences.withDefault(0)
 * }
 * ```
 */
class IntPreference(val sharedPreferences: SharedPreferences,
        val defaultValue: Int = 0) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int {
        // The property name is the storage key, so renaming a delegated property loses its stored
        // value.
        return sharedPreferences.getInt(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        // commit() writes synchronously, so the value is persisted before the setter returns.
        sharedPreferences.edit().putInt(property.name, value).commit()
    }
}
