/*
 * Offers a two-entry hotel menu (minibar and room status). Its dialog is built once in the
 * constructor and reopened by showHotelMenu. The "useHotelApplications" preference, read at
 * construction, decides whether the menu opens at all or only shows a disabled toast. A tap
 * forwards to the injected minibar handler or room-status handler only while the service reports a
 * server connection, and then passes the hotel menu type to addMenu. Without a connection, the tap
 * shows a connection error toast instead. The dialog is dismissed after every tap.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.handler.RoomStatusDialogHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;

public class HotelMenuHandler extends MenuHandler {

    private ADialog m_menuHotel;
    private String m_subMenuHotelItems[];
    private int m_subMenuHotelIcons[];
    private MinibarMenuHandler m_MenuMinibar;
    private RoomStatusDialogHandler m_rstdlgHandler;
    private boolean m_bHotelEnabled = false;

    public HotelMenuHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface navigation, MinibarMenuHandler minibarHandler, RoomStatusDialogHandler rstdlgHandler) {
        super(context, backPress, navigation);
        m_MenuMinibar = minibarHandler;
        m_rstdlgHandler = rstdlgHandler;
        // Read once per instance. Changing the preference later has no effect on this handler
        // until a new one is constructed.
        m_bHotelEnabled = m_sharedPreferences.getBoolean("useHotelApplications", false);

        // Entry order is the contract with the switch in the click handler: position 0 is the
        // minibar and position 1 is room status. The icon array below is matched by the same
        // index.
        m_subMenuHotelItems = new String[]{
                getString(R.string.records_menu_hotel_minibar),
                getString(R.string.records_menu_hotel_room_status)
        };
        m_subMenuHotelIcons = new int[]{
                at.newvoice.mobicall.R.drawable.menu_minibar,
                at.newvoice.mobicall.R.drawable.hotel
        };

        m_menuHotel = new ADialog(mContext, true, m_BackPress);
        m_menuHotel.setType(ADialog.Type.list);
        m_menuHotel.setTitle(getString(R.string.records_menu_hotel));
        m_menuHotel.setMessage("");
        m_menuHotel.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);

        DialogListAdapter dla_Hotel = new DialogListAdapter(mContext, m_subMenuHotelItems, m_subMenuHotelIcons);
        m_menuHotel.setAdapter(dla_Hotel);
        m_menuHotel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                switch (arg2) {
                    case 0:
                        // Minibar
                        if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                            m_MenuMinibar.showMinibarMenu();
                            // Registers the hotel menu through the inherited addMenu only after
                            // the minibar menu has actually been shown.
                            addMenu(DrawerMenu.eMenuTypes.hotel);
                        } else {
                            Toast.makeText(mContext, R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 1:
                        // Room Status
                        if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                            m_rstdlgHandler.requestRoomStatus();
                            addMenu(DrawerMenu.eMenuTypes.hotel);
                        } else {
                            Toast.makeText(mContext, R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_LONG).show();
                            // In this branch a failed connection also clears the menu stack, which
                            // the minibar branch does not do.
                            clearMenuStack();
                        }
                        break;
                }
                // Runs after the switch for any position, including one outside 0 and 1, so the
                // hotel dialog closes whichever branch ran.
                m_menuHotel.dismiss();
            }
        });
    }

    public void showHotelMenu() {

        // Uses the flag captured in the constructor. When it is false, the dialog is never shown
        // and only the disabled toast appears.
        if (!m_bHotelEnabled) {
            Toast.makeText(mContext, R.string.hotel_applications_disabled, Toast.LENGTH_LONG).show();
            return;
        }

        m_menuHotel.show();
    }

}
