/*
 * Overloads pick the delegate class from the default's type: withDefault(0L) gives a
 * LongPreference, withDefault(0) an IntPreference, withDefault(false) a BooleanPreference, each
 * built with that default.
 */
package com.brinovo.android.backspin.common.utils

import android.content.SharedPreferences

fun SharedPreferences.withDefault(default: String): StringPreference {
    return StringPreference(this, default)
}

fun SharedPreferences.withDefault(default: Int): IntPreference {
    return IntPreference(this, default)
}

fun SharedPreferences.withDefault(default: Long): LongPreference {
    return LongPreference(this, default)
}

fun SharedPreferences.withDefault(default: Boolean): BooleanPreference {
    return BooleanPreference(this, default)
}
