package com.brinovo.android.backspin.common.utils;

import com.brinovo.android.backspin.common.model.position.GroundDistance;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.position.OpenGlPoint;
import com.brinovo.android.backspin.common.model.position.Ray;
import com.brinovo.android.backspin.common.model.position.ScreenPoint;
import com.brinovo.android.backspin.common.model.position.Vector3D;
import com.brinovo.android.backspin.common.model.position.WorldMapPoint;
import com.brinovo.android.backspin.common.utils.math.Matrix;
import com.brinovo.android.backspin.common.utils.math.MatrixMathematics;
import com.brinovo.android.backspin.common.utils.math.NoSquareException;

/**
 * Utility class to convert different coordinate systems into regarding coordinates.
 */
public class MapPointUtil {

    public static final double DEG_TO_RAD_CONST = 0.017453292519943295;
    /**
     * Equals π/128, the reciprocal of HALF_DIMENSION_PI: 0.02454 × 40.74 ≈ 1.
     */
    public static final double HALF_DIMENSION_PI_INVERSE = 0.02454369260617026;
    public static final double FIELD_OF_VIEW_DEG = 45.0;
    /**
     * Equals WORLD_DIMENSION / (2π) = 256 / 6.2832 ≈ 40.74 points per radian at zoom 0. These
     * constants are fixed literals, so changing one does not update the others.
     */
    public static final double HALF_DIMENSION_PI = 40.74366543152521;
    /**
     * Half of FIELD_OF_VIEW_DEG in radians: 22.5 × π/180 ≈ 0.3927.
     */
    public static final double HALF_FIELD_OF_VIEW_RADIANS = 0.39269908169872414;
    public static final double WORLD_DIMENSION = 256.0;

    /**
     * Converts a point on the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} into a {@link LatLng} by using the mercator
     * projection and zoom factor.
     *
     * @param worldMapPoint a point on the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} which shall be converted.
     * @param zoomFactor    of the map which is underlying the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} representation.
     * @return {@link LatLng} instance which represents the geo coordinates belonging to the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT}.
     */
    public static LatLng worldMapPointToLatLng(WorldMapPoint worldMapPoint, double zoomFactor) {
        // x maps to longitude and y to latitude, but LatLng takes latitude first.
        double longitude = mapXToLongitude(worldMapPoint.getX(), zoomFactor);
        double latitude = mapYToLatitude(worldMapPoint.getY(), zoomFactor);

        return new LatLng(latitude, longitude);
    }

    /**
     * Converts a coordinate represented by {@link LatLng} into a {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} coordinate.
     *
     * @param latLng     {@link LatLng} instance which will be converted into the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} representation.
     * @param zoomFactor of the map which is underlying the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT} representation.
     * @return point on the {@link com.brinovo.android.backspin.common.model.position.MapPoint.MapPointType#WORLD_MAP_POINT}.
     */
    public static WorldMapPoint latLngToWorldMapPoint(LatLng latLng, double zoomFactor) {
        double mapX = longitudeToMapX(latLng.getLongitude(), zoomFactor);
        double mapY = latitudeToMapY(latLng.getLatitude(), zoomFactor);

        return new WorldMapPoint(mapX, mapY);
    }

    public static OpenGlPoint latLngToOpenGlPoint(WorldMapPoint mapCenter, LatLng pointToProjection, double zoom) {
        WorldMapPoint worldMapPoint = latLngToWorldMapPoint(pointToProjection, zoom);
        return worldMapPointToOpenGlPoint(mapCenter, worldMapPoint);
    }

