/*
 * Remote data source that serializes the scan list to JSON with Gson and POSTs it to the
 * battery-state reports path under the configured host. It sends authKey as the Authorization
 * header value. NetworkHelpers.executeRequest runs the request and calls one of four handlers,
 * which are mapped onto RemoteCallback.
 */
package f

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class BeaconScanRemoteDataSource(private val client: OkHttpClient,
                                 private val gson: Gson,
                                 private val host: String,
                                 private val authKey: String): RemoteDataSource {

    override fun send(beaconBatteryScan: List<BeaconBatteryScanEntity>, callback: RemoteCallback) {
        // The media type is rebuilt on every call and marks the body as UTF-8 JSON.
        val MEDIA_TYPE = "application/json;charset=UTF-8".toMediaType()
        val json = gson.toJson(beaconBatteryScan)

        val requestBody = RequestBody.create(MEDIA_TYPE, json)

        val request = Request.Builder()
            .url("$host/reports/v1/beacons/battery-state")
            .header("Authorization", authKey)
            .post(requestBody).build()

        // The first two handlers both report SERVER_REQUEST_FAILED, the third NOT_AUTHORIZED and
        // the last success; which network outcome each position stands for is decided inside
        // NetworkHelpers.
        NetworkHelpers.executeRequest(
            client, request,
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.SERVER_REQUEST_FAILED) },
            { callback.onError(DataError.NOT_AUTHORIZED) },
            { callback.onSuccess() }
        )
    }
}
