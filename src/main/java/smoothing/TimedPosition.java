/*
 * Pairs a position with the timestamp it was recorded at; both are set only by the constructor.
 */
package smoothing;

import com.brinovo.android.backspin.common.model.position.LatLng;

public class TimedPosition {
    public LatLng getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private LatLng position;
    private long timestamp;

    public TimedPosition(LatLng position, long timestamp) {
        this.position = position;
        this.timestamp = timestamp;
    }
}