    /**
     * Projects the nearby point perpendicularly onto the line through the two line points.
     */
    public static WorldMapPoint findIntersection(WorldMapPoint nearbyPoint, WorldMapPoint linePointOne, WorldMapPoint linePointTwo) {
        // Writes the line as A·x + B·y + C = 0 through both points. Example: line (0,0)-(2,0) and
        // nearby point (1,5) give (1,0).
        double A = linePointTwo.getY() - linePointOne.getY();
        double B = -(linePointTwo.getX() - linePointOne.getX());
        double C = linePointTwo.getX() * linePointOne.getY() - linePointTwo.getY() * linePointOne.getX();

        double x = nearbyPoint.getX();
        double y = nearbyPoint.getY();

        double D = (-B * x + A * y);

        // If the two line points coincide this is 0, and the result is NaN or infinite. The foot
        // may lie outside the segment.
        double nenner = A * A + B * B;
        double zX = ((x * B - y * A) * B - A * C) / nenner;
        double zY = (A * D - B * C) / nenner;
        return new WorldMapPoint(zX, zY);
    }

    /**
     * Converts a point on the screen into the corresponding world map point, taking the camera position,
     * pitch and yaw into account.
     *
     * @param zoom         scale between world map points and the camera coordinate system.
     * @param screenP      the {@link ScreenPoint} which shall be converted.
     * @param centerWm     world map point used as origin of the camera coordinate system.
     * @param center       always the center of the current map.
     * @param latitude     latitude used to calculate the meters per map point.
     * @param screenCenter the screen dimensions.
     * @param scaleValue   always the current map zoom.
     * @param pitch        always the camera pitch. (The angle between the camera frustum and the perpendicular of the map.)
     * @param yaw          the rotation of the map as rad
     * @return corresponding absolute world map point on the map.
     */
    public static WorldMapPoint screenPointToWorldMapPoint(double zoom, ScreenPoint screenP, WorldMapPoint centerWm,
                                                           WorldMapPoint center, double latitude, ScreenPoint screenCenter,
                                                           double scaleValue, double pitch, double yaw) {


        // xG and yG are the camera offset from centerWm with the sign flipped, and xG, yG and zG
        // are all divided by zoom to undo the scaling in globalCameraMapPoint.
        Vector3D globalCamera = globalCameraMapPoint(zoom, center, latitude, scaleValue, yaw, pitch);
        double xG = -(globalCamera.getX() - centerWm.getX()) / zoom;
        double yG = -(globalCamera.getY() - centerWm.getY()) / zoom;
        double zG = globalCamera.getZ() / zoom;


        double mapPointsPerMeter = MapPointUtil.mapPointsPerMeter(latitude, scaleValue);
        // Half the screen height in meters times cot(22.5°) ≈ 2.414. Example: height 1000 and 2
        // points per meter give 250 × 2.414 ≈ 603.6.
        double screenToPointRatio = ((screenCenter.getY() / mapPointsPerMeter) * 0.5 * Math.cos(HALF_FIELD_OF_VIEW_RADIANS)
                / Math.sin(HALF_FIELD_OF_VIEW_RADIANS));

        // Screen coordinates are taken relative to the screen center, then turned into meters.
        double xS = screenP.getX() - 0.5 * screenCenter.getX();
        double yS = screenP.getY() - 0.5 * screenCenter.getY();

        xS = xS / mapPointsPerMeter;
        yS = yS / mapPointsPerMeter;

        Vector3D screenPointD = calculateDVectorFrom(xS, yS, screenToPointRatio, Math.sin(pitch), Math.cos(pitch), Math.sin(yaw), Math.cos(yaw), xG, yG, zG);

        Vector3D screenPointWorldMapPoint = calculateXAndYFrom(screenPointD.getX(), screenPointD.getY(), screenPointD.getZ(),
                Math.sin(pitch), Math.cos(pitch), Math.sin(yaw), Math.cos(yaw), xG, yG, zG);


        //=============== Berechnung mittels Virtueller Linie:

        double x = 0.0;
        // With pitch 0 the correction stays 0. Dividing by tan(π/2 − pitch) equals multiplying by
        // tan(pitch). A NaN is reset to 0 so the result stays finite.
        if (pitch != 0) {
            x = screenPointWorldMapPoint.getZ() / Math.tan(Math.PI / 2 - pitch);
            if (Double.isNaN(x)) {
                x = 0.0;
            }
        }

        double y = 0.0;
        if (pitch != 0) {
            y = -zG / Math.tan(Math.PI / 2 - pitch);
            if (Double.isNaN(y)) {
                y = 0.0;
            }
        }



        double deltaYG = y - x;
        // Shifts by y − x along the view direction given by −yaw.
        double pointRecalcX = screenPointWorldMapPoint.getX() + Math.sin(-yaw) * deltaYG;
        double pointRecalcY = screenPointWorldMapPoint.getY() + Math.cos(-yaw) * deltaYG;

        //=============== Map Points To World Map Point


        double corresPointX = center.getX() + (pointRecalcX - xG) * zoom;
        // y is negated because world map y runs opposite to the camera frame's y.
        double corresPointY = center.getY() + (-(pointRecalcY - yG) * zoom);

        return new WorldMapPoint(corresPointX, corresPointY);

    }

