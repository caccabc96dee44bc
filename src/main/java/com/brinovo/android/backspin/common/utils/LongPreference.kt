package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Type-safe wrapper for SharedPreferences of type [Long]. Delegates a property to a SharedPreference with a type
 * according to the type of this [LongPreference] and optionally takes a [defaultValue], which is returned, when no
 * value has been previously set.
 *
 * Example:
 * ```
 * class PrefManager(sharedPreferences: SharedPreferences) {
 * var timestamp by sharedPreferences.withDefault(0L)
 * }
 * ```
 */
class LongPreference(val sharedPreferences: SharedPreferences,
        val defaultValue: Long = 0) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Long {
        // The property name is the storage key, so renaming a delegated property loses its stored
        // value.
        return sharedPreferences.getLong(property.name, defaultValue)
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        // commit() writes synchronously, so the value is persisted before the setter returns.
        sharedPreferences.edit().putLong(property.name, value).commit()
    }
}
