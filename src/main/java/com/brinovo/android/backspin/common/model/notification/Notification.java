/*
 * Keeps the firing history of one notification (its last firing time and how many times it has
 * fired) and decides from its NotificationConfig whether it may fire again. canBeFired requires
 * four private checks to pass in turn: the config's active date range, the firing count limit, the
 * minimum gap since the last firing, and today's time-of-day window. fire then stamps the current
 * time and raises the count. Gson persists only the timestamp and the count, and the config is
 * transient, so an instance read from JSON needs setNotificationConfig before canBeFired, which
 * dereferences the config.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.utils.DateUtil;
import com.brinovo.android.backspin.common.utils.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class Notification extends BaseEntity {

    /**
     * Public JSON keys; the first two name the persisted fields below.
     */
    public static final String LAST_NOTIFICATION_TIMESTAMP = "lastNotificationTimestamp";
    public static final String CURRENT_NUMBER_OF_NOTIFICATIONS = "currentNumberOfNotifications";
    public static final String NOTIFICATION_CONFIG_ID = "notificationConfigId";

    private transient int mId;

    @SerializedName(LAST_NOTIFICATION_TIMESTAMP)
    private long mLastNotificationTimestamp;
    @SerializedName(CURRENT_NUMBER_OF_NOTIFICATIONS)
    private int mCurrentNumberOfNotifications;
    private transient NotificationConfig mNotificationConfig;
    @Deprecated
    private transient Beacon mBeaconTrigger;
    @Deprecated
    private transient NotificationLocation mLocationTrigger;

    public Notification() {
        // required
    }

    public Notification(final NotificationConfig notificationConfig) {
        this();
        mNotificationConfig = notificationConfig;
    }

    public Notification(long timestamp, int numberOfNotifications, NotificationConfig config) {
        this(config);
        mLastNotificationTimestamp = timestamp;
        mCurrentNumberOfNotifications = numberOfNotifications;
    }

    /**
     * Builds a Calendar carrying the clock time of dayTime on the year, month and day of
     * currentCalendar, so a daily time can be compared with now. For example, a parsed 08:30
     * becomes 08:30 today.
     */
    private Calendar getCurrentCalendarWithModifiedDayTime(Calendar currentCalendar, Date dayTime) {
        Calendar time = Calendar.getInstance();
        time.setTime(dayTime);
        time.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
        time.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
        time.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH));
        return time;
    }

    private boolean isActive() {
        final NotificationConfig notificationConfig = mNotificationConfig;

        final Date activeFrom = DateUtil.getDate(notificationConfig.getActiveFrom());
        final Date activeUntil = DateUtil.getDate(notificationConfig.getActiveUntil());

        return DateUtil.isDateInBetween(System.currentTimeMillis(), activeFrom, activeUntil);
    }

    /**
     * Both bounds are optional and inclusive, and a null or empty string skips that check. With
     * 08:00 to 18:00, now at 07:59 fails the first test, while a moment exactly at the until time
     * still passes because it is not after it.
     */
    private boolean isDayTimeValid() {
        Calendar currentCalendar = Calendar.getInstance();

        // Check if after start date
        if (!StringUtil.isNullOrEmpty(mNotificationConfig.getDayTimeFrom())) {
            Date dayTimeValidFrom = DateUtil.getDayTime(mNotificationConfig.getDayTimeFrom());
            Calendar dayTimeValidFromCalendar = getCurrentCalendarWithModifiedDayTime(currentCalendar, dayTimeValidFrom);
            if (currentCalendar.before(dayTimeValidFromCalendar)) {
                return false;
            }
        }

        // Check if end date is still valid
        if (!StringUtil.isNullOrEmpty(mNotificationConfig.getDayTimeUntil())) {
            Date dayTimeValidUntil = DateUtil.getDayTime(mNotificationConfig.getDayTimeUntil());
            Calendar dayTimeValidUntilCalendar = getCurrentCalendarWithModifiedDayTime(currentCalendar, dayTimeValidUntil);
            return !currentCalendar.after(dayTimeValidUntilCalendar);
        }

        return true;
    }

    /**
     * On an instance that has never fired the timestamp is 0, so the span since then is large and
     * the first firing passes. The config duration must be in the same unit that DateUtil returns.
     */
    private boolean isDurationValid() {
        final long elapsedTime = DateUtil.getTimeSpanBetweenTimestampAndNow(mLastNotificationTimestamp);
        return elapsedTime >= mNotificationConfig.getDuration();
    }

    /**
     * The infinite flag overrides the limit. Otherwise the check is strict: with a max of 3,
     * counts 0, 1 and 2 pass and the third fire blocks further ones, and a max of 0 never passes.
     */
    private boolean isNotificationNumberValid() {
        if (mNotificationConfig.isInfiniteNotifications()) {
            return true;
        }
        return mCurrentNumberOfNotifications < mNotificationConfig.getMaxNotificationsNumber();
    }

    /**
     * Short-circuit evaluation means the first failing check skips the rest.
     */
    public boolean canBeFired() {
        return (isActive() && isNotificationNumberValid() && isDurationValid() && isDayTimeValid());
    }

    /**
     * Records unconditionally, without consulting canBeFired.
     */
    public void fire() {
        mLastNotificationTimestamp = System.currentTimeMillis();
        mCurrentNumberOfNotifications++;
    }

    public int getCurrentNumberOfNotifications() {
        return mCurrentNumberOfNotifications;
    }

    public int getId() {
        return mId;
    }

    public long getLastNotificationTimestamp() {
        return mLastNotificationTimestamp;
    }

    public NotificationConfig getNotificationConfig() {
        return mNotificationConfig;
    }

    @Deprecated
    public Beacon getBeaconTrigger() {
        return mBeaconTrigger;
    }

    @Deprecated
    public void setBeaconTrigger(final Beacon beaconTrigger) {
        mBeaconTrigger = beaconTrigger;
    }

    @Deprecated
    public NotificationLocation getLocationTrigger() {
        return mLocationTrigger;
    }

    public void setNotificationConfig(final NotificationConfig notificationConfig) {
        mNotificationConfig = notificationConfig;
    }

    /**
     * True while the count is 0, that is before the first fire on a new instance or when a stored
     * count of 0 was restored.
     */
    public boolean isFiredForTheFirstTime() {
        return mCurrentNumberOfNotifications == 0;
    }
}