    /**
     * h is the camera distance, k = h·cos(pitch) its altitude and l = h·|sin(pitch)| its ground
     * distance. Pitch 0 gives l = 0, and negative pitch gives the same l as positive.
     */
    public static GroundDistance cameraGroundDistance(double latitude, double scaleValue, double pitch) {
        double h = MapPointUtil.getMetersAboveGround(latitude, scaleValue);

        double k = Math.cos(pitch) * h;
        double l = Math.sqrt(Math.pow(h, 2) - Math.pow(k, 2));

        return new GroundDistance(l, k);
    }

    /**
     * Takes yaw before pitch, unlike screenPointToWorldMapPoint.
     */
    public static Vector3D globalCameraMapPoint(double zoom, WorldMapPoint center, double latitude, double scaleValue,
                                                double yaw, double pitch) {

        GroundDistance groundDistance = MapPointUtil.cameraGroundDistance(latitude, scaleValue, pitch);
        double n = groundDistance.getDistance() * zoom;

        // Offsetting by yaw − π puts the camera behind the center. Yaw 0 gives the same x and y
        // increased by n.
        double angle = (yaw - Math.PI);

        double o = (n * Math.sin(angle));
        double cXG = center.getX() - o;

        double cYG = center.getY() - (groundDistance.getDistance() * zoom * (Math.cos(angle)));

        double zG = (groundDistance.getAltitude() * zoom);

        return new Vector3D(cXG, cYG, zG);
    }

    public static double mapPointsPerMeter(double latitude, double scaleValue) {
        return 1.0 / metersPerMapPoint(latitude, scaleValue);
    }

    /**
     * Shrinks with cos(latitude) and halves with each scale step. At ±90° it is 0, so
     * mapPointsPerMeter becomes infinite.
     */
    public static double metersPerMapPoint(double latitude, double scaleValue) {
        return Math.cos(latitude * DEG_TO_RAD_CONST) * 2.0 * Math.PI * 6378137.0 / (Math.pow(2.0, scaleValue) * WORLD_DIMENSION);
    }

    public static double getMetersAboveGround(double latitude, double scaleValue) {
        return Math.cos(latitude * DEG_TO_RAD_CONST) * 40075016.68557849 / Math.pow(2, scaleValue);
    }

