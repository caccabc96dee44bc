/*
 * Holds one navigation instruction: a direction string from the DIRECTION constants, the distance
 * in meters, the turn and next points and, for level changes, the kind of transition. Instances
 * are built either from explicit values or by copying fields from a NavigationInstruction, and the
 * isLevelChange methods classify them from the stored strings.
 */
package com.brinovo.android.backspin.api.navigation;

import navigation.NavigationInstruction;

import com.brinovo.android.backspin.common.model.position.IndoorLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NavigationDirection {

    public static final String DIRECTION_DESTINATION = "DESTINATION";

    public static final String DIRECTION_FORWARD = "FORWARD";
    public static final String DIRECTION_LEFT = "LEFT";
    public static final String DIRECTION_RIGHT = "RIGHT";

    public static final String DIRECTION_BEAR_LEFT = "BEAR_LEFT";

    public static final String DIRECTION_BEAR_RIGHT  = "BEAR_RIGHT";

    public static final String DIRECTION_LEVEL_DOWN = "LEVEL_DOWN";
    public static final String DIRECTION_LEVEL_UP = "LEVEL_UP";

    public static final String DIRECTION_UNKOWN = "UNKNOWN";

    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {}

    private String direction;
    private String levelChangeType;
    private double meters;
    private IndoorLocation nextPoint;
    private IndoorLocation turnPoint;

    /**
     * The interiorAngle argument is not stored, and getInteriorAngle returns 0 regardless of it.
     */
    public NavigationDirection(String direction, String levelChangeType, @Deprecated float interiorAngle, double meters, IndoorLocation turnPoint, IndoorLocation nextPoint) {
        this.direction = direction;
        this.levelChangeType = levelChangeType;
        this.meters = meters;
        this.turnPoint = turnPoint;
        this.nextPoint = nextPoint;
    }

    public String getDirection() {
        return direction;
    }

    public String getLevelChangeType() {
        return levelChangeType;
    }

    @Deprecated
    public float getInteriorAngle() {
        return 0f;
    }

    public double getMeters() {
        return meters;
    }

    public IndoorLocation getNextPoint() {
        return nextPoint;
    }

    public IndoorLocation getTurnPoint() {
        return turnPoint;
    }

    /**
     * A level change is recognised only by the direction string, so LEVEL_UP or LEVEL_DOWN counts
     * even when levelChangeType is null.
     */
    public boolean isLevelChange() {
        return  this.getDirection().equals(DIRECTION_LEVEL_UP) || this.getDirection().equals(DIRECTION_LEVEL_DOWN);
    }

    /**
     * Both conditions must hold. Direction LEVEL_UP with type "stairs" gives true, while direction
     * LEFT with "stairs" gives false. LEVEL_DOWN with "Stairs" also gives false, because the
     * comparison is case-sensitive.
     */
    public boolean isLevelChangeStairs() {
        return this.isLevelChange() && (this.levelChangeType != null && this.levelChangeType.equals("stairs"));
    }

    public boolean isLevelChangeEscalator() {
        return this.isLevelChange() && (this.levelChangeType != null && this.levelChangeType.equals("escalator"));
    }

    public boolean isLevelChangeElevator() {
        return this.isLevelChange() && (this.levelChangeType != null && this.levelChangeType.equals("elevator"));
    }

    /**
     * Takes each value from the instruction's getters at construction time. There is no interior
     * angle to copy, so this form leaves that value out as well.
     */
    public NavigationDirection(NavigationInstruction rawDirection) {
        this.direction = rawDirection.getDirection();
        this.levelChangeType = rawDirection.getLevelChangeType();
        this.meters = rawDirection.getMeters();
        this.nextPoint = rawDirection.getNextPoint();
        this.turnPoint = rawDirection.getTurnPoint();
    }
}
