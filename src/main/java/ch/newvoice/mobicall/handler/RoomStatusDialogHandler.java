/*
 * Shows hotel room status through dialogs, using the list cached in NApplication and asking the
 * service's connection manager for a fresh one when the cache is empty, after a refresh and after
 * an update. requestRoomStatus is the entry point: it shows the list at once if rooms are cached,
 * otherwise a waiting dialog. Each list row opens a RoomStatusDialog whose send button pushes the
 * edited occupancy and cleaning state to the server, then requests the list again and waits.
 */
package ch.newvoice.mobicall.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter2Icon;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.RoomStatusDialog;
import at.newvoice.mobicall.records.RoomStatus;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.RoomStatusManager;

public class RoomStatusDialogHandler extends DialogHandler
{
    public RoomStatusDialogHandler(Context context, DialogInterface.OnCancelListener backpress, NavigationInterface naviIface) {
        super(context, backpress, naviIface);
    }

    public void requestRoomStatus()
    {
        if(roomStatusLoaded())
            showRoomStatusList();
        else
            showWaitingDialog(R.string.dialog_wait_room_status_title, R.string.dialog_wait_room_status);
    }

    /**
     * Has a side effect: when the cache is null or empty it sends the room status request before
     * returning false, so the caller only needs to show the waiting dialog.
     */
    private boolean roomStatusLoaded()
    {
        if(NApplication.getRoomStatus() == null || NApplication.getRoomStatus().size() == 0) { // no Room status loaded yet
            m_RecordsActivityInterface.getMobiService().getConnectionManager().requestRoomStatus();
            return false;
        }
        else
            return true;
    }

    public void showRoomStatusList()
    {

        // Reads the cached list directly; when it holds no rooms, a toast appears instead of the
        // dialog.
        int numberOfRooms = NApplication.getRoomStatus().size();
        if(numberOfRooms < 1)
            Toast.makeText(m_context, R.string.toast_no_rooms_available, Toast.LENGTH_LONG).show();
        else
        {
            // The four arrays share the cached list's order, so index i in each describes the i-th
            // room and matches the adapter row at that position.
            String[] subjects = new String[numberOfRooms];
            final String[] location = new String[numberOfRooms];
            int[] occupancyPictures = new int[numberOfRooms];
            int[] cleanPictures = new int[numberOfRooms];
            int i = 0;
            for (RoomStatus rs: NApplication.getRoomStatus()) {
                subjects[i] = rs.getSubject();
                location[i] = rs.getLocation();
                occupancyPictures[i] = RoomStatusManager.getRoomOccupancyPicture(rs);
                cleanPictures[i] = RoomStatusManager.getRoomCleanPicture(rs);
                i++;
            }

            final ADialog launchDialog = new ADialog(m_context, true, m_BackPress);
            launchDialog.setType(ADialog.Type.list);
            launchDialog.setTitle(getString(R.string.records_menu_hotel_room_status));
            launchDialog.setMessage("");
            launchDialog.setIcon(at.newvoice.mobicall.R.drawable.hotel);
            // Refresh discards the shown list, asks for new data and shows the waiting dialog in
            // its place.
            launchDialog.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_RecordsActivityInterface.getMobiService().getConnectionManager().requestRoomStatus();
                    launchDialog.dismiss();
                    showWaitingDialog(R.string.dialog_wait_room_status_title, R.string.dialog_wait_room_status);
                }
            });
            launchDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    L.d("MCALL", "Clicked on item "+ position + " room number: " + location[position]);
                    // The clicked position indexes both the location array and the cached list,
                    // which requires the cache order to match the order the arrays were built in.
                    // The room's location is passed as its room number together with its cleaning
                    // and booking state.
                    final RoomStatusDialog rsd = new RoomStatusDialog(m_context, location[position], (NApplication.getRoomStatus().get(position)).hasToBeCleaned(), (NApplication.getRoomStatus().get(position)).getBookStatus());
                    rsd.setTitle(R.string.update_room_status);
                    rsd.setOnCancelListener(m_BackPress);
                    rsd.setButton(getString(at.newvoice.mobilib.R.string.dialog_choose_task_comment_attachment_send), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends the values edited in the dialog, then re-requests the
                                    // whole list so the next display reflects the change; both
                                    // dialogs close and the waiting dialog fills the gap.
                                    m_RecordsActivityInterface.getMobiService().getConnectionManager().setRoomStatus(rsd.getRoomNumber(), rsd.getOccupationStatus(), rsd.getCleanStatus(), rsd.getUserId());
                                    rsd.dismiss();
                                    m_RecordsActivityInterface.getMobiService().getConnectionManager().requestRoomStatus();
                                    launchDialog.dismiss();
                                    showWaitingDialog(R.string.dialog_wait_room_status_title, R.string.dialog_wait_room_status);
                                }
                            }
                    );
                    rsd.setButton2(getString(at.newvoice.mobilib.R.string.dialog_choose_task_comment_attachment_abort),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Abort closes only the room dialog, leaving the list open.
                                    rsd.dismiss();
                                }
                            }
                    );
                    rsd.show();
                }
            });
            launchDialog.setAdapter(new DialogListAdapter2Icon(m_context, subjects, occupancyPictures, cleanPictures));
            launchDialog.show();
        }
    }
}
