/*
 * An event describing a tracked object's indoor position, a timestamp given as a string, a
 * tracking state, and the venues the position intersects.
 */
package com.brinovo.android.backspin.subscriptions;

import com.brinovo.android.backspin.common.model.LoadableObjectReference;
import com.brinovo.android.backspin.common.model.ObjectReference;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.venue.Venue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface TrackingEvent extends BaseEvent
{
    /**
     * The tracking state values declared here, returned by getTrackingState as plain strings.
     */
    String TRACKING_STATE_ACTIVE = "ACTIVE";
    String TRACKING_STATE_OUTDATED = "OUTDATED";
    String TRACKING_STATE_NOT_AVAILABLE = "NOT_AVAILABLE";

    ObjectReference getTrackable();
    IndoorLocation getPosition();
    String getTimestamp();
    @TrackingState String getTrackingState();
    List<LoadableObjectReference<Venue>> getIntersectedVenues();

    /**
     * A source-only marker annotation for getTrackingState; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface TrackingState
    {}
}
