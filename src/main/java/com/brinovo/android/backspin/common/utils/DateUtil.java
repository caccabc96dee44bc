package com.brinovo.android.backspin.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for operating with date objects.
 */
public class DateUtil {

    /**
     * None of these patterns holds a zone or offset, so parsing and formatting use the device
     * default zone unless a UTC flag is passed.
     */
    public static final String BACKSPIN_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String BACKSPIN_DAY_TIME = "HH:mm:ss";
    public static final String HUMAN_READABLE_DATE_DE = "dd.MM.yyyy";

    /**
     * Determines if two dates are exactly equal or not.
     * Uses Date#compareTo to determine this.
     */
    public static boolean areEqual(String leftDate, String rightDate) {

        // A string that cannot be parsed becomes null here, and the method then returns false
        // instead of throwing.
        Date leftDateInstance = leftDate != null ? DateUtil.getDate(leftDate) : null;
        Date rightDateInstance = rightDate != null ? DateUtil.getDate(rightDate) : null;

        boolean result = false;
        // Precision is whole seconds, because the pattern has no fraction field.
        if (leftDate != null && rightDate != null && leftDateInstance != null && rightDateInstance != null)
            result = leftDateInstance.compareTo(rightDateInstance) == 0;

        return result;
    }

    /**
     * Parses textual representation of the date following the {@link DateUtil#BACKSPIN_DATE} pattern to a {@link java.util.Date} object.
     */
    public static Date getDate(String dateString) {
        return getDate(dateString, false);
    }

