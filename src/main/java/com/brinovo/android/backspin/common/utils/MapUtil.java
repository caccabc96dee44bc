/*
 * Geometry helpers for map positions: great-circle distance, bearing and offset on a sphere of
 * radius EARTH_RADIUS, projection between LatLng and planar points at a zoom level, and polygon
 * area and containment tests. Every method is static and no state is shared. calculateArea and the
 * metres-per-pixel figures go through MapPointUtil or the projection scale, while isInPolygon and
 * checkForLineIntersection work on each LatLng's getPoint2D coordinates. isInPolygon may append to
 * the list it is given, through ensurePolygonIsClosed.
 */
package com.brinovo.android.backspin.common.utils;

import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.position.Point;
import com.brinovo.android.backspin.common.model.position.WorldMapPoint;

import java.util.ArrayList;
import java.util.List;

public class MapUtil {

    /**
     * Sphere radius used by the distance and offset formulas, so their distances are in the same
     * unit as this value.
     */
    public static final double EARTH_RADIUS = 6378137;

    /**
     * Default zoom for the one-argument projection and metres-per-pixel overloads.
     */
    public static final float MERCATOR_ZOOM_LEVEL = 18f;

    /**
     * Returns the absolute enclosed area, scaled by MapPointUtil.mapPointsPerMeter squared at the
     * first point's latitude, so one scale factor is applied to the whole polygon; fewer than
     * three points give 0.
     */
    public static double calculateArea(List<LatLng> latLngs) {
        if (latLngs.size() <= 2) {
            return 0;
        }

        List<WorldMapPoint> worldMapPoints = new ArrayList<WorldMapPoint>();

        LatLng startingPoint = latLngs.get(0);
        LatLng endPoint = latLngs.get(latLngs.size() - 1);

        for (int i = 0; i < latLngs.size(); i++) {
            LatLng latLng = latLngs.get(i);
            // Every vertex is projected at level 21, the same level used for the scale factor at
            // the end, so the units cancel.
            worldMapPoints.add(MapPointUtil.latLngToWorldMapPoint(latLng, 21));

            if (i == latLngs.size() - 1) {
                // If we're at the last point, we need to add the starting point again if they aren't equal
                if (Math.abs(startingPoint.getLatitude() - endPoint.getLatitude()) > 1e-09 || Math.abs(startingPoint.getLongitude() - endPoint.getLongitude()) > 1e-09) {
                    worldMapPoints.add(MapPointUtil.latLngToWorldMapPoint(startingPoint, 21));
                }
            }
        }

        double result = 0.0d;
        // Shoelace sum: j trails i, visiting pairs (0,last), (last,last-1) … (1,0); each term
        // (x1+x2)(y1-y2) adds up to twice the signed area, and a closed ring's duplicate pair
        // contributes zero.
        for (int i = worldMapPoints.size() - 1, j = 0; i >= 0; j = i--) {
            Point firstPoint = worldMapPoints.get(j);
            Point secondPoint = worldMapPoints.get(i);

            double x1 = firstPoint.getX();
            double y1 = firstPoint.getY();

            double x2 = secondPoint.getX();
            double y2 = secondPoint.getY();

            result += (x1 + x2) * (y1 - y2);
        }

        // The results are in MapPoints, we need to convert them to meters
        return Math.abs(0.5d * result / Math.pow(MapPointUtil.mapPointsPerMeter(startingPoint.getLatitude(), 21), 2));
    }

