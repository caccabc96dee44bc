package dorlavex

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity

/**
 * Defines API for sending analytics data to remote data source.
 */
interface AnalyticsRemoteDataSource {
    /**
     * Send analytic events to remote data source. Requires one or more [AnalyticsEventEntity] to process.
     * If [callback]'s onSuccess is called, then it means that all items had been successfully uploaded.
     * In case if anything goes wrong it will call `onError` with corresponding error callback.
     * In this available for error types are:
     *  - [DataError.NOT_AUTHORIZED] the request was not authorized;
     *  - [DataError.SERVER_REQUEST_FAILED] technical issues.
     */
    fun upload(events: List<AnalyticsEventEntity>, callback: RemoteCallback)
}
