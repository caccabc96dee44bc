package com.brinovo.android.backspin.common.config

import com.brinovo.android.backspin.common.utils.StringUtil

import java.util.Locale
import java.util.concurrent.TimeUnit

class DataConfig @JvmOverloads constructor(
    val serverUrl: String,
    authKey: String,
    val userToken: String = "",

    val language: String = Locale.getDefault().language,
    val httpClientTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(5),
    val defaultRootVenueMembersToIgnore: List<RootVenueMembers> = listOf()
) {
    /**
     * connectionIdentifier below is built from the raw argument, not from this normalized key. It
     * names the stored data, so keys that differ only in formatting get separate storage.
     */
    val authKey = normalizeAuthKey(authKey)
    /**
     * A change to server, language or key yields a new identifier and thus fresh local storage.
     */
    val connectionIdentifier: String = StringUtil.hashSha1(serverUrl + "-" + language + "-" + authKey)
    /**
     * serverUrl is expected without a trailing slash, otherwise the path gets a double slash.
     */
    val backspinUrl: String = "$serverUrl/backspin-backend/"
    val backspinRestUrl: String = "${backspinUrl}rest/"
    val webSocketUrl: String = serverUrl
        .replace("https://".toRegex(), "wss://")
        .replace("http://".toRegex(), "ws://") + "/stomp-tracking-service/positions/ws/v2/websocket"

}

// Strips a leading "basic" and trailing "=" padding, then rebuilds the value as "Basic <key>==".
internal fun normalizeAuthKey(authKey: String): String =
    "Basic ${authKey
        .let { StringUtil.truncateStart(it, "basic").Result }
        .trim()
        .let { StringUtil.truncateEnd(it, "=").Result }
        .let { StringUtil.truncateEnd(it, "=").Result }
    }=="
