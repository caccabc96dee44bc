/*
 * Turns a JSON message into the requested event class with Gson, registering a dedicated adapter
 * for position updates.
 */
package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.common.utils.GsonUtil
import com.google.gson.Gson

class GsonParser : Parser {

    val gson: Gson = GsonUtil.createGsonBuilder()
        .registerTypeAdapter(TrackablePositionUpdate::class.java, TrackablePositionUpdateCreator())
        .create()

    override fun <T> parseEvent(eventClass: Class<T>, message: String): T {
        return gson.fromJson(message, eventClass)
    }

}
