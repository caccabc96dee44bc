package matching;

import com.brinovo.android.backspin.common.model.position.LatLng;

/**
 * Where a location meets the navigation graph: the matched point, its distance from the location
 * and the bearing difference of the match.
 */
public abstract class LocationMatch {
    private final double difference;
    private final double distance;
    private final LatLng position;

    protected LocationMatch(double difference, double distance, LatLng position) {
        this.difference = difference;
        this.distance = distance;
        this.position = position;
    }

    public double getDifference() {
        return difference;
    }

    public double getDistance() {
        return distance;
    }

    public LatLng getPosition() {
        return position;
    }
}
