package ch.newvoice.mobicall.util;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.RoomStatus;

/**
 * Picks the pictures that show a hotel room's booking status and whether it has to be cleaned.
 */
public class RoomStatusManager {

    private RoomStatusManager() {
    }

    public static int getRoomOccupancyPicture(RoomStatus roomStatus) {
        String status = roomStatus.getBookStatus();
        if (RoomStatus.ROOM_OCCUPIED.equals(status)) {
            return R.drawable.room_occupied;
        }
        if (RoomStatus.ROOM_RESERVED.equals(status)) {
            return R.drawable.room_reserved;
        }
        return R.drawable.room_free;
    }

    public static int getRoomCleanPicture(RoomStatus roomStatus) {
        return roomStatus.hasToBeCleaned() ? R.drawable.room_dirty : R.drawable.room_clean;
    }
}
