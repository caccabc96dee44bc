package ch.newvoice.mobicall.util;

public class VectorUtils {

    private VectorUtils() {
    }

    /**
     * The Euclidean length (magnitude) of the vector, e.g. of an acceleration in m/s².
     */
    public static double length(float[] vector) {
        double sum = 0;
        for (float v : vector) {
            sum += (double) v * v;
        }
        return Math.sqrt(sum);
    }
}
