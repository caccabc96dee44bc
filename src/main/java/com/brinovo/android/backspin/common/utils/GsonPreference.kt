package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KProperty

/**
 * Type-safe wrapper for SharedPreferences storing the given objects as json strings. Delegates a property to GsonPreference
 * with a json string type of type [<T>] and takes a [defaultValue], which is returned, when no
 * value has been previously set.
 *
 * Example:
 * ```
 * class PrefManager(sharedPreferences: SharedPreferences, defaultGson: Gson) {
 * var arbitraryObject by GsonPreference(sharedPreferences, defaultGson, "defaultValue")
 * }
 * ```
 */
class GsonPreference<T>(
        val sharedPreferences: SharedPreferences,
        val gson: Gson,
        val defaultValue: T,
        val type: Type
) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A missing key and an empty stored string both yield defaultValue.
        val jsonString = sharedPreferences.getString(property.name, "")!!
        return if (jsonString.isEmpty()) {
            defaultValue
        } else {
            gson.fromJson(jsonString, type)
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Gson writes null as the text "null", which is not empty, so a stored null reads back
        // through Gson instead of giving defaultValue.
        val stringToStore = gson.toJson(value)
        // commit() writes synchronously; the property name is the key.
        sharedPreferences.edit().putString(property.name, stringToStore).commit()
    }
}

/** Takes the [type] Gson reads the stored json as from the reified [T]. */
inline fun <reified T> GsonPreference(sharedPreferences: SharedPreferences, gson: Gson, defaultValue: T) =
        GsonPreference(sharedPreferences, gson, defaultValue, object : TypeToken<T>() {}.type)
