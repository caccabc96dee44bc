/*
 * Builds a minibar request for a hotel room: the user picks a room, adds beverages one at a time
 * as quantity rows, chooses a staff member and confirms in a dialog. The room, beverage and staff
 * choices come from NApplication.HOTEL_SETTINGS. The cart is kept twice, as ItemQuantity views in
 * m_lBeverage and as entries in m_fillRequest, and both are added to together. The refresh button
 * shows a waiting dialog and arms a timeout on mMainThreadHandler. An NV_HOTEL_DATA_RECEIVED
 * broadcast, heard only while resumed, rebuilds the spinners through refreshData and cancels both;
 * otherwise the timeout closes the dialog and shows a toast.
 */
package at.newvoice.mobicall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRequestHotel;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.layout.ItemQuantity;
import ch.newvoice.mobicall.log.L;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MinibarActivity extends OrientedActivity {

    private Spinner m_spinner;
    private Spinner m_itemSpinner;
    private Spinner staff;
    /**
     * Name of the beverage shown in the item spinner, or null while the placeholder is selected.
     * The add button is visible only while this is non-null.
     */
    private String m_selectedItem = null;
    private ImageView m_addItem;
    private LinearLayout m_lBeverage;
    private LinearLayout m_lBeverageHeader;
    private Button m_buttonSend;
    private TextView m_tRoomTitle;
    private TextView m_tPleaseSelRoomMsg;
    /**
     * Selected room, or null while the placeholder is chosen; showConfirmation prints it in the
     * question.
     */
    private String m_sRoom = null;
    // Arrays for shopping cart
    private final ArrayList<ItemQuantity> m_fillRequest = new ArrayList<>();
    /**
     * Staff ID persisted under "mdHotelStaffId", empty when none is stored; it is used to
     * preselect the staff spinner.
     */
    private String m_StaffID;
    private ADialog m_processDialog;
    /**
     * Created during construction on the main thread, so the timeout callback runs on the UI
     * thread and may touch views and dialogs.
     */
    private final Handler mMainThreadHandler = new Handler();

    /** Runs when the hotel data did not arrive in time.
     * You should always remove callbacks when you no longer have more work to do. */
    private final Runnable m_listTimeoutCallback = () -> {
        L.e("LIST", "Timeout while waiting for list download");
        // Dismissing also removes this callback, which has no effect because the callback is
        // already running.
        hideWaitingforHotelDataDialog();
        Toast.makeText(MinibarActivity.this, R.string.list_waiting_timeout, Toast.LENGTH_LONG).show();
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NV_HOTEL_DATA_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                // Rebuilds the lists before closing the dialog. Data that arrives while no dialog
                // is open still refreshes the spinners.
                refreshData();
                hideWaitingforHotelDataDialog();
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag and the no-title feature are both set before setContentView, as
        // Android requires for window features.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.minibar);

        TextView m_tHeaderTitle = findViewById(R.id.title_header);
        m_tHeaderTitle.setText(R.string.records_menu_hotel_minibar);
        m_tHeaderTitle.setVisibility(View.VISIBLE);
        m_lBeverage = findViewById(R.id.minibar_beverage_layout);
        m_lBeverageHeader = findViewById(R.id.minibar_beverage_layout_header);
        m_lBeverage.setVisibility(View.GONE);
        m_lBeverageHeader.setVisibility(View.GONE);

        MaterialMenuView menu = findViewById(R.id.messaging_menu);
        menu.setIconState(MaterialMenuDrawable.IconState.X);

        menu.setOnClickListener(v -> onBackPressed());

        m_buttonSend = findViewById(R.id.minibar_btn_send);
        m_buttonSend.setEnabled(false);
        m_buttonSend.setOnClickListener(v -> showConfirmation());

        TextView m_tDate = findViewById(R.id.details_date);
        String currentDateTimeString = Calendar.getInstance().getTime().toString();
        m_tDate.setText(currentDateTimeString);

        m_tRoomTitle = findViewById(R.id.details_title);
        m_tRoomTitle.setText(R.string.minibar_room);

        m_tPleaseSelRoomMsg = findViewById(R.id.details_message);

        // Rooms
        List<String> rooms = new ArrayList<>(NApplication.HOTEL_SETTINGS.getRoomList());

        // The list is a copy, so sorting leaves the settings' list in its order. The placeholder
        // is inserted at index 0 after sorting so it stays first: rooms 203 and 101 give
        // placeholder, 101, 203.
        Collections.sort(rooms);
        rooms.add(0, getString(R.string.minibar_no_room_selected));
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.spinner_item, rooms);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinner = findViewById(R.id.roomspinner);
        m_spinner.setAdapter(adapter1);

        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sValue = parent.getItemAtPosition(position).toString();

                // The placeholder is matched by its text. Choosing it resets the room, hides the
                // beverage area and disables Send.
                if (sValue.equals(getString(R.string.minibar_no_room_selected))) {
                    m_tRoomTitle.setText(R.string.minibar_room);
                    m_tPleaseSelRoomMsg.setVisibility(View.VISIBLE);
                    m_lBeverage.setVisibility(View.GONE);
                    m_lBeverageHeader.setVisibility(View.GONE);
                    m_sRoom = null;
                    m_buttonSend.setEnabled(false);
                } else {
                    m_tRoomTitle.setText(getString(R.string.minibar_room) + " " + sValue);
                    m_tPleaseSelRoomMsg.setVisibility(View.GONE);
                    m_lBeverage.setVisibility(View.VISIBLE);
                    m_lBeverageHeader.setVisibility(View.VISIBLE);
                    m_sRoom = sValue;
                    // A room alone is not enough to send. With an empty cart Send stays disabled,
                    // and with one row it becomes enabled.
                    m_buttonSend.setEnabled(!m_fillRequest.isEmpty());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Hides the beverage area but leaves m_sRoom and the Send button as they were.
                m_tPleaseSelRoomMsg.setVisibility(View.VISIBLE);
                m_lBeverage.setVisibility(View.GONE);
                m_lBeverageHeader.setVisibility(View.GONE);
            }

        });

        // Items
        m_addItem = findViewById(R.id.add_item);
        List<String> items = new ArrayList<>();

        // The placeholder sits at position 0, followed by the beverage names in settings order,
        // unsorted.
        items.add(getString(R.string.minibar_no_beverage_selected));

        for (MSGRequestHotel.PairedValue pv : NApplication.HOTEL_SETTINGS.getItemList()) {
            items.add(pv.VALUE);
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        m_itemSpinner = findViewById(R.id.beveragespinner);
        m_itemSpinner.setAdapter(adapter2);

        m_itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sValue = parent.getItemAtPosition(position).toString();

                if (sValue.equals(getString(R.string.minibar_no_beverage_selected))) {
                    m_addItem.setVisibility(View.GONE);
                    m_selectedItem = null;
                } else {
                    m_addItem.setVisibility(View.VISIBLE);
                    m_selectedItem = sValue;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                m_tPleaseSelRoomMsg.setVisibility(View.GONE);
            }

        });

        m_addItem.setOnClickListener(v -> {
            // Each row carries the beverage name and the ID that the settings map to that name.
            ItemQuantity icounter = new ItemQuantity(MinibarActivity.this, m_selectedItem, NApplication.HOTEL_SETTINGS.getItemIdByName(m_selectedItem));
            m_lBeverage.addView(icounter);
            m_fillRequest.add(icounter);
            // Send is enabled as soon as the cart holds a row.
            m_buttonSend.setEnabled(true);

            @SuppressWarnings("unchecked")
            ArrayAdapter<String> current = (ArrayAdapter<String>) m_itemSpinner.getAdapter();
            // Removing the name from the spinner's list keeps a beverage from being added twice;
            // refreshData keeps the same rule through isInCart.
            current.remove(m_selectedItem);
            m_itemSpinner.setAdapter(current);
        });

        // Falls back to "" when no staff member has been stored.
        m_StaffID = NApplication.getApplicationSharedPreferences().getString("mdHotelStaffId", "");

        List<String> staffList = Arrays.asList(NApplication.HOTEL_SETTINGS.getStaffNames());
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.spinner_item, staffList);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staff = findViewById(R.id.staffspinner);
        staff.setAdapter(adapter3);
        // Maps the stored ID to its spinner position so the last choice is shown again.
        int preselect = NApplication.HOTEL_SETTINGS.getPosForStaffID(m_StaffID);
        staff.setSelection(preselect);

        staff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position without an ID yields null, and then nothing is stored.
                final String selected = NApplication.HOTEL_SETTINGS.getIdAtPosition(position);

                if (selected != null) {
                    // Both the field and the preference are updated on a separate thread; apply
                    // then queues the disk write.
                    Thread savechoise = new Thread(){
                        @Override
                        public void run() {
                            m_StaffID = selected;
                            NApplication.getApplicationSharedPreferences().edit().putString("mdHotelStaffId", selected).apply();
                        }};
                    savechoise.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ImageButton refresh = findViewById(R.id.hotel_refresh_button);
        refresh.setVisibility(View.VISIBLE);

        refresh.setOnClickListener(v -> showWaitingforHotelDataDialog());
    }

    /**
     * Asks the user to confirm the minibar request for the selected room
     */
    private void showConfirmation() {
        StringBuilder question = new StringBuilder();
        question.append(getString(R.string.dialog_send_request_4room));
        question.append(" ");
        question.append(m_sRoom);
        question.append(":");

        // Rows with quantity 0 are left out. Room 101 with Water at 2 and Cola at 0 gives the room
        // line followed by "\n2 Water".
        for (ItemQuantity iq : m_fillRequest) {
            if (iq.getQuantity() > 0) {
                question.append("\n");
                question.append(iq.getQuantity());
                question.append(" ");
                question.append(iq.getItemName());
            }
        }

        final ADialog dialog = new ADialog(this);
        dialog.setTitle(getString(R.string.dialog_send_confirmation_title));
        dialog.setMessage(question);
        dialog.setType(ADialog.Type.question);
        dialog.setIcon(R.drawable.menu_minibar);
        // OK closes the dialog and disables Send; Cancel only closes the dialog.
        dialog.setButton(getResources().getString(R.string.dialog_btn_ok), v -> {
            dialog.dismiss();
            m_buttonSend.setEnabled(false);
        });

        dialog.setButton2(getResources().getString(R.string.dialog_btn_cancle), v -> dialog.dismiss());

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause. Broadcasts that arrive while paused are not
        // seen, so an open waiting dialog then ends only through its timeout.
        registerReceiver(receiver, new IntentFilter("NV_HOTEL_DATA_RECEIVED"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps its toast and dialog call from running after the
        // activity is gone.
        mMainThreadHandler.removeCallbacks(m_listTimeoutCallback);
        super.onDestroy();
    }

    /**
     * Linear search by exact item name. refreshData uses it so that beverages already in the cart
     * do not reappear in the beverage list.
     */
    private boolean isInCart(String itemName) {
        for (ItemQuantity iq : m_fillRequest) {
            if (itemName.equals(iq.getItemName())) {
                return true;
            }
        }
        return false;
    }

    private void refreshData() {
        List<String> rooms = new ArrayList<>();
        // The placeholder goes first, then the rooms sorted as in onCreate.
        rooms.add(getString(R.string.minibar_no_room_selected));
        rooms.addAll(NApplication.HOTEL_SETTINGS.getRoomList());
        // Sorting the sub-list writes through to rooms, so only the entries after index 0 are
        // ordered and the placeholder stays first.
        Collections.sort(rooms.subList(1, rooms.size()));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, rooms);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinner.setAdapter(adapter);

        // Items
        List<String> items = new ArrayList<>();

        items.add(getString(R.string.minibar_no_beverage_selected));

        for (MSGRequestHotel.PairedValue pv : NApplication.HOTEL_SETTINGS.getItemList()) {
            if (!isInCart(pv.VALUE)) {
                items.add(pv.VALUE);
            }
        }

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.spinner_item, items);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Beverages already in the cart are left out of the rebuilt list. Rows already in
        // m_lBeverage and m_fillRequest are kept.
        m_itemSpinner.setAdapter(adapter2);

        // Staff
        List<String> staffList = Arrays.asList(NApplication.HOTEL_SETTINGS.getStaffNames());
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.spinner_item, staffList);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staff.setAdapter(adapter3);
        // Reselects the staff member from m_StaffID, because the new adapter starts over.
        staff.setSelection(NApplication.HOTEL_SETTINGS.getPosForStaffID(m_StaffID));
    }

    private void hideWaitingforHotelDataDialog() {
        // Leaves the dialog alone when none has been created or it is already closed.
        if (m_processDialog != null && m_processDialog.isShowing()) {
            m_processDialog.dismiss();
        }

        // Cancels the pending timeout so that no toast follows data that arrived in time.
        mMainThreadHandler.removeCallbacks(m_listTimeoutCallback);
    }

    private void showWaitingforHotelDataDialog() {
        // Get the desired timeout in seconds, from a local configuration String
        // 20 seconds by default
        int timeoutInSeconds = 20;
        try {
            // A non-numeric value is logged and the default of 20 is kept; a value of "30" gives a
            // delay of 30000 ms.
            timeoutInSeconds = Integer.parseInt(NApplication.getApplicationSharedPreferences()
                    .getString("uiListTimeout", "20"));
        } catch (NumberFormatException e) {
            L.e(e);
        }
        // The 1000L factor makes the product a long, so large settings do not overflow an int.
        // removeCallbacks drops every pending post of this runnable, so
        // hideWaitingforHotelDataDialog also cancels timers from repeated presses.
        mMainThreadHandler.postDelayed(m_listTimeoutCallback, timeoutInSeconds * 1000L);

        // Each call creates a new dialog, and only the latest one is kept in m_processDialog.
        m_processDialog = new ADialog(this);
        m_processDialog.setTitle(getString(R.string.dialog_no_hotel_data));
        m_processDialog.setMessage(getString(R.string.dialog_hotel_data_request));
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.show();
    }

}