    /**
     * sin and cos belong to the pitch, sin1 and cos1 to the yaw.
     */
    private static Vector3D calculateDVectorFrom(double xS, double yS, double straightLineAtCamera, double sin, double cos, double sin1, double cos1, double xG, double yG, double zGLineStart) {


        double[][] pitchRotation = new double[3][3];
        pitchRotation[0][0] = 1;
        pitchRotation[0][1] = 0;
        pitchRotation[0][2] = 0;
        pitchRotation[1][0] = 0;
        pitchRotation[1][1] = cos; //cos
        pitchRotation[1][2] = sin; //sin
        pitchRotation[2][0] = 0;
        pitchRotation[2][1] = -sin; //-sin
        pitchRotation[2][2] = cos; //cos


        Matrix mPitchRotation = new Matrix(pitchRotation);

        double[][] yawRotation = new double[3][3];
        yawRotation[0][0] = cos1;   //cos
        yawRotation[0][1] = sin1;   //sin
        yawRotation[0][2] = 0;
        yawRotation[1][0] = -sin1;   //-sin
        yawRotation[1][1] = cos1;   //cos
        yawRotation[1][2] = 0;
        yawRotation[2][0] = 0;
        yawRotation[2][1] = 0;
        yawRotation[2][2] = 1;

        Matrix mYawRotation = new Matrix(yawRotation);
        Matrix rotationMatrix = MatrixMathematics.multiply(mPitchRotation, mYawRotation);

        Matrix inverseRotation;
        try {
            inverseRotation = MatrixMathematics.inverse(rotationMatrix);
        } catch (NoSquareException e) {
            e.printStackTrace();
            return null;
        }

        // DKameraRechts
        double rOne = inverseRotation.getValueAt(2, 0);
        double rTwo = inverseRotation.getValueAt(2, 1);
        double rThree = inverseRotation.getValueAt(2, 2);

        double nenner = straightLineAtCamera * (rOne - rThree);
        double zaehlerOne = straightLineAtCamera * straightLineAtCamera;


        double nOne = yS * zGLineStart / nenner;
        double nTwo = yS * xS / (zaehlerOne * (1 - (rThree / rOne)));
        double divisorRightSide = 1 - rTwo * yS / nenner;
        double resultDKameraRechts = (nTwo + nOne) / divisorRightSide;

        double dKameraRechts = resultDKameraRechts;

        // Equals straightLineAtCamera * dKameraRechts / yS, written without dividing by yS.
        double dCameraTop = straightLineAtCamera * (xS / (zaehlerOne * (1 - (rThree / rOne))) + zGLineStart / nenner) / divisorRightSide;

        //DKameraOben
        double dKameraOben = -(xS / straightLineAtCamera) * dCameraTop;

        return new Vector3D(dKameraOben, dKameraRechts, dCameraTop);
    }

    private static Vector3D calculateXAndYFrom(double dCamera1, double dCamera2, double dCamera3, double sin, double cos, double sin1, double cos1, double xG, double yG, double zG) {

        //pitch Rotation
        double[][] pitchRotation = new double[3][3];
        pitchRotation[0][0] = 1;
        pitchRotation[0][1] = 0;
        pitchRotation[0][2] = 0;
        pitchRotation[1][0] = 0;
        pitchRotation[1][1] = cos; //cos
        pitchRotation[1][2] = sin; //sin
        pitchRotation[2][0] = 0;
        pitchRotation[2][1] = -sin; //-sin
        pitchRotation[2][2] = cos; //cos

        Matrix mPitchRotation = new Matrix(pitchRotation);

        double[][] yawRotation = new double[3][3];
        yawRotation[0][0] = cos1;   //cos
        yawRotation[0][1] = sin1;   //sin
        yawRotation[0][2] = 0;
        yawRotation[1][0] = -sin1;   //-sin
        yawRotation[1][1] = cos1;   //cos
        yawRotation[1][2] = 0;
        yawRotation[2][0] = 0;
        yawRotation[2][1] = 0;
        yawRotation[2][2] = 1;

        Matrix mYawRotation = new Matrix(yawRotation);

        Matrix rotationMatrix = MatrixMathematics.multiply(mPitchRotation, mYawRotation);

        Matrix inverseOfRotationMatrix;
        try {
            inverseOfRotationMatrix = MatrixMathematics.inverse(rotationMatrix);
        } catch (NoSquareException e1) {
            e1.printStackTrace();
            inverseOfRotationMatrix = null;
        }

        //Vektor Globaler Kamerapunkt
        double[][] globalCameraPoint = new double[3][1];
        globalCameraPoint[0][0] = xG;
        globalCameraPoint[1][0] = yG;
        globalCameraPoint[2][0] = zG;
        Matrix mGlobalCamera = new Matrix(globalCameraPoint);

        // Moves the camera vector into the camera frame, adds the direction there, then turns the
        // sum back with the inverse.
        Matrix rotatedG = MatrixMathematics.multiply(rotationMatrix, mGlobalCamera);

        //Vektor D Kamera
        double[][] dCameraCoord = new double[3][1];
        dCameraCoord[0][0] = rotatedG.getValueAt(0, 0) + dCamera1;
        dCameraCoord[1][0] = rotatedG.getValueAt(1, 0) + dCamera2;
        dCameraCoord[2][0] = rotatedG.getValueAt(2, 0) + dCamera3;
        Matrix mDCamera = new Matrix(dCameraCoord);

        Matrix rotatedX = MatrixMathematics.multiply(inverseOfRotationMatrix, mDCamera);

        double xWCS = rotatedX.getValueAt(0, 0);
        double yWCS = rotatedX.getValueAt(1, 0);
        double zWCS = rotatedX.getValueAt(2, 0);

        return new Vector3D(xWCS, yWCS, zWCS);

    }


