/*
 * Inserts, lists and deletes analytics events; insert returns a long, and delete removes a given
 * batch.
 */
package eventdb;

import com.brinovo.android.backspin.analytics.model.AnalyticsEventEntity;

import java.util.List;

/**
 * Stored analytics events, table Event.
 */
public interface EventDao {
    long insert(AnalyticsEventEntity event);

    List<AnalyticsEventEntity> getAll();

    void deleteAll();

    void delete(List<AnalyticsEventEntity> events);
}
