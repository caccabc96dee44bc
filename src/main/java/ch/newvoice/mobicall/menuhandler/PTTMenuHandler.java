/*
 * Shows a push-to-talk list dialog with two entries: start, which calls startPTT, and settings,
 * which calls the inherited showContactList. startPTT clears the menu stack, then starts a PTT
 * session on the SIPService singleton using the URI stored under the "SIPpttURI" preference. It
 * shows a toast instead when SIP is unavailable or no URI is configured.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.sip.SIPService;

public class PTTMenuHandler extends MenuHandler
{
   private String m_subMenuPTTItems[];
   private int m_subMenuPTTIcons[];
   private ADialog m_menuPTT;
   /**
    * Captured once in the constructor. If getInstance returned null then, startPTT reports that no
    * SIP is available for the life of this handler.
    */
   private SIPService m_SIPclient;

   public PTTMenuHandler(Context context, DialogInterface.OnCancelListener oCl, NavigationInterface ni)
   {
      super(context, oCl, ni);

      m_SIPclient = SIPService.getInstance();

      m_subMenuPTTItems = new String[] { mContext.getString(R.string.ptt_menu_start), mContext.getString(R.string.ptt_menu_settings) };
      m_subMenuPTTIcons = new int[] { at.newvoice.mobicall.R.drawable.ptt, at.newvoice.mobicall.R.drawable.menu_setting };

      m_menuPTT = new ADialog(mContext, true, m_BackPress);
      m_menuPTT.setType(ADialog.Type.list);
      m_menuPTT.setTitle(mContext.getString(R.string.records_menu_ptt));
      m_menuPTT.setMessage("");
      m_menuPTT.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);
      m_menuPTT.setAdapter(new DialogListAdapter(mContext, m_subMenuPTTItems, m_subMenuPTTIcons));
      m_menuPTT.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The PTT menu type is added before either action runs, and the dialog is hidden and
            // dismissed afterwards.
            addMenu(DrawerMenu.eMenuTypes.ptt);

            switch (position)
            {
               case 0:
                  startPTT();
                  break;
               case 1:
                  showContactList();
                  break;
            }

            m_menuPTT.hide();
            m_menuPTT.dismiss();
         }
      });
   }

   public void startPTT()
   {
      // The stack is cleared before any checks, so it is emptied even when the start fails with a
      // toast.
      clearMenuStack();

      if(m_SIPclient != null && m_SIPclient.isSIPAvailable())
      {
         SharedPreferences appPref = NApplication.getApplicationSharedPreferences();
         // The default is empty, so a missing key and an empty value both lead to the
         // configure-settings toast.
         String sipPTTUri = appPref.getString("SIPpttURI", "");

         if(!sipPTTUri.isEmpty())
         {
            // SIPService.startPTT takes an array, and here it always holds the single configured
            // URI.
            String b[] = {sipPTTUri};
            m_SIPclient.startPTT(b);
         }
         else
         {
            Toast.makeText(NApplication.CONTEXT, mContext.getString(R.string.must_configure_ptt_settings), Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(NApplication.CONTEXT, mContext.getString(R.string.no_sip_available), Toast.LENGTH_LONG).show();
      }
   }

   public void showPTTMenu()
   {
      m_menuPTT.show();
   }
}