    public static Ray calculateRay(ScreenPoint screenCenter, WorldMapPoint centerWm, ScreenPoint screenP, Vector3D globalCamera,
                                   WorldMapPoint center, Double latitude, Float scaleValue, Double yaw, Double pitch) {

        // Boxed arguments throw if null. scaleValue is narrowed to float.
        WorldMapPoint eventWorldMapPoint = MapPointUtil.screenPointToWorldMapPoint(21.0, screenP, centerWm, center,
                latitude, screenCenter, scaleValue.floatValue(), pitch, yaw);

        OpenGlPoint testPointOpenGl = MapPointUtil.worldMapPointToOpenGlPoint(centerWm, eventWorldMapPoint);

        Vector3D eventPoint = new Vector3D(testPointOpenGl.getX(), -testPointOpenGl.getY(), 0.0);
        Vector3D eventPointGlobal = new Vector3D(eventPoint.getX() - globalCamera.getX(), eventPoint.getY() - globalCamera.getY(), eventPoint.getZ() - globalCamera.getZ());

        // This works out to eventPoint itself, so the ray runs from the camera to the event point.
        Vector3D cameraPoint = new Vector3D(globalCamera.getX() + eventPointGlobal.getX(), globalCamera.getY() + eventPointGlobal.getY(), globalCamera.getZ() + eventPointGlobal.getZ());
        Ray ray = new Ray(globalCamera, cameraPoint);
        return ray;
    }

    /**
     * Converts geo coordinates represented by {@link LatLng} into a regarding coordinate on the mercator projection.
     * It therefore calculates the y position within the mercator projection by a mathematical approximation, multiplies
     * this value with the zoom factor and returns it.
     *
     * @param latitude in Degree.
     * @param zoom     always the current zoom
     */
    public static double latitudeToMapY(double latitude, double zoom) {
        // Mercator y: ln(tan(lat/2 + π/4)). Latitude 0 gives 40.74 × π = 128 at zoom 0. y grows
        // southward, and −90° gives infinity.
        double latInRadians = DEG_TO_RAD_CONST * latitude * 0.5 + 0.25 * Math.PI;
        double sineLat = Math.log(Math.tan(latInRadians));
        double mapY = Math.pow(2.0, zoom) * HALF_DIMENSION_PI * (Math.PI - sineLat);
        return mapY;
    }

    /**
     * Converts geo coordinates represented by {@link LatLng} into a regarding coordinate on the mercator projection.
     * It therefore calculates the x position within the mercator projection by a mathematical approximation, multiplies
     * this value with the zoom factor and returns it.
     *
     * @param longitude in Degree.
     * @param zoom      always the current zoom
     */
    public static double longitudeToMapX(double longitude, double zoom) {
        // Longitude −180 gives 0, 0 gives 128 and 180 gives 256 at zoom 0. Each zoom step doubles
        // the value.
        double mapX = Math.pow(2.0, zoom) * HALF_DIMENSION_PI * (DEG_TO_RAD_CONST * longitude + Math.PI);

        return mapX;
    }

