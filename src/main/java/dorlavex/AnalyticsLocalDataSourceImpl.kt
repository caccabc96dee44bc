/*
 * Stores, reads and deletes analytics events through the DAO, calling the given callback directly
 * before each method returns.
 */
package dorlavex

import android.content.SharedPreferences

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity
import com.brinovo.android.backspin.common.data.error.DataError
import eventdb.EventDao

class AnalyticsLocalDataSourceImpl(private val analyticsDao: EventDao,
                                            private val sharedPreferences: SharedPreferences) : AnalyticsLocalDataSource {

    override fun insert(event: AnalyticsEventEntity, callback: SaveCallback) {
        // The DAO's return value must be positive to count as a saved event; zero or a negative
        // value is reported as FAIL_TO_INSERT_ANALYTICS_EVENT.
        if (analyticsDao.insert(event) > 0L) {
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_ANALYTICS_EVENT)
        }
    }

    override fun getAll(callback: ResultCallback<List<AnalyticsEventEntity>>) {
        // The full list goes to the callback as is, so an empty table yields an empty list.
        val events = analyticsDao.getAll()
        callback.onResult(events)
    }

    override fun clear(callback: ClearCallback) {
        analyticsDao.deleteAll()
        // Success is reported once the DAO call returns, since ClearCallback has no error path.
        callback.onSuccess()
    }

    override fun delete(events: List<AnalyticsEventEntity>, callback: ClearCallback) {
        analyticsDao.delete(events)
        callback.onSuccess()
    }
}
