package dorlavex

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.common.network.toRequestBody
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpAnalyticsRemoteDataSource(private val client: OkHttpClient,
                                               private val gson: Gson) : dorlavex.AnalyticsRemoteDataSource {
    /**
     * Upload a group of analytics events to the server. This method sends POST request with given events.
     */
    fun uploadGroup(group: AnalyticsEventsGroup, events: List<AnalyticsEventEntity>, callback: RemoteCallback) {
        // Event strings are inserted verbatim and joined with ", ", so two events A and B become
        // "[A, B]".
        val body = "[" + events.joinToString(transform = { it.event }) + "]"
        // serverUrl is concatenated directly with "v2/", so it must already end with a slash.
        val request = Request.Builder().url("${group.serverUrl}v2/${group.appId}/${group.accountId}/android/accounts/${group.accountId}/analytics/events")
                .header("Authorization", group.authKey)
                .post(body.toRequestBody())
                .build()

        // A 401 (not authorized) response is reported as NOT_AUTHORIZED. IO and server failures both
        // become SERVER_REQUEST_FAILED.
        NetworkHelpers.executeRequest(
                client,
                request,
                onException = { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                onResponseError = { callback.onError(DataError.SERVER_REQUEST_FAILED) },
                onNotAuthorized = { callback.onError(DataError.NOT_AUTHORIZED) },
                onResponse = { callback.onSuccess() })
    }

    /**
     * Callers pass a non-empty list. With no events there are no groups, so no callback fires.
     */
    override fun upload(events: List<AnalyticsEventEntity>, callback: RemoteCallback) {
        // Events can be uploaded to several accounts at one time. Also can be stored with different
        // event types. So firstly we need to separate all events into groups depending on their
        // app, account, server, auth key and type. Then we create separate network request for each group.

        val groupedEvents = events.groupBy {
            // Grouping relies on data class equality. Events that match on all five fields,
            // including the private type, share one request.
            AnalyticsEventsGroup(
                    appId = it.appId,
                    accountId = it.accountId,
                    serverUrl = it.serverUrl,
                    authKey = it.authKey,
                    type = it.type)
        }

        // Overall success waits until every group has succeeded. With 3 groups, onSuccess fires
        // after the third.
        var uploadedGroups = 0
        groupedEvents.forEach { (group, events) ->
            uploadGroup(group, events, object : RemoteCallback {
                // Each failing group forwards its own error, so one upload can report more than
                // one error.
                override fun onError(error: DataError) {
                    callback.onError(error)
                }

                override fun onSuccess() {
                    uploadedGroups = uploadedGroups.inc()
                    if (uploadedGroups == groupedEvents.size) {
                        callback.onSuccess()
                    }
                }

            })
        }
    }

    /**
     * Grouping key for events that are uploaded with one request.
     */
    data class AnalyticsEventsGroup(val appId: Int,
                                    val accountId: Int,
                                    val serverUrl: String,
                                    val authKey: String,
                                    private val type: String)
}
