/*
 * Shows the hotel minibar menu as a two-entry list dialog. The first entry opens MinibarActivity
 * once NApplication.HOTEL_SETTINGS is cached. The second entry leads to an overview built from
 * NApplication.MINIBAR_STATUS. When either value is missing, hotelSettingsLoaded or
 * minibarStatusLoaded asks the connection manager for it and returns false, and the caller shows a
 * waiting dialog through DialogHandler instead. From the overview the user reaches either a
 * product list or a room list, and picking a room opens a detail dialog with its per-product
 * bills.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MiniBarStatus;
import at.newvoice.mobicall.ui.MinibarActivity;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.handler.DialogHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;

import java.util.Currency;
import java.util.Locale;

public class MinibarMenuHandler extends MenuHandler
{
   /**
    * Labels and icons are paired by index for DialogListAdapter, and their order fixes the
    * positions handled in the click switch below.
    */
   private String m_subMenuMinibarItems[];
   private int m_subMenuMinibarIcons[];
   private ADialog m_menuMinibar;
   private DialogHandler m_dlgHandler;

   private String m_subMenuMinibarOverviewItems[];
   private int m_subMenuMinibarOverviewIcons[];
   private ADialog m_menuMinibarOverview;

   private String m_subMenuMinibarRoomListItems[];
   private int m_subMenuMinibarRoomListIcons[];
   private ADialog m_menuMinibarRoomList;

   public MinibarMenuHandler(Context context, DialogInterface.OnCancelListener oCL, NavigationInterface nhi, DialogHandler dlgHandler)
   {
      super(context, oCL, nhi);

      m_dlgHandler = dlgHandler;

      // Position 0 is the fill request and position 1 the overview, matching the cases in
      // onItemClick.
      m_subMenuMinibarItems = new String[] { getString(R.string.records_menu_minibar_fill_request), getString(R.string.records_menu_minibar_overview) };

      m_subMenuMinibarIcons = new int[] { at.newvoice.mobicall.R.drawable.menu_minibar, at.newvoice.mobicall.R.drawable.menu_minibar };

      m_menuMinibar = new ADialog(mContext, true, m_BackPress);
      m_menuMinibar.setType(ADialog.Type.list);
      m_menuMinibar.setTitle(getString(R.string.records_menu_hotel_minibar));
      m_menuMinibar.setMessage("");
      m_menuMinibar.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
      m_menuMinibar.setAdapter(new DialogListAdapter(mContext, m_subMenuMinibarItems, m_subMenuMinibarIcons));
      m_menuMinibar.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Both branches first need m_mobiService to be non-null and connected, because the
            // loaded checks dereference it without their own null test.
            switch (position)
            {
               case 0:
                  // open minibar page
                  if(m_mobiService != null && m_mobiService.isConnectedToAnyServer())
                  {
                     if(hotelSettingsLoaded())
                     {
                        Intent minibar = new Intent(mContext, MinibarActivity.class);
                        mContext.startActivity(minibar);
                     }
                     else
                     {
                        //dialog and request
                        m_dlgHandler.showWaitingHotelDataDialog();
                     }
                  }
                  else
                     Toast.makeText(mContext,  R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_LONG).show();

                  // The menu stack is cleared whether the activity opened, the waiting dialog
                  // appeared or the toast was shown.
                  clearMenuStack();
                  break;
               case 1:
                  if(m_mobiService != null && m_mobiService.isConnectedToAnyServer())
                  {
                     // Because the cached status is cleared here, minibarStatusLoaded finds it
                     // null, sends a fresh request and returns false. So this branch shows the
                     // waiting dialog unless another thread set the status in between.
                     NApplication.MINIBAR_STATUS = null;

                     if(minibarStatusLoaded())
                        showMiniBarOverview();
                     else
                        m_dlgHandler.showWaitingDialog(R.string.dialog_wait_minibar_status_title, R.string.dialog_wait_minibar_status);
                  }
                  else
                  {
                     Toast.makeText(mContext,  R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_LONG).show();
                     // Unlike case 0, the stack is cleared here only when there is no connection,
                     // so the waiting dialog keeps the menu history.
                     clearMenuStack();
                  }
                  break;
            }

            // Runs after either case, including after the clearMenuStack call in case 0, and then
            // the list dialog is dismissed.
            addMenu(DrawerMenu.eMenuTypes.minibar);
            m_menuMinibar.dismiss();
         }
      });
   }

   public void showMinibarMenu()
   {
      m_menuMinibar.show();
   }

   /**
    * Has a side effect: every call made while the status is null sends another status request.
    * Callers must have checked that m_mobiService is non-null.
    */
   public boolean minibarStatusLoaded()
   {
      if (NApplication.MINIBAR_STATUS == null)
      {
         m_mobiService.getConnectionManager().requestMinibarStatus();
         return false;
      }
      else
         return true;
   }

   /**
    * Works like minibarStatusLoaded but for hotel settings, sending requestHotelSettings each time
    * it finds null.
    */
   public boolean hotelSettingsLoaded()
   {
      if (NApplication.HOTEL_SETTINGS == null)
      {
         m_mobiService.getConnectionManager().requestHotelSettings();
         return false;
      }
      else
         return true;
   }

   /**
    * Precondition: NApplication.MINIBAR_STATUS must be non-null, since it is read with no check. A
    * new overview dialog is built on every call.
    */
   public void showMiniBarOverview()
   {
      if (NApplication.MINIBAR_STATUS.MinibarRoomSize() != 0)
      {
         m_subMenuMinibarOverviewItems = new String[] { getString(R.string.minibar_overview_products), getString(R.string.minibar_overview_rooms) };
         m_subMenuMinibarOverviewIcons = new int[] { at.newvoice.mobicall.R.drawable.menu_minibar, at.newvoice.mobicall.R.drawable.menu_minibar };

         m_menuMinibarOverview = new ADialog(mContext, true, m_BackPress);
         m_menuMinibarOverview.setType(ADialog.Type.list);
         m_menuMinibarOverview.setTitle(getString(R.string.records_menu_hotel_minibar));
         m_menuMinibarOverview.setMessage("");
         m_menuMinibarOverview.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
         m_menuMinibarOverview.setAdapter(new DialogListAdapter(mContext, m_subMenuMinibarOverviewItems, m_subMenuMinibarOverviewIcons));
         // Refresh asks for new status, closes the overview and shows the waiting dialog. The
         // overview is only rebuilt when showMiniBarOverview is called again.
         m_menuMinibarOverview.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, view -> {
            m_mobiService.getConnectionManager().requestMinibarStatus();
            m_menuMinibarOverview.dismiss();
            m_dlgHandler.showWaitingDialog(R.string.dialog_wait_minibar_status_title, R.string.dialog_wait_minibar_status);
         });
         m_menuMinibarOverview.setOnItemClickListener((parent, view, position, id) -> {
            switch (position)
            {
               case 0:
                  // The product list opens on top of the overview, which stays open, so no menu
                  // entry is added.
                  showMinibarProductListDialog();

                  break;
               case 1:
                  // The room list replaces the overview, which is hidden and dismissed, and the
                  // overview type is recorded so it can be navigated back to.
                  showMinibarRoomList();
                  m_menuMinibarOverview.hide();
                  m_menuMinibarOverview.dismiss();

                  addMenu(DrawerMenu.eMenuTypes.minibar_overview);
                  break;
            }
         });

         m_menuMinibarOverview.show();
      }
      else
      {
         // With zero rooms the main minibar menu is shown again, and popMenuStack undoes the entry
         // added when the overview was chosen.
         Toast.makeText(mContext, R.string.no_minibar_products, Toast.LENGTH_LONG).show();

         showMinibarMenu();
         popMenuStack();
      }

   }

   private void showMinibarRoomList()
   {
      // Both arrays are sized to the room count, and each label is the room string plus the room
      // number at the same index.
      m_subMenuMinibarRoomListItems = new String[NApplication.MINIBAR_STATUS.MinibarRoomSize()];
      m_subMenuMinibarRoomListIcons = new int[NApplication.MINIBAR_STATUS.MinibarRoomSize()];

      for (int i = 0; i < NApplication.MINIBAR_STATUS.MinibarRoomSize(); i++)
      {
         m_subMenuMinibarRoomListItems[i] = getString(R.string.minibar_room) + " " + NApplication.MINIBAR_STATUS.getRoomNumer(i);
         m_subMenuMinibarRoomListIcons[i] = at.newvoice.mobicall.R.drawable.menu_minibar;
      }

      m_menuMinibarRoomList = new ADialog(mContext, true, m_BackPress);
      m_menuMinibarRoomList.setType(ADialog.Type.list);
      m_menuMinibarRoomList.setTitle(getString(R.string.records_menu_hotel_minibar));
      m_menuMinibarRoomList.setMessage("");
      m_menuMinibarRoomList.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
      m_menuMinibarRoomList.setAdapter(new DialogListAdapter(mContext, m_subMenuMinibarRoomListItems, m_subMenuMinibarRoomListIcons));
      m_menuMinibarRoomList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The click position indexes getRoom directly, which works because labels were built
            // in the same index order through getRoomNumer.
            showMinibarDetail(NApplication.MINIBAR_STATUS.getRoom(position));
         }
      });

      m_menuMinibarRoomList.show();
   }

   private void showMinibarDetail(MiniBarStatus.Room room)
   {
      // The symbol comes from the default locale's currency. Currency.getInstance throws
      // IllegalArgumentException for a locale without a supported country, and then the symbol
      // stays empty.
      String currency = "";
      try
      {
         Currency curr = Currency.getInstance(Locale.getDefault());

         currency = curr.getSymbol();
      }
      catch(IllegalArgumentException iae) {}

      StringBuilder s = new StringBuilder();

      // One line per product: amount, name and bill, then the symbol. For example, amount 2,
      // "Water" and bill 6 with "$" give "2 Water: 6 $".
      for (MiniBarStatus.Room.RoomProduct rp : room.roomProductList)
         s.append(rp.amount).append(" ").append(rp.productName).append(": ").append(rp.bill).append(" ").append(currency).append("\n");

      // A footer after a blank line shows the total item count and total bill.
      s.append("\n").append(room.totalAmount).append(" ").append(getString(R.string.minibar_items)).append(": ").append(room.totalBill).append(" ").append(currency);

      ADialog dlgDetail = new ADialog(mContext);
      dlgDetail.setTitle(getString(R.string.minibar_room) + " " + room.Number);
      dlgDetail.setMessage(s);
      dlgDetail.setType(ADialog.Type.question);
      dlgDetail.setIcon(at.newvoice.mobicall.R.drawable.menu_minibar);
      dlgDetail.setButton(getString(R.string.dialog_btn_ok), new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlgDetail.dismiss();
         }
      });
      dlgDetail.show();
   }

   private void showMinibarProductListDialog()
   {
      StringBuilder aMessage = new StringBuilder();
      // One line per product as quantity and name, for example "3 Cola".
      for (MiniBarStatus.Product product: NApplication.MINIBAR_STATUS.getProducts())
         aMessage.append(product.Quantity).append(" ").append(product.Name).append("\n");

      ADialog dlgCurrentBill = new ADialog(mContext);
      dlgCurrentBill.setTitle(getString(R.string.minibar_overview_products));
      dlgCurrentBill.setMessage(aMessage);
      dlgCurrentBill.setType(ADialog.Type.question);
      dlgCurrentBill.setIcon(at.newvoice.mobicall.R.drawable.menu_minibar);
      dlgCurrentBill.setButton(getString(R.string.dialog_btn_ok), new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlgCurrentBill.dismiss();
         }
      });
      dlgCurrentBill.show();
   }
}
