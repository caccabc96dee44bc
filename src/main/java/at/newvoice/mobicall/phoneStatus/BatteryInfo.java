/*
 * Immutable carrier of a battery level, a charging flag and a charge source text, all fixed once
 * by the constructor.
 */
package at.newvoice.mobicall.phoneStatus;

/**
 * Helper for easy transport of battery information.
 */
public class BatteryInfo {

    public final int level;

    public final boolean charging;

    public final String source;

    public BatteryInfo(int level, boolean charging, String source) {
        this.level = level;
        this.charging = charging;
        this.source = source;
    }
}
