/*
 * Builds a dialog in which staff set a room's occupation and cleanliness through two spinners and,
 * when no room is passed in, type the room number. The constructor fills both spinners from string
 * arrays, preselects them from the passed values and registers listeners. Each listener calls
 * setCleanStatus, which folds the occupation code and the clean spinner position into one
 * RoomStatus value. The staff id is read once from shared preferences at construction. Callers
 * read the outcome through the getters once the user has made a selection, since mCleanSt changes
 * only from the listeners.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.RoomStatus;

import java.util.Arrays;
import java.util.List;

public class RoomStatusDialog extends ADialog {

    // widget
    private Spinner mOccupationStatus, mCleanStatus;
    private EditText mEditRoomNumber = null;

    // return
    private String mUserID, mRoom;
    /**
     * Holds 200 plus the occupation spinner position, or the raw parsed constructor argument until
     * a selection arrives.
     */
    private int m_iOccupationStatus;
    /**
     * Stays 0 until a spinner reports a selection.
     */
    private int mCleanSt = 0;

    public RoomStatusDialog(Context context, String room, boolean clean, String occupationStatus) {
        super(context);
        resetLayoutView();
        includeLayout(R.layout.dialog_include_roomstatus);

        mEditRoomNumber = (EditText) findViewById(R.id.input_room_number_edit);
        // A given room is shown as fixed text, otherwise the number input is shown; getRoomNumber
        // reads whichever of the two applies.
        if (room != null) {
            mRoom = room;
            TextView t = (TextView) findViewById(R.id.room_number_text);
            t.append(" " + mRoom);
            t.setVisibility(View.VISIBLE);
        } else {
            mEditRoomNumber.setVisibility(View.VISIBLE);
        }


        // Falls back to an empty string when no staff id has been stored.
        mUserID = NApplication.getApplicationSharedPreferences().getString("mdHotelStaffId", "");

        // Item order matters: the item at index i stands for occupation code 200 + i.
        List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.occupation_array));
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOccupationStatus = (Spinner)findViewById(R.id.spinner_room_status_occupied);
        mOccupationStatus.setAdapter(listAdapter);

        mOccupationStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // occupation status codes start at 200 (vacant, reserved, occupied)
                m_iOccupationStatus = 200 + position;
                // Reads mCleanStatus, which is assigned further down the constructor, so no
                // selection may be delivered before that assignment.
                setCleanStatus(mCleanStatus.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Throws NumberFormatException if occupationStatus is not an integer string; for example
        // "202" gives code 202 and selects position 2 below.
        m_iOccupationStatus = Integer.parseInt(occupationStatus);
        // Codes outside 200 to 200 + size - 1 leave the spinner at its default position.
        if (m_iOccupationStatus >= 200 && m_iOccupationStatus < 200 + list.size()) {
            mOccupationStatus.setSelection(m_iOccupationStatus - 200);
        }

        list = Arrays.asList(context.getResources().getStringArray(R.array.cleanstatus_array));
        listAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCleanStatus = (Spinner)findViewById(R.id.spinner_room_status_clean);
        mCleanStatus.setAdapter(listAdapter);
        if (clean == true) {
            mCleanStatus.setSelection(1);
        } else {
            mCleanStatus.setSelection(0);
        }
        mCleanStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setCleanStatus(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

    }

    /**
     * Maps the current occupation code and the spinner position to a RoomStatus value. Position 0
     * means clean and any other position means dirty. It runs whenever either spinner fires,
     * so an occupation change also recomputes mCleanSt. For an unknown code, mCleanSt
     * keeps its previous value.
     */
    private void setCleanStatus(int position){

        // Example: code 201 with position 1 yields the value of NV_Dirty_Reserved.
        switch (m_iOccupationStatus){
            case 200:
                if (position == 0){
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Clean_Vacant.getValue();
                }else {
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Dirty_Vacant.getValue();
                }

                break;

            case 201:
                if (position == 0){
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Clean_Reserved.getValue();
                }else {
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Dirty_Reserved.getValue();
                }
                break;

            case 202:
                if (position == 0){
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Clean_Occupied.getValue();
                }else {
                    mCleanSt = RoomStatus.nvAHLRoomStatus.NV_Dirty_Occupied.getValue();
                }
                break;

            default:
                break;
        }


    }

    public String getRoomNumber() {
        if (mRoom != null) {
            return mRoom;
        } else {
            // Returns the typed text as is, which may be empty.
            return mEditRoomNumber.getText().toString();
        }
    }

    public String getUserId() {
        return mUserID;
    }

    public int getCleanStatus() {
        return mCleanSt;
    }

    public int getOccupationStatus() {
        return m_iOccupationStatus;
    }




}
