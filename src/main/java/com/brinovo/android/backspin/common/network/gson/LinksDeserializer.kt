/*
 * Turns a JSON array of objects into their integer id fields, in array order.
 */
package com.brinovo.android.backspin.common.network.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class LinksDeserializer : JsonDeserializer<List<Int>> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<Int> {
        // A non-array input, a non-object element or an element without id throws rather than
        // being skipped.
        return json.asJsonArray.map { it.asJsonObject.get("id").asInt }
    }
}
