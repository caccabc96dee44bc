/*
 * Builds OkHttp GET requests for backend endpoints and runs them synchronously, sending the
 * outcome to caller-supplied callbacks. The URLs keep literal placeholder tokens for the base URL,
 * language, app id and account id, and this file never substitutes them. The root scope request
 * URL-encodes a JSON filter built from a type map. A client id is derived from the package name
 * and the device's ANDROID_ID.
 */
package com.brinovo.android.backspin.common.network

import android.content.Context
import android.provider.Settings
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.ObjectOfInterest
import com.brinovo.android.backspin.common.utils.StringUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException
import java.lang.reflect.Type
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import kotlin.io.use

val BASE_URL_PLACEHOLDER = "https://backend.example/"
val LANGUAGE_PLACEHOLDER = "\$language\$"
val APP_ID_PLACEHOLDER = "\$appId\$"
val ACCOUNT_ID_PLACEHOLDER = "\$appAccountId\$"
val MEDIA_TYPE_JSON_UTF8 = "application/json;charset=UTF-8".toMediaType()
val defaultModifiedAt = "1970-01-01T00:00:00"

/**
 * Overloads OkHttp's String extension so JSON bodies always carry the UTF-8 JSON media type.
 */
fun String.toRequestBody(): RequestBody = this.toRequestBody(MEDIA_TYPE_JSON_UTF8)

/**
 * The anonymous TypeToken subclass captures the reified generic type, so typeOf<List<Venue>>()
 * yields a full parameterized Type for Gson instead of a raw List.
 */
inline fun <reified T>typeOf() : Type = object : TypeToken<T>() {}.type

internal object NetworkHelpers {

    fun buildRootScopeDataRequest(
        gson: Gson,
        scopeId: Int,
        typesOfInterest: Map<String, String>
    ): Request {
        // The URL ends with "?filter=" so that the encoded JSON can be appended directly.
        val urlBase = "${BASE_URL_PLACEHOLDER}v2/$APP_ID_PLACEHOLDER/" +
                "$ACCOUNT_ID_PLACEHOLDER/android/rootscopedata/" +
                "$scopeId/$LANGUAGE_PLACEHOLDER?filter="

        // Each map entry becomes an ObjectOfInterest with an empty list; an empty map serializes
        // to "[]", which is appended as "%5B%5D".
        val filterParam = typesOfInterest.asIterable()
            .map { ObjectOfInterest(it.key, it.value, emptyList()) }
            .let { encodeObjectsOfInterest(gson, it) }

        return Request.Builder()
            .url("$urlBase$filterParam")
            .get()
            .header("content-type", "application/x-www-form-urlencoded")
            .build()
    }

    fun buildRootVenueDataRequest(
        rootVenueId: Int,
        etag: String,
        typesToExclude: List<String>
    ): Request {
        val baseUrl = "${BASE_URL_PLACEHOLDER}v2/" +
                "rootvenuedata/$rootVenueId?" +
                "locale=${LANGUAGE_PLACEHOLDER}&" +
                "deviceOs=android"
        // joinToString uses its default ", " separator and no URL encoding, so ["a","b"] gives
        // "&exclude=a, b".
        val urlBuilder = if (typesToExclude.isNotEmpty()) {
            "$baseUrl&exclude=${typesToExclude.joinToString()}"
        } else {
            baseUrl
        }

        return Request.Builder()
            .url(urlBuilder)
            .get()
            .header("If-None-Match", etag)
            .build()
    }

    /**
     * Serializes the objects of interest into json and URL-encodes it with UTF-8.
     *
     * @param gson Gson object used to serialize object of interests into json.
     * @param objectsOfInterest Object of interests to encode
     * @throws UnsupportedEncodingException if utf-8 charset not supported
     * @return Encoded object of interests
     */
    fun encodeObjectsOfInterest(gson: Gson, objectsOfInterest: List<ObjectOfInterest>): String {
        val json = gson.toJson(objectsOfInterest)
        try {
            return URLEncoder.encode(json, "UTF-8")
        } catch (exception: UnsupportedEncodingException) {
            Logger.Network.e("objects of interests could not be encoded\n$json", exception)
            // The exception is logged and then rethrown to the caller.
            throw exception
        }
    }

    fun executeRequest(
        client: OkHttpClient,
        request: Request,
        onException: (Exception) -> Unit,
        onResponseError: (Response) -> Unit,
        onNotAuthorized: (Response) -> Unit,
        onResponse: (ResponseBody) -> Unit
    ) {
        // execute() blocks the calling thread, so this must not run on the main thread.
        try {
            val response = client.newCall(request).execute()

            // The body is closed when use returns, so callbacks must read it before returning. A
            // null body throws an NPE that the catch below routes to onException.
            response.body?.use { responseBody ->
                when {
                    response.isSuccessful -> onResponse(responseBody)
                    else -> {
                        Logger.Network.e("http error ${response.code} from \"${request.url}\"")
                        when {
                            // Only 401 goes to onNotAuthorized; every other non-2xx code goes to
                            // onResponseError.
                            response.code == 401 -> onNotAuthorized(response)
                            else -> onResponseError(response)
                        }
                    }
                }
            } ?: throw NullPointerException("response body was null")
        } catch (exception: Exception) {
            // This catch also receives exceptions thrown by the callbacks themselves.
            Logger.Network.e("exception from \"${request.url}\"", exception)
            onException(exception)
        }
    }

    /**
     * The client id is a unique value for every app on a device.
     * It is built from the package name and the android id and hashed with SHA-1.
     *
     * @param context Android app context
     * @return unique id to identify a device and an apk.
     */
    fun getClientId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID)

        return StringUtil.hashSha1(context.packageName + ":" + androidId)
    }
}