    /**
     * Treats A1–A2 and B1–B2 as segments in getPoint2D coordinates; a and b are the parametric
     * positions of the crossing along each, and both must lie in [0,1], endpoints included.
     */
    public static boolean checkForLineIntersection(LatLng latLngA1, LatLng latLngA2, LatLng latLngB1, LatLng latLngB2) {
        Point a1 = latLngA1.getPoint2D();
        Point a2 = latLngA2.getPoint2D();

        Point b1 = latLngB1.getPoint2D();
        Point b2 = latLngB2.getPoint2D();

        double denominator = (a2.getX() - a1.getX()) * (b2.getY() - b1.getY()) - (a2.getY() - a1.getY()) * (b2.getX() - b1.getX());

        // If the denominator is 0, the lines are parallel
        if (denominator == 0) {
            // Collinear segments also yield a zero denominator, so overlapping ones report false.
            return false;
        }

        double a = ((a1.getY() - b1.getY()) * (b2.getX() - b1.getX()) - (a1.getX() - b1.getX()) * (b2.getY() - b1.getY())) / denominator;
        double b = ((a1.getY() - b1.getY()) * (a2.getX() - a1.getX()) - (a1.getX() - b1.getX()) * (a2.getY() - a1.getY())) / denominator;

        return !(a < 0 || a > 1 || b < 0 || b > 1);
    }

    /**
     * Spherical destination formula: heading is degrees clockwise from north (cos(heading) drives
     * the latitude change), distance shares EARTH_RADIUS's unit; the returned longitude is not
     * wrapped into [-180,180).
     */
    public static LatLng computeOffset(LatLng from, double heading, double distance) {
        distance /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLatitude = Math.toRadians(from.getLatitude());
        double fromLongitude = Math.toRadians(from.getLongitude());
        double cosDistance = Math.cos(distance);
        double sinDistance = Math.sin(distance);
        double sinFromLatitude = Math.sin(fromLatitude);
        double cosFromLatitude = Math.cos(fromLatitude);
        double sinLatitude = cosDistance * sinFromLatitude + sinDistance * cosFromLatitude * Math.cos(heading);
        double dLongitude = Math.atan2(
                Math.sin(heading) * sinDistance * cosFromLatitude,
                cosDistance - sinFromLatitude * sinLatitude);
        return new LatLng(Math.toDegrees(Math.asin(sinLatitude)), Math.toDegrees(fromLongitude + dLongitude));
    }

    public static LatLng convert2DToLatLng(Point point) {
        return convert2DToLatLng(point, MERCATOR_ZOOM_LEVEL);
    }

    public static Point convertLatLngTo2D(LatLng latLng) {
        return convertLatLngTo2D(latLng, MERCATOR_ZOOM_LEVEL);
    }

    /**
     * Sum of absolute degree differences, not a distance; e.g. (1,2) to (3,1) gives 2+1 = 3.
     */
    public static double differenceBetweenLatLng(LatLng from, LatLng to) {
        double latDifference = Math.abs(from.getLatitude() - to.getLatitude());
        double lngDifference = Math.abs(from.getLongitude() - to.getLongitude());
        return latDifference + lngDifference;
    }

