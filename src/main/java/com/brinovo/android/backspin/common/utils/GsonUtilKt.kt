/*
 * Reified fromJson overloads build a TypeToken for T, so generic targets such as List<Int> keep
 * their element type.
 */
package com.brinovo.android.backspin.common.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

inline fun <reified T> Gson.fromJson(json: String): T {
    return fromJson(json, object : TypeToken<T>(){}.type)
}

inline fun <reified T> Gson.fromJson(reader: Reader): T {
    return fromJson(reader, object : TypeToken<T>(){}.type)
}
