/*
 * Abstract base for points on a map path, holding map x and y values plus a geographic LatLng, all
 * fixed at construction.
 */
package galrano;

import com.brinovo.android.backspin.common.model.position.LatLng;

/**
 * Point on the map path
 * Base class
 */
public abstract class Waypoint {
    private LatLng latLng;
    /**
     * No method in this class reads xValue.
     */
    private double xValue;
    private double yValue;

    public Waypoint(double xValue, double yValue, LatLng latLng) {
        this.xValue = xValue;
        this.yValue = yValue;
        this.latLng = latLng;
    }

    public double getYValue() {
        return yValue;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
