package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Type-safe wrapper for SharedPreferences of type [T]. Delegates a property to a SharedPreference with a type
 * according to the type of this [Preference] and takes a [defaultValue], which is returned, when no
 * value has been previously set.
 *
 * Example:
 * ```
 * class PrefManager(sharedPreferences: SharedPreferences) {
 * var counter by Preference(sharedPreferences, { it.toInt() }, { it.toString() }, 0)
 * }
 * ```
 */
open class Preference<T>(
        val sharedPreferences: SharedPreferences,
        val parseValue: (String) -> T,
        val valueToString: (T) -> String,
        val defaultValue: T
) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // An empty stored string reads as defaultValue, so a value whose valueToString gives ""
        // comes back as defaultValue.
        val valueAsString = sharedPreferences.getString(property.name, "")!!
        return if (valueAsString.isEmpty()) {
            defaultValue
        } else {
            // Exceptions from parseValue reach the caller, e.g. toInt on non-numeric text.
            parseValue(valueAsString)
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // commit() writes synchronously; the property name is the key.
        sharedPreferences.edit().putString(property.name, valueToString(value)).commit()
    }
}
