/*
 * Keeps a level between 0 and 1000 that rises while the state is not stalled and falls when it is.
 * Each step is a power of the counter, capped at 50.
 */
package exposure;

public class ExposureTracker {

    private final double increaseExponent;
    private final double decreaseExponent;
    private double level;

    public ExposureTracker(double increaseExponent, double decreaseExponent) {
        this.increaseExponent = increaseExponent;
        this.decreaseExponent = decreaseExponent;
    }

    private boolean isOverLimit() {
        return level > 100;
    }

    private void clampToLimit() {
        level = 100;
    }

    /**
     * Example: level 400, stalled, counter 2, decreaseExponent 3. The level is first cut to 100,
     * then drops by 2^3=8 to 92.
     */
    public void update(boolean stalled, int nonStalledCounter) {
        if (stalled) {
            if (this.isOverLimit()) {
                this.clampToLimit();
            }
            this.decrease(nonStalledCounter);
        } else {
            this.increase(nonStalledCounter);
        }
    }

    private void increase(int counter) {
        // Once a counter's power passes 50 it no longer changes the step. For example, with
        // exponent 2, counters of 8 and above all add 50.
        this.adjust(Math.min(Math.pow(counter, increaseExponent), 50));
    }

    private void decrease(int counter) {
        this.adjust(-Math.min(Math.pow(counter, decreaseExponent), 50));
    }

    // keeps the level between 0 and 1000
    private void adjust(double delta) {
        this.level = Math.max(Math.min(this.level + delta, 1000.0), 0);
    }

    public double getLevel() {
        return level;
    }


}
