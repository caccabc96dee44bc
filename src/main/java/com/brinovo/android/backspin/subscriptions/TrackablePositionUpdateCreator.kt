/*
 * Lets Gson create TrackablePositionUpdate objects with BackspinSdk.Data::getVenue as their venue
 * loader; Gson then fills the annotated fields.
 */
package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.api.BackspinSdk
import com.google.gson.InstanceCreator

import java.lang.reflect.Type

class TrackablePositionUpdateCreator: InstanceCreator<TrackablePositionUpdate> {
    override fun createInstance(type: Type): TrackablePositionUpdate {
        return TrackablePositionUpdate(BackspinSdk.Data::getVenue)
    }
}
