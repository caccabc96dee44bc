package com.brinovo.android.backspin.subscriptions

import android.util.Log

import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.network.HttpClientFactory
import com.brinovo.android.backspin.data.entities.AssetPositionEntity
import com.brinovo.android.backspin.data.entities.AssetZoneAlertEntity

import okhttp3.OkHttpClient

fun test(): List<SubscriptionImpl<*>> {
    // The sequence is consumed at once by toList, so all three create calls run in order, sharing
    // one Stomp and Subscriptions.
    return sequence {
        val okHttpClient = HttpClientFactory.createBuilder(DataConfig("sdf", "asd")).build()
        val stomp = Stomp("wss://uat.api.example/assettracking-messaging/positions/ws/v1/websocket", okHttpClient, "TOKEN_PLACEHOLDER")
        val parser = GsonParser()
        val subscriptions = Subscriptions(parser, stomp, 2000L)

        yield(subscriptions.create(AssetPositionEntity::class.java, "/user/queue/assetpositions") {
            Log.w("TESTSUBS1", it.objectId)
        })
        // Same destination as the first subscription, with its own callback.
        yield(subscriptions.create(AssetPositionEntity::class.java, "/user/queue/assetpositions") {
            Log.w("TESTSUBS2", it.objectId)
        })
        yield(subscriptions.create(AssetZoneAlertEntity::class.java, "/user/queue/assetalerts") {
            Log.w("TESTSUBS3", "${it.assetId}: ${it.trigger}")
        })
    }.toList()
}

fun testNewBackendCommunication(
    dataConfig: DataConfig,
    okHttpClient: OkHttpClient,
    token: String,
    scope: String
) {
    val stomp = Stomp(dataConfig.webSocketUrl, okHttpClient, token)
    val subscriptions = Subscriptions(GsonParser(), stomp)
    // The scope string is used as the destination; the created subscription is not kept.
    subscriptions.create(TrackablePositionUpdate::class.java, scope) {
        Log.w("TESTSUBS", "$it")
    }
}
