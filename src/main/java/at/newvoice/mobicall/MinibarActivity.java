/*
 * Lets hotel staff request minibar refills for a room: pick a room, add beverages with quantities,
 * pick the staff member, confirm, then broadcast the request. The three spinners are filled from
 * NApplication.HOTEL_SETTINGS both in onCreate and again in refreshData, which runs when the
 * NV_HOTEL_DATA_RECEIVED broadcast arrives after the refresh button asks for new data. Added
 * beverages are held both as views in m_lBeverage and in m_fillRequest, which sendFillRequest and
 * showConfirmation read. The broadcast receiver is registered in onResume and unregistered in
 * onPause, so responses are only handled while the screen is in the foreground.
 */
package at.newvoice.mobicall;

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

import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRequestHotel;

import ch.newvoice.mobicall.layout.ItemQuantity;
import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.Utils;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MinibarActivity extends OrientedActivity {

    private TextView m_tDate;
    private TextView m_tRoomTitle;
    private TextView m_tPleaseSelRoomMsg;
    private TextView m_tTitle;

    private Spinner rooms;
    private Spinner items;
    private Spinner staff;

    /**
     * Staff id sent with each request; loaded from the "mdHotelStaffId" preference (empty string
     * when none is stored) and updated when the staff spinner changes.
     */
    private String m_StaffID;


    private Button m_buttonSend;
    private MaterialMenuView m_buttonBack;
    private ImageButton m_buttonRefresh;

    private ImageView m_addItem;
    private LinearLayout m_lBeverage;
    private LinearLayout m_lBeverageHeader;

    /**
     * Beverage name currently chosen in the item spinner, or null while the placeholder entry is
     * selected; the add button reads it.
     */
    private String m_selectedItem = null;

    /**
     * Room sent with the request; null while the "no room selected" placeholder is chosen.
     */
    private String m_sRoom = null;
    private ADialog m_processDialog;


    /**
     * Beverages added so far, in the order they were added; sendFillRequest sends them in this
     * order and refreshData uses it to keep them out of the item spinner.
     */
    private ArrayList<ItemQuantity> m_fillRequest = new ArrayList<ItemQuantity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.minibar);

        m_tTitle = (TextView) findViewById(R.id.footer_title);
        m_tTitle.setText(R.string.records_menu_hotel_minibar);
        m_tTitle.setVisibility(View.VISIBLE);

        m_lBeverage = (LinearLayout) findViewById(R.id.minibar_beverage_layout);
        m_lBeverageHeader = (LinearLayout) findViewById(R.id.minibar_beverage_layout_header);

        m_lBeverage.setVisibility(View.GONE);
        m_lBeverageHeader.setVisibility(View.GONE);

        m_buttonBack = (MaterialMenuView) findViewById(R.id.btn_head_back);
        m_buttonBack.setIconState(MaterialMenuDrawable.IconState.X);
        m_buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_buttonSend = (Button) findViewById(R.id.minibar_btn_send);
        // Stays disabled until a room is chosen and at least one beverage has been added (or a
        // beverage is added).
        m_buttonSend.setEnabled(false);
        m_buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmation();
            }
        });

        m_tDate = (TextView) findViewById(R.id.details_date);
        // Shows the moment the screen was created, formatted by Date.toString, not the time of
        // sending.
        Calendar c = Calendar.getInstance();
        m_tDate.setText(c.getTime().toString());

        m_tRoomTitle = (TextView) findViewById(R.id.details_title);
        m_tRoomTitle.setText(R.string.minibar_room);

        m_tPleaseSelRoomMsg = (TextView) findViewById(R.id.details_message);

        List<String> roomsList = new ArrayList<>();
        for (String room : NApplication.HOTEL_SETTINGS.getRoomList()) {
            roomsList.add(room);
        }
        // Sorting uses plain String order, so rooms "3", "20" and "101" are listed as "101", "20",
        // "3"; the placeholder is inserted afterwards so it always stays at index 0.
        Collections.sort(roomsList);
        roomsList.add(0, getString(R.string.minibar_no_room_selected));
        final ArrayAdapter<String> roomlistadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                roomsList);
        roomlistadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        rooms = (Spinner) findViewById(R.id.roomspinner);
        rooms.setAdapter(roomlistadapter);
        rooms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String epl = adapterView.getItemAtPosition(position).toString();
                // The placeholder is recognised by its text, so a room whose name equals that
                // string would be treated as no selection.
                if (epl.equals(getString(R.string.minibar_no_room_selected))) {
                    m_tRoomTitle.setText(R.string.minibar_room);
                    m_tPleaseSelRoomMsg.setVisibility(View.VISIBLE);
                    m_lBeverage.setVisibility(View.GONE);
                    m_lBeverageHeader.setVisibility(View.GONE);
                    m_sRoom = null;
                    m_buttonSend.setEnabled(false);
                } else {
                    // Choosing a room only enables sending if beverages were already added, so
                    // switching rooms keeps the current list of beverages.
                    m_buttonSend.setEnabled(!m_fillRequest.isEmpty());
                    m_tRoomTitle.setText(getString(R.string.minibar_room) + " " + epl);
                    m_tPleaseSelRoomMsg.setVisibility(View.GONE);
                    m_lBeverage.setVisibility(View.VISIBLE);
                    m_lBeverageHeader.setVisibility(View.VISIBLE);
                    m_sRoom = epl;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                m_tPleaseSelRoomMsg.setVisibility(View.VISIBLE);
                m_lBeverage.setVisibility(View.GONE);
                m_lBeverageHeader.setVisibility(View.GONE);
            }
        });

        m_addItem = (ImageView) findViewById(R.id.add_item);

        List<String> itemlist = new ArrayList<>();

        // Item names come in settings order, unsorted, behind a placeholder entry at index 0.
        itemlist.add(getString(R.string.minibar_no_beverage_selected));
        for(MSGRequestHotel.PairedValue item: NApplication.HOTEL_SETTINGS.getItemList()){
            itemlist.add(item.VALUE);
        }
        final ArrayAdapter<String> itemadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                itemlist);
        itemadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        items = (Spinner) findViewById(R.id.beveragespinner);
        items.setAdapter(itemadapter);
        items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String itemText = adapterView.getItemAtPosition(position).toString();
                // Selecting the placeholder hides the add button, which means a beverage can only
                // be added while a real item is chosen.
                if (itemText.equals(getString(R.string.minibar_no_beverage_selected))) {
                    m_addItem.setVisibility(View.GONE);
                    m_selectedItem = null;
                } else {
                    m_addItem.setVisibility(View.VISIBLE);
                    m_selectedItem = itemText;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                m_tPleaseSelRoomMsg.setVisibility(View.GONE);
            }
        });

        m_addItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The item id is looked up by display name, so two items sharing a name would
                // resolve to the same id.
                ItemQuantity item = new ItemQuantity(MinibarActivity.this, m_selectedItem, NApplication.HOTEL_SETTINGS.getItemIdByName(m_selectedItem));
                m_lBeverage.addView(item);
                m_fillRequest.add(item);
                m_buttonSend.setEnabled(true);

                @SuppressWarnings("unchecked")
                ArrayAdapter<String> currentAdapter = (ArrayAdapter<String>) items.getAdapter();
                // The added beverage is taken out of the spinner's list so it cannot be added
                // twice; ArrayAdapter.remove drops only the first matching entry.
                currentAdapter.remove(m_selectedItem);
                // Setting the adapter again makes the spinner redisplay the shortened list and run
                // its selection handling afresh.
                items.setAdapter(currentAdapter);
            }
        });

        m_StaffID = NApplication.getApplicationSharedPreferences().getString("mdHotelStaffId", "");

        List<String> staffList = Arrays.asList(NApplication.HOTEL_SETTINGS.getStaffNames());
        final ArrayAdapter<String> staffadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                staffList);
        staffadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staff = (Spinner) findViewById(R.id.staffspinner);

        staff.setAdapter(staffadapter);
        // The stored id is mapped to a list position by HOTEL_SETTINGS; this happens before the
        // listener is attached.
        staff.setSelection(NApplication.HOTEL_SETTINGS.getPosForStaffID(m_StaffID));
        staff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position is turned back into an id; a null id leaves both the field and the
                // stored preference unchanged.
                String selected = NApplication.HOTEL_SETTINGS.getIdAtPosition(position);
                if(selected!=null){
                    // The preference is written with commit() on a separate thread, so the
                    // blocking disk write does not run on the UI thread.
                    new Thread(){
                        @Override
                        public void run() {
                            m_StaffID = selected;
                            NApplication.getApplicationSharedPreferences().edit().putString("mdHotelStaffId", selected).commit();
                        }
                    }.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        m_buttonRefresh = (ImageButton) findViewById(R.id.btn_head_refresh);
        m_buttonRefresh.setVisibility(View.VISIBLE);
        m_buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks another component to reload hotel data; the answer comes back as
                // NV_HOTEL_DATA_RECEIVED to the receiver below.
                Utils.broadCastAction("NV_HOTEL_REFRESH_DATA");
                showWaitingforHotelDataDialog();
            }
        });
    }

    /**
     * Builds two parallel lists, where index n of "ids" belongs to index n of "quantity", and
     * broadcasts them together with the room and staff id. Every added beverage is included,
     * whatever its quantity.
     */
    private void sendFillRequest() {
        ArrayList<String> quantities = new ArrayList<>();
        ArrayList<String> items      = new ArrayList<>();

        for(ItemQuantity item: m_fillRequest){
            items.add(item.getItemID());
            quantities.add(Integer.toString(item.getQuantity()));
        }

        Intent i = new Intent("NV_HOTEL_MINIBAR_REQUEST");
        i.putStringArrayListExtra("quantity", quantities);
        i.putStringArrayListExtra("ids",      items);
        i.putExtra("room", m_sRoom);
        i.putExtra("staff", m_StaffID);
        sendBroadcast(i);
    }

    /**
     * Closes the screen directly; unsent beverages are not kept.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume; both must stay in these two callbacks or the
        // receiver is registered twice or unregistered while not registered.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending data-timeout callback from running after the activity is destroyed.
        m_TimeoutHandler.removeCallbacks(m_listTimeoutCallback);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter("NV_HOTEL_MINIBAR_RESPONSE");
        filter.addAction("NV_HOTEL_DATA_RECEIVED");
        registerReceiver(receiver, filter);
        super.onResume();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the response extras "hasError", "usrmsg" and, on error, "resend", all as
            // strings.
            if ("NV_HOTEL_MINIBAR_RESPONSE".equalsIgnoreCase(intent.getAction())) {
                Log.d("MINIBAR", "Minibar activity received response");
                String hasError = intent.getExtras().getString("hasError");
                if (hasError.equals("0")) {
                    Log.i("MCALL", "Request has been correctly sent");
                    // On success the activity restarts with its original intent, which clears the
                    // room, the added beverages and the spinners.
                    reload();
                }else{
                    String reEnter = intent.getExtras().getString("resend");
                    // With "resend" equal to "1" the same beverages, room and staff are sent again
                    // without asking; any other value only shows the message.
                    if(reEnter.equals("1")){
                        sendFillRequest();
                    }
                }
                // The server's message is shown for success and failure alike.
                Toast.makeText(context, intent.getExtras().getString("usrmsg"), Toast.LENGTH_LONG).show();
            } else if ("NV_HOTEL_DATA_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                // New hotel data rebuilds the spinners, then closes the waiting dialog and cancels
                // its timeout.
                refreshData();
                hideWaitingforHotelDataDialog();
            }
        }
    };

    /**
     * Restarts this screen by finishing it and starting a new copy from the same intent.
     */
    private void reload() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Builds the confirmation text from the room and the beverages, and only the OK button sends.
     * Example: room 101 with 2 Water and 0 Juice gives the heading, " 101:" and one line "2
     * Water", because zero quantities are left out of the text.
     */
    private void showConfirmation(){
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.dialog_send_request_4room));
        message.append(" ");
        message.append(m_sRoom);
        message.append(":");
        for(ItemQuantity item: m_fillRequest) {
            if (item.getQuantity() > 0) {
                message.append("\n");
                message.append(item.getQuantity());
                message.append(" ");
                message.append(item.getItemName());
            }
        }
        final ADialog aDialog = new ADialog(this);
        aDialog.setTitle(getString(R.string.dialog_send_confirmation_title));
        aDialog.setMessage(message);
        aDialog.setType(ADialog.Type.question);
        aDialog.setIcon(R.drawable.menu_minibar);
        aDialog.setButton(getResources().getString(R.string.dialog_btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                // Disables sending until the response arrives; a success response restarts the
                // activity anyway.
                m_buttonSend.setEnabled(false);
                sendFillRequest();
            }
        });
        aDialog.setButton2(getResources().getString(R.string.dialog_btn_cancle), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
            }
        });
        aDialog.show();
    }

    /**
     * Rebuilds the adapters of all three spinners from the current HOTEL_SETTINGS. Setting a new
     * room adapter resets the room choice, while the beverages already added stay in m_fillRequest
     * and on screen.
     */
    private void refreshData() {
        List<String> roomsList = new ArrayList<>();
        roomsList.add(getString(R.string.minibar_no_room_selected));
        for (String room : NApplication.HOTEL_SETTINGS.getRoomList()) {
            roomsList.add(room);
        }
        // Only the sublist after index 0 is sorted, so the placeholder stays first while the room
        // names get the same String ordering as in onCreate.
        Collections.sort(roomsList.subList(1, roomsList.size()));

        final ArrayAdapter<String> roomlistadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                roomsList);
        roomlistadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rooms.setAdapter(roomlistadapter);

        List<String> itemlist = new ArrayList<>();

        itemlist.add(getString(R.string.minibar_no_beverage_selected));
        for(MSGRequestHotel.PairedValue item: NApplication.HOTEL_SETTINGS.getItemList()){
            itemlist.add(item.VALUE);
        }
        // Removes beverages already added so they cannot be chosen twice after a refresh; items no
        // longer in the settings are unaffected.
        for(ItemQuantity item: m_fillRequest){
            itemlist.remove(item.getItemName());
        }
        final ArrayAdapter<String> itemadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                itemlist);
        itemadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        items.setAdapter(itemadapter);

        List<String> staffList = Arrays.asList(NApplication.HOTEL_SETTINGS.getStaffNames());
        final ArrayAdapter<String> staffadapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                staffList);
        staffadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staff.setAdapter(staffadapter);
        // The staff selection is restored from m_StaffID, which may have been changed since
        // onCreate.
        staff.setSelection(NApplication.HOTEL_SETTINGS.getPosForStaffID(m_StaffID));
    }


    /**
     * Created on the UI thread, so the timeout callback runs on the UI thread and may touch views
     * and show toasts.
     */
    private Handler m_TimeoutHandler = new Handler();
    /**
     * Fires only if no NV_HOTEL_DATA_RECEIVED arrived within the timeout set by
     * showWaitingforHotelDataDialog; it closes the dialog and tells the user.
     */
    private Runnable m_listTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            ch.newvoice.mobicall.log.Log.e("LIST", "Timeout while waiting for list download");
            hideWaitingforHotelDataDialog();
            Toast.makeText(MinibarActivity.this, R.string.list_waiting_timeout, Toast.LENGTH_LONG).show();
        }
    };

    private void hideWaitingforHotelDataDialog() {
        if (m_processDialog != null && m_processDialog.isShowing()) {
            m_processDialog.dismiss();
        }
        // Cancelling here stops the timeout toast from appearing after the data has already
        // arrived.
        m_TimeoutHandler.removeCallbacks(m_listTimeoutCallback);
    }


    /**
     * Starts the timeout first and then opens a progress dialog; hideWaitingforHotelDataDialog
     * undoes both.
     */
    private void showWaitingforHotelDataDialog() {
        int timeout = 20;
        try {
            // The timeout is stored in seconds as a string; "30" gives 30000 ms, while a
            // non-numeric value keeps the default of 20 seconds.
            timeout = Integer.parseInt(NApplication.getApplicationSharedPreferences().getString("uiListTimeout", "20"));
        } catch (NumberFormatException e) {
            e.printStackTrace(Log.out);
        }
        // Each call posts one more callback, and removeCallbacks clears all posted copies of this
        // runnable at once.
        m_TimeoutHandler.postDelayed(m_listTimeoutCallback, timeout * 1000);
        m_processDialog = new ADialog(this);
        m_processDialog.setTitle(getString(R.string.dialog_no_hotel_data));
        m_processDialog.setMessage(getString(R.string.dialog_hotel_data_request));
        m_processDialog.setType(ADialog.Type.process);
        m_processDialog.show();
    }
}
