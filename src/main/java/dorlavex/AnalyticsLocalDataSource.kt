/*
 * Declares local storage of analytics events; each operation reports its outcome through a
 * callback instead of a return value.
 */
package dorlavex

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity

interface AnalyticsLocalDataSource {
    fun insert(event: AnalyticsEventEntity, callback: SaveCallback)
    fun clear(callback: ClearCallback)
    fun delete(events: List<AnalyticsEventEntity>, callback: ClearCallback)
    fun getAll(callback: ResultCallback<List<AnalyticsEventEntity>>)
}