    public static double mapYToLatitude(double mapY, double zoom) {
        // Inverse of latitudeToMapY: mapY 128 at zoom 0 gives 2·atan(1) − π/2 = 0.
        double latInRadians = 2 * Math.atan(Math.exp(Math.PI - (mapY / (Math.pow(2.0, zoom))) * HALF_DIMENSION_PI_INVERSE)) - 0.5 * Math.PI;
        double latInDegrees = latInRadians / DEG_TO_RAD_CONST;
        return latInDegrees;
    }

    public static double mapXToLongitude(double mapX, double zoom) {
        // Inverse of longitudeToMapX: 128 at zoom 0 gives 180 − 180 = 0.
        double d = (mapX * HALF_DIMENSION_PI_INVERSE) / ((Math.pow(2.0, zoom)) * DEG_TO_RAD_CONST) - 180.0;

        return d;
    }

    public static boolean mapPointIsOnLine(double lineError, WorldMapPoint testPoint, WorldMapPoint startPoint, WorldMapPoint endPoint) {

        double length_A = testPoint.distanceTo(startPoint);
        double length_B = testPoint.distanceTo(endPoint);

        double length_L = startPoint.distanceTo(endPoint);

        // A + B equals L only on the segment, so points beyond the ends fail. Example: (5,1)
        // against (0,0)-(10,0) is off by 0.198 and needs a lineError above 1.98.
        return (Math.abs(length_L - (length_A + length_B)) < lineError * 0.1);
    }

    /**
     * zoomLevel scales the camera offsets, while zoom drives the Mercator projection of latLng.
     */
    public static ScreenPoint latLngToScreenPoint(ScreenPoint screenCenter, double zoomLevel, WorldMapPoint centerWm, LatLng latLng, WorldMapPoint mapCenter,
                                                  double latitude, double zoom, double scaleValue, double yaw, double pitch) {

        double mapPointsPerMeter = MapPointUtil.mapPointsPerMeter(latitude, scaleValue);

        Vector3D globalCamera = MapPointUtil.globalCameraMapPoint(zoomLevel, mapCenter, latitude, scaleValue, yaw, pitch);
        double xG = -(globalCamera.getX() - centerWm.getX()) / zoomLevel;
        double yG = -(globalCamera.getY() - centerWm.getY()) / zoomLevel;
        double zG = globalCamera.getZ() / zoomLevel;

        WorldMapPoint worldMapPoint = MapPointUtil.latLngToWorldMapPoint(latLng, zoom);

        OpenGlPoint testPointOpenGl = MapPointUtil.worldMapPointToOpenGlPoint(centerWm, worldMapPoint);

        double xWCS = (testPointOpenGl.getX() / zoomLevel) + xG;
        // y is negated to match the camera frame, as in calculateRay.
        double yWCS = -(((testPointOpenGl.getY()) / zoomLevel) + yG);
        double zWCS = -zG;

        //pitch Rotation
        double sin = Math.sin(pitch);
        double cos = Math.cos(pitch);
        double sin1 = Math.sin(yaw);
        double cos1 = Math.cos(yaw);

        double[][] pitchRotation = new double[3][3];
        pitchRotation[0][0] = 1;
        pitchRotation[0][1] = 0;
        pitchRotation[0][2] = 0;
        pitchRotation[1][0] = 0;
        pitchRotation[1][1] = cos; //cos
        pitchRotation[1][2] = sin; //sin
        pitchRotation[2][0] = 0;
        pitchRotation[2][1] = -sin; //-sin
        pitchRotation[2][2] = cos; //cos

        Matrix mPitchRotation = new Matrix(pitchRotation);

        double[][] yawRotation = new double[3][3];
        yawRotation[0][0] = cos1;   //cos
        yawRotation[0][1] = sin1;   //sin
        yawRotation[0][2] = 0;
        yawRotation[1][0] = -sin1;   //-sin
        yawRotation[1][1] = cos1;   //cos
        yawRotation[1][2] = 0;
        yawRotation[2][0] = 0;
        yawRotation[2][1] = 0;
        yawRotation[2][2] = 1;

        Matrix mYawRotation = new Matrix(yawRotation);

        Matrix rotationMatrix = MatrixMathematics.multiply(mPitchRotation, mYawRotation);

        //Vektor Globaler Kamerapunkt
        double[][] globalCameraPoint = new double[3][1];
        globalCameraPoint[0][0] = xWCS;
        globalCameraPoint[1][0] = yWCS;
        globalCameraPoint[2][0] = zWCS;
        Matrix mGlobalCamera = new Matrix(globalCameraPoint);

        Matrix dCameraMatrix = MatrixMathematics.multiply(rotationMatrix, mGlobalCamera);

        double dCameraZ = dCameraMatrix.getValueAt(0, 0);
        double dCameraX = dCameraMatrix.getValueAt(1, 0);
        double dCameraY = dCameraMatrix.getValueAt(2, 0);

        double mapPointsPerMeterReal = mapPointsPerMeter;

        double screenToPointRatio = ((screenCenter.getY() / mapPointsPerMeterReal) * 0.5 * Math.cos(HALF_FIELD_OF_VIEW_RADIANS)
                / Math.sin
                (HALF_FIELD_OF_VIEW_RADIANS));


        double m = dCameraY;

        // Perspective divide by depth. A point at depth 0 gives infinite screen coordinates.
        screenToPointRatio /= m;

        double xS = screenToPointRatio * dCameraZ * mapPointsPerMeterReal;
        double yS = screenToPointRatio * dCameraX * mapPointsPerMeterReal;

        // x is mirrored, then both axes are shifted back to the screen center.
        xS = -xS + (screenCenter.getX() / 2);
        yS = yS + (screenCenter.getY() / 2);

        ScreenPoint screenPoint = new ScreenPoint(xS, yS);

        return screenPoint;
    }

