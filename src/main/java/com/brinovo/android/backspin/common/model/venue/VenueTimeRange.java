/*
 * Bean for a daily range from hourFrom:minuteFrom until hourUntil:minuteUntil. The four ints are
 * stored exactly as set, with no range check or normalisation, and a new instance holds 0 in each,
 * which reads as 00:00 until 00:00.
 */
package com.brinovo.android.backspin.common.model.venue;

/**
 * A daily time range, from hour:minute until hour:minute.
 */
public class VenueTimeRange {

    private int hourFrom;
    private int hourUntil;
    private int minuteFrom;
    private int minuteUntil;

    public int getHourFrom() {
        return hourFrom;
    }

    public void setHourFrom(int hourFrom) {
        this.hourFrom = hourFrom;
    }

    public int getHourUntil() {
        return hourUntil;
    }

    public void setHourUntil(int hourUntil) {
        this.hourUntil = hourUntil;
    }

    public int getMinuteFrom() {
        return minuteFrom;
    }

    public void setMinuteFrom(int minuteFrom) {
        this.minuteFrom = minuteFrom;
    }

    public int getMinuteUntil() {
        return minuteUntil;
    }

    public void setMinuteUntil(int minuteUntil) {
        this.minuteUntil = minuteUntil;
    }
}
