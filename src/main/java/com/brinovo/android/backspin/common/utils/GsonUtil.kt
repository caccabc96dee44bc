/*
 * Builds the shared Gson setup: a ByteArray hierarchy adapter, the PostProcessingTypeAdapter
 * factory and output of NaN and infinite floats; gson is one instance made once from it.
 */
package com.brinovo.android.backspin.common.utils

import com.brinovo.android.backspin.common.network.gson.ByteArrayTypeAdapter
import com.brinovo.android.backspin.common.network.gson.PostProcessingTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtil {

    val gson: Gson = createGson()

    fun createGson(): Gson {
        return createGsonBuilder().create()
    }

    /**
     * Returns a fresh builder on each call, so callers can add settings before create without
     * changing gson.
     */
    fun createGsonBuilder(): GsonBuilder {
        return GsonBuilder().apply {
            val byteArrayTypeAdapter = ByteArrayTypeAdapter()
            registerTypeHierarchyAdapter(ByteArray::class.java, byteArrayTypeAdapter)
            registerTypeAdapterFactory(PostProcessingTypeAdapter())
            serializeSpecialFloatingPointValues()
        }
    }
}
