/*
 * A mutable two-dimensional point with value equality on its x and y. Distance is measured through
 * MapUtil, and the point can be converted to a ScreenPoint carrying the same values.
 */
package com.brinovo.android.backspin.common.model.position;

import com.brinovo.android.backspin.common.utils.MapUtil;

import java.io.Serializable;

public class Point implements Serializable {

    protected double mX;
    protected double mY;

    public Point(final double x, final double y) {
        mX = x;
        mY = y;
    }

    public double distanceTo(final Point point) {
        return MapUtil.distanceBetweenPoints(this, point);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain Point.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        Point point = (Point) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // bit-based hashCode.
        if (Double.compare(point.mX, mX) != 0) {
            return false;
        }
        if (Double.compare(point.mY, mY) != 0) {
            return false;
        }

        return true;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(mX);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mY);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public void setX(final double x) {
        mX = x;
    }

    public void setY(final double y) {
        mY = y;
    }

    public ScreenPoint toScreenPoint() {
        // Builds a new ScreenPoint from the current values, so later setX or setY calls on this
        // point do not affect it.
        return new ScreenPoint(mX, mY);
    }

    @Override
    public String toString() {
        return mX + "-" + mY;
    }
}
