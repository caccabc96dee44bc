/*
 * Serializable record of one location reading: a floor number, a room name and a timestamp. They
 * are set once in the constructor and read through getters, and toString renders them like
 * "Floor=2 Room=A Timestamp=100".
 */
package ch.newvoice.mobicall.beacon.brinovo;

import java.io.Serializable;

public class FvdLocHistories implements Serializable {

    private int mFloor;
    private String mRoom;
    private long mTimestamp;

    public FvdLocHistories(int floor, String room, long timestamp) {
        this.mFloor = floor;
        this.mRoom = room;
        this.mTimestamp = timestamp;
    }

    public int getFloor() {return mFloor;}
    public String getRoom() {return mRoom;}
    public long getTimestamp() {return mTimestamp;}

    @Override
    public String toString() {
        return "Floor=" + mFloor +
                " Room=" + mRoom +
                " Timestamp=" + mTimestamp;
    }
}
