/*
 * Limits how far a position may move between updates, given a configured speed in metres per
 * second. A position within speed times elapsed time passes through unchanged. A farther one is
 * pulled back along its bearing to that reach. After three or more jumps in a row that average
 * above 1.5 times the configured value, the allowed speed widens to that average. Every accepted
 * or clamped position becomes the reference for the next call.
 */
package positionfilter;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.DateUtil;
import com.brinovo.android.backspin.common.utils.MapUtil;

import java.util.concurrent.TimeUnit;

public class DistanceFilter {

    protected LatLng lastPosition;
    protected long lastTimestamp;
    protected double lastFilterDistance;
    protected int filterCounter;
    protected double averageDifference;
    /**
     * The current allowed speed, which starts at lastFilterDistance and may be raised by repeated
     * jumps.
     */
    protected double sensibleDistance;

    // positions older than this are not used as history
    private static final long HISTORY_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    public LatLng filter(positioning.PositionParameters settings, LatLng position) {
        // A change in the configured value drops all history. Because the field starts at 0, the
        // first call with a nonzero setting also resets.
        if (lastFilterDistance != settings.getPositioningConfig().getSensibleMovementFilterDistance().getValue()) {
            lastFilterDistance = settings.getPositioningConfig().getSensibleMovementFilterDistance().getValue();
            sensibleDistance = lastFilterDistance;

            filterCounter = 0;
            averageDifference = 0;
            lastPosition = null;
            lastTimestamp = 0;
        }

        // History counts only when the stored timestamp is within 15 s of the current clock, not
        // of the settings timestamp.
        if (!hasRecentPosition()) {
            setLastPosition(position, settings.getTimestamp());
            Logger.Position.d("skipping distance filter because there is no history data available or the last position is older then " + HISTORY_TIMEOUT + "ms");
            return position;
        }

        double difference = position.distanceTo(lastPosition);
        double diffTimeSec = DateUtil.getTimeSpanBetweenTimestamps(lastTimestamp, settings.getTimestamp()) / 1000.0;
        Logger.Position.d("new position is " + difference + "m away from the previous one; " + diffTimeSec + "s passed since then");
        // Example: at 2 m/s with 3 s elapsed the reach is 6 m, so a point 5 m away is accepted and
        // the adaptation restarts.
        if (difference <= sensibleDistance * diffTimeSec) {
            setLastPosition(new LatLng(position.getLatitude(), position.getLongitude()), settings.getTimestamp());
            filterCounter = 0;
            averageDifference = 0;
            sensibleDistance = lastFilterDistance;

            Logger.Position.d("distance is smaller than " + sensibleDistance * diffTimeSec + "m; (" + sensibleDistance + "m/s); returning the filters input position");
            return position;
        }

        // This is a running mean, and the prefix increment counts the new jump before dividing. A
        // mean of 10 over 2 jumps plus a jump of 16 gives (20+16)/3=12.
        averageDifference = ((averageDifference * filterCounter + difference) / ++filterCounter);
        Logger.Position.d("distanceFilterCounter: " + filterCounter + "; averageDifference: " + averageDifference);
        if (filterCounter >= 3 && averageDifference > lastFilterDistance * 1.5) {
            sensibleDistance = averageDifference;
            Logger.Position.d("adapting sensible distance filter to " + sensibleDistance + "m/s");
        }

        double maxDistanceTraveled = sensibleDistance * diffTimeSec;
        double bearing = MapUtil.getBearingBetweenLatLng(lastPosition, position);
        Logger.Position.d("calculating filtered position with bearing= " + bearing + "; distance= " + maxDistanceTraveled);
        // The clamped point, not the raw input, is stored, so the next distance is measured from
        // it.
        LatLng newPosition = MapUtil.computeOffset(lastPosition, bearing, maxDistanceTraveled);
        setLastPosition(newPosition, settings.getTimestamp());
        return newPosition;
    }

    protected boolean hasRecentPosition() {
        return lastPosition != null && DateUtil.getTimeSpanBetweenTimestampAndNow(lastTimestamp) < HISTORY_TIMEOUT;
    }

    protected void setLastPosition(LatLng position, long timestamp) {
        lastPosition = position;
        lastTimestamp = timestamp;
    }

}
