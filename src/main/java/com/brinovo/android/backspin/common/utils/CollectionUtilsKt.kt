package com.brinovo.android.backspin.common.utils

/**
 * sortedBy is stable after the descending sort, so ties go to the larger value, e.g. [1, 3] near 2
 * gives 3.
 */
fun List<Int>.findNearBy(nearBy: Int = 0): Int? {
    return sortedDescending()
            .sortedBy { Math.abs(it - nearBy) }
            .firstOrNull()
}

fun List<Int>.findNearByOrNull(nearBy: Int = 0): Int? {
    return if (this.isNotEmpty()) this.findNearBy(nearBy) else null
}

/**
 * Gets the value from the MutableMap or adds a new one using the getter method, when the value does not exist yet
 *
 * @param key of the value in the MutableMap
 * @param default getter whose result is returned and added, when the map does not contain this key yet
 */
inline fun <K, V> MutableMap<K, V>.getValueOrAdd(key: K, default: () -> V): V {
    // A stored null counts as absent, so default() runs again and replaces it.
    return this[key] ?: default().also { this.put(key, it) }
}

/**
 * Removes the last element from a mutable list.
 */
fun <T> MutableList<T>.removeLast() {
    // Throws on an empty list.
    this.removeAt(this.size - 1)
}