    /**
     * Haversine formula: a is the squared half-chord, c the central angle in radians, scaled by
     * EARTH_RADIUS.
     */
    public static double distanceBetweenLatLng(LatLng from, LatLng to) {
        double latDiff = Math.toRadians(to.getLatitude() - from.getLatitude());
        double longDiff = Math.toRadians(to.getLongitude() - from.getLongitude());

        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude())) * Math.sin(longDiff / 2) * Math.sin(longDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }

    public static double distanceBetweenPoints(Point first, Point second) {
        double deltaX = first.getX() - second.getX();
        double deltaY = first.getY() - second.getY();
        return Math.sqrt(Math.pow(deltaX, 2.0) + Math.pow(deltaY, 2.0));
    }

    /**
     * Appends the same first LatLng object to the caller's list, so the list must be mutable and
     * non-empty.
     */
    public static void ensurePolygonIsClosed(List<LatLng> polygonPoints) {
        if (!isPolygonClosed(polygonPoints)) {
            polygonPoints.add(polygonPoints.get(0));
        }
    }

    /**
     * Initial great-circle bearing in degrees, wrapped into [-180,180), with 0 meaning north.
     */
    public static double getBearingBetweenLatLng(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.getLatitude());
        double fromLng = Math.toRadians(from.getLongitude());
        double toLat = Math.toRadians(to.getLatitude());
        double toLng = Math.toRadians(to.getLongitude());
        double dLng = toLng - fromLng;
        double heading = Math.atan2(
                Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat)
                        * Math.cos(toLat) * Math.cos(dLng));
        return wrap(Math.toDegrees(heading), -180, 180);
    }

    /**
     * Signed difference in (-180,180]: 350 and 10 give 340, folded to 340-360 = -20; 10 and 350
     * give -340, folded to 360-340 = 20.
     */
    public static double getClockWiseBearingDifference(double firstBearing, double secondBearing) {
        double result = firstBearing - secondBearing;
        double absResult = Math.abs(result);
        if (absResult > 180) {
            if (firstBearing > secondBearing) {
                result = absResult - 360;
            } else {
                result = 360 - absResult;
            }
        } else if (absResult == 180) {
            // Exactly half a turn is always reported as +180, whichever argument is larger.
            result = absResult;
        }
        return result;
    }

    /**
     * Returns the foot of the perpendicular from p onto the infinite line through lineStart and
     * lineEnd, using the line form ax+by+c=0; coincident endpoints make the divisor zero.
     */
    public static Point getLineIntersectionPoint(Point p, Point lineStart, Point lineEnd) {
        // Given two points defining a first line and another point (the perpendicular passing through point defines the second line)

        double a = lineEnd.getY() - lineStart.getY();
        double b = -(lineEnd.getX() - lineStart.getX());
        double c = lineEnd.getX() * lineStart.getY() - lineEnd.getY() * lineStart.getX();

        double x = ((p.getX() * b - p.getY() * a) * b - a * c) / (a * a + b * b);
        double y = (a * (-b * p.getX() + p.getY() * a) - b * c) / (a * a + b * b);

        return new Point(x, y);
    }

    public static double getMetersPerPixel(double latitude) {
        return getMetersPerPixel(latitude, MERCATOR_ZOOM_LEVEL);
    }

    /**
     * Latitude/longitude box test, used as a quick reject before the ray cast; ±360 sentinels lie
     * outside any valid degree so the first vertex replaces them, and an empty list leaves min
     * above max so every point fails.
     */
    private static boolean isInBoundingRectangle(LatLng point, List<LatLng> polygon) {
        double minLat = 360;
        double maxLat = -360;
        double maxLng = -360;
        double minLng = 360;

        for (int i = 0; i < polygon.size(); ++i) {
            minLat = Math.min(minLat, polygon.get(i).getLatitude());
            maxLat = Math.max(maxLat, polygon.get(i).getLatitude());
            minLng = Math.min(minLng, polygon.get(i).getLongitude());
            maxLng = Math.max(maxLng, polygon.get(i).getLongitude());
        }

        if (point.getLatitude() < minLat || point.getLatitude() > maxLat) {
            return false;
        }

        if (point.getLongitude() > maxLng || point.getLongitude() < minLng) {
            return false;
        }

        return true;
    }

    /**
     * Even-odd ray cast in getPoint2D coordinates; the input list is closed in place first, so
     * callers see an extra vertex when it was open.
     */
    public static boolean isInPolygon(LatLng latLng, List<LatLng> polygonPoints) {
        ensurePolygonIsClosed(polygonPoints);

        if (!isInBoundingRectangle(latLng, polygonPoints)) {
            return false;
        }

        Point point2D = latLng.getPoint2D();
        Point polygonPoint1;
        Point polygonPoint2;
        boolean inPolygon = false;

        for (int i = 0, j = polygonPoints.size() - 1; i < polygonPoints.size(); j = i++) {
            polygonPoint1 = polygonPoints.get(i).getPoint2D();
            polygonPoint2 = polygonPoints.get(j).getPoint2D();

            // An edge counts when its endpoints lie on opposite sides of the point's y and the
            // edge crosses that horizontal line to the right of the point; the straddle check
            // guarantees the two y values differ, so the division is safe.
            if (((polygonPoint1.getY() > point2D.getY()) != (polygonPoint2.getY() > point2D.getY())) && (point2D.getX() < (polygonPoint2.getX() - polygonPoint1.getX()) * (point2D.getY() - polygonPoint1.getY()) / (polygonPoint2.getY() - polygonPoint1.getY()) + polygonPoint1.getX())) {
                inPolygon = !inPolygon;
            }
        }

        return inPolygon;
    }

    /**
     * Bounds are inclusive and compared directly, so a box with west greater than east matches no
     * point.
     */
    public static boolean isLatLngInBounds(LatLng test, double south, double west, double north, double east) {
        return test.getLatitude() >= south && test.getLatitude() <= north && test.getLongitude() >= west && test.getLongitude() <= east;
    }

    /**
     * Tests only that the point falls inside the box spanned by the two endpoints on both axes; it
     * does not check that the point is collinear with them.
     */
    public static boolean isPointOnLine(final Point point, final Point lineStart, final Point lineEnd) {
        if (lineStart.getX() <= point.getX() && lineEnd.getX() >= point.getX() || lineStart.getX() >= point.getX() && lineEnd.getX() <= point.getX()) {
            if (lineStart.getY() <= point.getY() && lineEnd.getY() >= point.getY()) {
                return true;
            } else if (lineStart.getY() >= point.getY() && lineEnd.getY() <= point.getY()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPolygonClosed(List<LatLng> polygonPoints) {
        // Relies on LatLng.equals; an empty list throws from get(0).
        return polygonPoints.get(0).equals(polygonPoints.get(polygonPoints.size() - 1));
    }

    public static int rssiForDistance(double distance, double strength) {
        double result = Math.pow(distance, 0.1) * Math.abs(strength);
        // At or below 1 the positive product is returned rounded; above it the result is negated
        // and rescaled from distance; distance 0 gives a product of 0 and takes the first branch.
        return result <= 1 ? (int) DoubleUtil.round(result, 0) : (int) DoubleUtil.round(-(Math.abs(strength) * (Math.pow(((distance - 0.111) / 0.89976), 0.12971009793112392))), 0);

    }

    /**
     * Returns degrees unchanged inside [start,end), otherwise shifts it by whole periods:
     * wrap(190,-180,180) gives mod(370,360)-180 = -170.
     */
    public static double wrap(double degrees, double start, double end) {
        return degrees >= start && degrees < end ? degrees : (mod(degrees - start, end - start) + start);
    }

    public static double mod(double x, double y) {
        // Java's % keeps the dividend's sign, so adding y and taking % again gives a result in
        // [0,y) for positive y: mod(-10,360) is 350.
        return (x % y + y) % y;
    }

    /**
     * Inverse of convertLatLngTo2D at the same zoom; each step halves or doubles the coordinate
     * span.
     */
    public static LatLng convert2DToLatLng(Point point, float zoom) {
        double lng = (point.getX() * Math.PI) / (Math.pow(2, zoom) * 128 * 0.01745329252) - 179.9999999994152;
        double lat = (2 * Math.atan(Math.exp(Math.PI - ((point.getY() * Math.PI) / (Math.pow(2, zoom) * 128)))) - 0.5 * Math.PI) * 1 / 0.01745329252;
        return new LatLng(lat, lng);
    }

    public static Point convertLatLngTo2D(LatLng latLng, float zoom) {
        double x = Math.pow(2.0, zoom) * 40.74366543152521 * ((latLng.getLongitude() * 0.01745329252) + Math.PI);
        // y decreases as latitude rises, so north is toward smaller y; at ±90 the tangent diverges
        // and y becomes infinite.
        double y = Math.pow(2.0, zoom) * 40.74366543152521 * (Math.PI - Math.log(Math.tan((latLng.getLatitude() * 0.01745329252) / 2 + Math.PI / 4)));
        return new Point(x, y);
    }

    public static double getMetersPerPixel(double latitude, float zoomLevel) {
        // Cosine of latitude times circumference over 256·2^zoom pixels; at the equator and zoom
        // 18 that is 40075017/67108864 ≈ 0.597.
        return Math.cos(latitude * (Math.PI / 180)) * (2 * Math.PI * 6378137 / (256 * Math.pow(2, zoomLevel)));
    }
}
