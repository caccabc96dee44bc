/*
 * Maps the ratio of a value to an integer divisor onto a piecewise power curve, and the short
 * overload fills in fixed coefficients.
 */
package curve;

public class DecayCurve {

    public static double compute(int param, double sensibleDistanceFilter, double sensibleDistanceFilterMax, double sensibleDistanceFilterMin, double sensibleDistanceFilterSteepness) {
        double x = sensibleDistanceFilter * 1.0 / param;
        // With the default coefficients, x=0.5 gives 0.5^10, about 0.00098, and x=1 gives
        // 0.89976+0.111=1.01076.
        return (x < 1.0) ? Math.pow(x, 10.0) : sensibleDistanceFilterMax * Math.pow(x, sensibleDistanceFilterMin) + sensibleDistanceFilterSteepness;
    }

    public static double compute(int param, double sensibleDistanceFilter) {
        return DecayCurve.compute(param, sensibleDistanceFilter, 0.89976, 7.7095, 0.111);
    }
}
