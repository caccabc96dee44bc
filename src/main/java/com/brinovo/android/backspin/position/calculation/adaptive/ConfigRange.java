/*
 * Maps an input value onto an output range. The value's place within the active window
 * [activeMinRange, activeMaxRange] becomes a factor clamped to 0..1. The interpolator reshapes
 * that factor, and the result is scaled between lowRange and highRange. Instances are
 * Serializable, but the transient interpolator comes back as linear on first use after
 * deserialization.
 */
package com.brinovo.android.backspin.position.calculation.adaptive;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

import java.io.Serializable;

public class ConfigRange implements Serializable {

    private double lowRange;
    private double highRange;
    private double activeMinRange;
    private double activeMaxRange;
    /**
     * Transient because TimeInterpolator implementations need not be serializable, so a custom
     * curve does not survive serialization.
     */
    private transient TimeInterpolator interpolator;

    public ConfigRange(double lowRange,
                       double highRange,
                       double activeMinRange,
                       double activeMaxRange) {
        this(lowRange, highRange, activeMinRange, activeMaxRange, new LinearInterpolator());
    }

    public ConfigRange(double lowRange,
                       double highRange,
                       double activeMinRange,
                       double activeMaxRange,
                       TimeInterpolator interpolator) {
        this.lowRange = lowRange;
        this.highRange = highRange;
        this.activeMinRange = activeMinRange;
        this.activeMaxRange = activeMaxRange;
        this.interpolator = interpolator;
    }

    /**
     * Values below the window give 0 and values above it give 1; with min 2, max 10 and value 6
     * the factor is (6-2)/8 = 0.5.
     */
    public double getActiveFactor(double value) {
        if (value < activeMinRange) return 0.0;
        else if (value > activeMaxRange) return 1.0;
        else {
            double range = activeMaxRange - activeMinRange;
            return (value - activeMinRange) / range;
        }
    }

    public double getActiveMaxRange() {
        return activeMaxRange;
    }

    public double getActiveMinRange() {
        return activeMinRange;
    }

    public double getHighRange() {
        return highRange;
    }

    public double getInterpolatedValue(double value) {
        if (interpolator == null) interpolator = new LinearInterpolator();
        double interpolationRatio = interpolator.getInterpolation((float) getActiveFactor(value));
        // With low 0, high 100 and a ratio of 0.5 this gives 50; Math.round makes every result a
        // whole number even though the type is double.
        return Math.round(lowRange + (highRange - lowRange) * interpolationRatio);
    }

    public double getLowRange() {
        return lowRange;
    }
}