    public static double latitudeToMapY(LatLng point, LatLng mapPointCenter, double zoom) {
        double latitude = point.getLatitude();
        double centerLatitude = mapPointCenter.getLatitude();

        double latitudeFactor = latitudeToMapY(latitude, zoom);
        double centerLatitudeFactor = latitudeToMapY(centerLatitude, zoom);

        double totalLatitude = latitudeFactor - centerLatitudeFactor;

        return totalLatitude;
    }

    public static double longitudeToMapX(LatLng point, LatLng mapPointCenter, double zoom) {
        double longitude = point.getLongitude();
        double centerLongitude = mapPointCenter.getLongitude();

        double longitudeFactor = longitudeToMapX(longitude, zoom);
        double centerLongitudeFactor = longitudeToMapX(centerLongitude, zoom);

        // Center minus point, the reverse of latitudeToMapY's point minus center, so the signs are
        // opposite.
        double totalLongitude = centerLongitudeFactor - longitudeFactor;

        return totalLongitude;
    }

    public static double getWidth(LatLng point, LatLng target, double zoom) {
        //get second point at same Latitude
        LatLng basePoint = new LatLng(point.getLatitude(), target.getLongitude());

        double distance = point.distanceTo(basePoint);
        return distance * zoom;
    }

    public static double getHeight(LatLng point, LatLng target, double zoom) {
        //get second point at same Longitude
        LatLng basePoint = new LatLng(point.getLatitude(), target.getLongitude());

        double distance = target.distanceTo(basePoint);
        return distance * zoom;
    }


    public static OpenGlPoint worldMapPointToOpenGlPoint(WorldMapPoint mapCenterPoint, WorldMapPoint point) {
        // y is not negated here. Callers that need the camera frame negate it themselves.
        return new OpenGlPoint(point.getX() - mapCenterPoint.getX(), point.getY() - mapCenterPoint.getY());
    }
}
