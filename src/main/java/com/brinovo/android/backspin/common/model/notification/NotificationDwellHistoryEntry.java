/*
 * Records a single inside-or-outside state at a timestamp, tied to the Notification it belongs to.
 * Gson persists only the timestamp and the inside flag. The id and parent are transient, so an
 * entry read from JSON has no parent until setParent is called.
 */
package com.brinovo.android.backspin.common.model.notification;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.google.gson.annotations.SerializedName;

public class NotificationDwellHistoryEntry extends BaseEntity {

    @SerializedName("timestamp")
    private long mTimestamp;
    @SerializedName("inside")
    private boolean mInside;
    private transient int mId;
    protected transient Notification mParent;

    public NotificationDwellHistoryEntry() {
        // required
    }

    public NotificationDwellHistoryEntry(final Notification parent, long now, boolean isInside) {
        this();
        mParent = parent;
        mTimestamp = now;
        mInside = isInside;
    }

    public int getId() {
        return mId;
    }

    public Notification getParent() {
        return mParent;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isInside() {
        return mInside;
    }

    public void setParent(final Notification parent) {
        mParent = parent;
    }

    /**
     * Leaves out the parent, so printing an entry does not print its Notification.
     */
    @Override
    public String toString() {
        return "NotificationDwellHistoryEntry{" +
                "inside=" + mInside +
                ", timestamp=" + mTimestamp +
                '}';
    }
}