    /**
     * Parses textual representation of the date following the {@link DateUtil#BACKSPIN_DATE} pattern to a {@link java.util.Date} object.
     */
    public static Date getDate(String dateString, boolean treatAsUtc) {
        // A new formatter per call keeps these static helpers from sharing mutable
        // SimpleDateFormat state. Without the flag, the same text maps to instants that differ by
        // the device's zone offset.
        SimpleDateFormat format = new SimpleDateFormat(BACKSPIN_DATE, Locale.US);
        if (treatAsUtc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            // DateFormat.parse(String) stops after the pattern, so trailing text is ignored. Only
            // a mismatch at the start gives null.
            return format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses textual representation of day time to a {@link java.util.Date} object following the {@link DateUtil#BACKSPIN_DAY_TIME} pattern.
     */
    public static Date getDayTime(String dateString) {
        // Only the time fields are set, so the result lies on the epoch day in the default zone.
        // Compare results only with other getDayTime values.
        SimpleDateFormat format = new SimpleDateFormat(BACKSPIN_DAY_TIME, Locale.US);

        Date date;
        try {
            date = format.parse(dateString);
            return date;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Converts a date string following the {@link DateUtil#BACKSPIN_DATE} pattern into a human readable string according
     * to the {@link DateUtil#HUMAN_READABLE_DATE_DE} pattern. Returns the given string if it cannot be parsed.
     */
    public static String getDateByBackspinDateTime(String backspinDateTime) {

        SimpleDateFormat format = new SimpleDateFormat(BACKSPIN_DATE, Locale.US);
        // This formatter has no explicit locale, so it uses the device default.
        SimpleDateFormat format2 = new SimpleDateFormat(HUMAN_READABLE_DATE_DE);
        Date date;
        try {
            date = format.parse(backspinDateTime);
            backspinDateTime = format2.format(date);
            return backspinDateTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // On a parse failure the input comes back unchanged, so callers can't tell a converted
        // value from a failure by its type.
        return backspinDateTime;
    }

    /**
     * Converts the given timeData into a String by using the 'BACKSPIN DATE' converter. Uses the given date object
     * or the '0' time date if null is provided.
     *
     * @param timeData the data which needs to be converted.
     * @return the time data which represented in the 'BACKSPIN DATE'
     */
    public static String toBackspinFormat(Date timeData) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BACKSPIN_DATE, Locale.US);

        Date time = timeData;

        // Null is formatted as epoch 0. Without UTC the output shows that instant in local time,
        // not midnight.
        if (time == null) {
            time = new Date(0);
        }

        return simpleDateFormat.format(time);

    }

    /**
     * Converts the given timeData into a String by using the 'BACKSPIN DATE' converter. Uses the given date object
     * or the '0' time date if null is provided.
     *
     * @param timeData     the data which needs to be converted.
     * @param asUniversalTime will be converted to UTC is set to true.
     * @return the time data which represented in the 'BACKSPIN DATE'
     */
    public static String toBackspinFormat(Date timeData, boolean asUniversalTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BACKSPIN_DATE, Locale.US);

        // The output carries no offset, so the reader must know which zone was used to write it.
        if (asUniversalTime) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        Date time = timeData;

        if (time == null) {
            time = new Date(0);
        }

        return simpleDateFormat.format(time);

    }

    /**
     * Checks whether the given date lies inbetween two given dates. If one of the boundaries are set to null,
     * they will be ignored and does not restricts the real boundary.
     *
     * @param timeStampPointInTime the time stamp as point in time to check for its existence in the given time span.
     * @param frontBoundary        the left boundary. If it <b>is not</b> null and the point in time represents a smaller or equal day
     *                             time in contrast to it, the method returns <b>false</b>, otherwise it does not restricts its given boundary.
     *                             If it <b>is</b> null, it won't restricts any boundary.
     * @param backBoundary         the right boundary. If it <b>is not</b> null and the point in time represents a greater or equal day
     *                             time in contrast to it, the method returns <b>false</b>, otherwise it does not restricts its given boundary.
     *                             If it <b>is</b> null, it won't restricts any boundary.
     */
    public static boolean isDateInBetween(Date timeStampPointInTime, Date frontBoundary, Date backBoundary) {
        // The point must not be null. Either bound may be.
        return isDateInBetween(timeStampPointInTime.getTime(), frontBoundary, backBoundary);
    }

    /**
     * Checks whether the given date lies inbetween two given dates. If one of the boundaries are set to null,
     * they will be ignored and does not restricts the real boundary.
     *
     * @param timeStampPointInTime the time stamp as point in time in milliseconds.
     * @param frontBoundary        the left boundary. If it <b>is not</b> null and the point in time represents a smaller or equal day
     *                             time in contrast to it, the method returns <b>false</b>, otherwise it does not restricts its given boundary.
     *                             If it <b>is</b> null, it won't restricts any boundary.
     * @param backBoundary         the right boundary. If it <b>is not</b> null and the point in time represents a greater or equal day
     *                             time in contrast to it, the method returns <b>false</b>, otherwise it does not restricts its given boundary.
     *                             If it <b>is</b> null, it won't restricts any boundary.
     */
    public static boolean isDateInBetween(long timeStampPointInTime, Date frontBoundary, Date backBoundary) {

        boolean isTimeStampGreaterThanFrontBoundary = true;
        boolean isTimeStampSmallerThanBackBoundary = true;

        // Both bounds are exclusive. A point equal to a bound returns false, e.g. point 1000 with
        // front bound 1000.
        if (frontBoundary != null && timeStampPointInTime <= frontBoundary.getTime()) {
            isTimeStampGreaterThanFrontBoundary = false;
        }

        if (backBoundary != null && timeStampPointInTime >= backBoundary.getTime()) {
            isTimeStampSmallerThanBackBoundary = false;
        }

        // If both bounds are null this is always true. If front is not before back, no point can
        // pass.
        return isTimeStampGreaterThanFrontBoundary && isTimeStampSmallerThanBackBoundary;
    }

    public static long getTimeSpanBetweenTimestampAndNow(long timestamp) {
        long timeSpanMilliseconds = getTimeSpanBetweenTimestamps(timestamp, System.currentTimeMillis());
        return timeSpanMilliseconds;
    }

    public static long getTimeSpanBetweenTimestamps(long timestampOne, long timestampTwo) {
        // The result is the same for either order. A difference that overflows long does not come
        // back positive.
        return Math.abs(timestampOne - timestampTwo);
    }

}
