/*
 * Registers a device by posting its id as JSON to the Android app-registration endpoint and
 * reports the outcome through a callback. On success the parsed response is paired with the same
 * device id, so the caller gets both in one entity.
 */
package remote

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.BASE_URL_PLACEHOLDER
import com.brinovo.android.backspin.common.network.LANGUAGE_PLACEHOLDER
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.common.network.toRequestBody
import com.brinovo.android.backspin.data.entities.AppRegistrationEntity
import com.brinovo.android.backspin.data.entities.AppRegistrationResultEntity
import com.google.gson.Gson

import datasource.AppRegistrationCallback
import datasource.DeviceRegistrar

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A repository handling the app registrations.
 */
internal class AppRegistrationRepository(
        private val clientBuilder: OkHttpClient.Builder,
        val gson: Gson
) : DeviceRegistrar {

    /**
     * The request body is a one-field JSON object, e.g. {"deviceId":"abc"}.
     */
    override fun register(deviceId: String, callback: AppRegistrationCallback) {
        val bodyParams = mapOf(
                "deviceId" to deviceId
        )
        val json = gson.toJson(bodyParams)
        val requestBody = json.toRequestBody()
        val request = Request.Builder()
                .url("${BASE_URL_PLACEHOLDER}v2/appregistration/android/$LANGUAGE_PLACEHOLDER")
                .post(requestBody)
                .build()
        // Each call builds a new client from the shared builder. Both exceptions and error
        // responses map to SERVER_REQUEST_FAILED, and only the not-authorized case is reported
        // distinctly.
        NetworkHelpers.executeRequest(clientBuilder.build(), request,
                onException = {
                    callback.onError(DataError.SERVER_REQUEST_FAILED)
                }, onResponseError = {
            callback.onError(DataError.SERVER_REQUEST_FAILED)
        }, onNotAuthorized = {
            callback.onError(DataError.NOT_AUTHORIZED)
        }, onResponse = { response ->
            val reader = response.charStream()
            val result = gson.fromJson<AppRegistrationResultEntity>(reader, AppRegistrationResultEntity::class.java)
            val registration = AppRegistrationEntity(deviceId, result)
            callback.onSuccess(registration)
        })
    }
}
