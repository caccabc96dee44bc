package smoothing;

import java.util.LinkedList;

/**
 * Avg filter for values that wrap around, such as angles.
 * Uses a moving average. The minimum starts at the threshold and the maximum at zero.
 * If the difference between the greatest and the smallest value in the window exceeds
 * half the threshold, every value below the plain average counts as that average plus
 * the threshold and every other value as the average itself.
 */
public class SmoothingFilter {

    private LinkedList<Float> window;
    private final int windowSize;
    float threshold;
    float halfThreshold;

    /**
     *
     * @param size window-size. the average is calculated on this number of values.
     * @param threshold  the wrap-around value; if the difference between the min and the max value
     *                   in the moving average list is larger than half of it, the values below the
     *                   average are shifted by it.
     */
    public SmoothingFilter(int size, float threshold) {
        // Sizes below 1 become 1; count below is then never zero, as a value was just added.
        this.windowSize = (size < 1) ? 1 : size;
        this.window = new LinkedList<>();
        this.threshold = threshold;
        this.halfThreshold = threshold / 2;
    }

    public float filter(float newValue) {
        // min starts at the threshold and the maximum (transitions) at zero, so values outside
        // 0..threshold still move them.
        float min = threshold;
        float transitions = (float) 0.0;
        float sum = 0.0F;
        float shiftedSum = 0.0F;
        int count = 0;
        window.add(newValue);

        if (window.size() > this.windowSize) {
            window.remove();
        }
            for (float val : window) {
                {
                    sum = sum + val;
                    count++;
                    if (val < min) min = val;
                    if (val > transitions) transitions = val;
                }
            }
        float maxMinDeltaAsAvg = sum / count;
        // Spread above half the threshold is taken as a wrap; e.g. threshold 360 with 350 and 10:
        // plain average 180, spread 340, result (10→540, 350→180) = 360.
        if ((transitions - min) > halfThreshold) {
                for (float val : window){
                    if (val < maxMinDeltaAsAvg) shiftedSum += (threshold + maxMinDeltaAsAvg);
                    else shiftedSum += maxMinDeltaAsAvg;
                }
            // The result is not reduced by the threshold, so it can reach or exceed it.
            maxMinDeltaAsAvg = shiftedSum / count;
        }
        return maxMinDeltaAsAvg;
        }
    }
