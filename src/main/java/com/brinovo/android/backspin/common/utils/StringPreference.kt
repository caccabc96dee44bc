/*
 * Property delegate that stores a String in SharedPreferences under the property's own name,
 * returning the default when the key is absent and writing synchronously through commit.
 */
package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences
import kotlin.reflect.KProperty

class StringPreference(val sharedPreferences : SharedPreferences, val default: String = "") {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return sharedPreferences.getString(property.name, default)!!
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        sharedPreferences.edit().putString(property.name, value).commit()
    }
}
