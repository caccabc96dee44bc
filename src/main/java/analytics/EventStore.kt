/*
 * Storage contract for analytics event entities: insert one, read all back, or clear.
 */
package analytics

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity

/**
 * API for event storage
 */
interface EventStore {
    fun insert(events: AnalyticsEventEntity): Long
    fun clear()
    fun getEvents(): List<AnalyticsEventEntity>
}
