package dorlavex

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity
import com.brinovo.android.backspin.common.data.error.DataError

class AnalyticsRepository(private val remoteDataSource: AnalyticsRemoteDataSource,
                                   private val localDataSource: AnalyticsLocalDataSource) {
    /**
     * Persist analytics event to internal database.
     */
    fun saveEvent(event: AnalyticsEventEntity, callback: SaveCallback) {
        localDataSource.insert(event, object: SaveCallback {

            override fun onError(error: DataError) {
                callback.onError(error)
            }

            override fun onSuccess() {
                callback.onSuccess()
            }
        })
    }

    /**
     * Upload all events to the server and remove them from database if it will be uploaded successfully.
     */
    fun syncEvents(callback: UploadCallback) {
        localDataSource.getAll(object : ResultCallback<List<AnalyticsEventEntity>> {
            override fun onResult(data: List<AnalyticsEventEntity>) {
                // An empty store reports 0 without calling the remote source, which requires at
                // least one event.
                if (data.isEmpty()) {
                    callback.onUploaded(0)
                } else {
                    remoteDataSource.upload(data, object : RemoteCallback {
                        // On failure nothing is deleted, so the events stay stored for the next
                        // sync.
                        override fun onError(error: DataError) {
                            callback.onError(error)
                        }

                        override fun onSuccess() {
                            // The uploaded events are deleted only after the remote side confirms
                            // every group; events saved meanwhile stay for the next sync.
                            localDataSource.delete(data, object : ClearCallback {
                                override fun onSuccess() {
                                    // The count comes from the list read before uploading, not
                                    // from the rows deleted.
                                    callback.onUploaded(data.count())
                                }
                            })
                        }
                    })
                }
            }
        })
    }
}
