package smoothing;

import java.util.LinkedList;

/**
 * Calculates a simple moving average. A few configurable window sizes lead to
 * different results.
 * <ul>
 * <li>The larger the window is, the more smoothing takes place.</li>
 * <li>The larger the window is, the more historic data has to be tracked (memory usage).</li>
 * <li>The smaller the window is, the quicker the filter gets ready after starting. The first filter-result
 * will be equal to the input-value</li>
 * </ul>
 */
public class MovingAverage {

    private LinkedList<Float> window;
    private final int windowSize;

    public MovingAverage(int windowSize) {
        // Sizes below 1 become 1, so each output then equals its input.
        this.windowSize = (windowSize < 1) ? 1 : windowSize;
        window = new LinkedList<>();
    }

    public float filter(float newValue) {
        window.add(newValue);

        // Only one value is added per call, so dropping the single oldest keeps the window at its
        // size.
        if (window.size() > windowSize) {
            window.remove();
        }
        float sum = 0.0F;

        for (float val : window) {
            sum += val;
        }
        // Divides by the current count, so early results average only the values seen so far.
        return sum / window.size();
    }
}
