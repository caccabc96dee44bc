/*
 * Shows a presence dialog with a spinner of status types and a list of person statuses, both read
 * from the application's presence owner. Picking a spinner entry sends that type's number to the
 * server unless it already equals the current status. The spinner is set to the current status
 * after the dialog is shown and again on each onPresenceStatusChanged callback. When there are no
 * status types, the dialog is dismissed and ConnectionMenuHandler's status menu is shown instead.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.PresenceDialogAdapter;
import at.newvoice.mobicall.data.presence.PresenceOwner;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.model.PresencePersonStatusModel;
import at.newvoice.mobicall.model.PresenceStatusTypeModel;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class PresenceMenuHandler extends MenuHandler implements PresenceOwner.IPresenceChangedListener
{
   /**
    * Fallback status menu, used only when the presence owner offers no status types. It is built
    * with a null cancel listener.
    */
   private final ConnectionMenuHandler mOldAvailabilityMenuHandler;
   private ArrayList<PresenceStatusTypeModel> mPresenceStatusTypes = null;
   private PresenceDialogAdapter mPresenceDialogAdapter = null;
   private ADialog mDialogPresence;

   public PresenceMenuHandler(Context context, DialogInterface.OnCancelListener oCL, NavigationInterface nhi)
   {
      super(context, oCL, nhi);

      // Registration happens in the constructor, so change callbacks can arrive before any dialog
      // exists. updateSpinnerStatus handles that case with its null check.
      NApplication.CONTEXT.getPresenceOwner().addListener(this);

      mOldAvailabilityMenuHandler = new ConnectionMenuHandler(context, null, nhi);
   }

   public void showPresenceDialog()
   {
      if (m_mobiService != null && m_mobiService.isConnectedToAnyServer())
      {
         ArrayList<PresencePersonStatusModel> itemsBottom = mApplication.getPresenceOwner().getPresencePersonStatuses();

         mPresenceStatusTypes = mApplication.getPresenceOwner().getPresenceStatusTypes();
         // Spinner labels share indexes with mPresenceStatusTypes, so a spinner position maps
         // straight to a status type.
         String[] itemsSpinner = new String[mPresenceStatusTypes.size()];
         for(int i = 0; i < mPresenceStatusTypes.size(); i++)
            itemsSpinner[i] = mPresenceStatusTypes.get(i).getIdentifier();

         mDialogPresence = new ADialog(mContext, true, null);
         mDialogPresence.setType(ADialog.Type.spinner);
         mDialogPresence.setTitle(R.string.menu_presence);
         mDialogPresence.setMessage("");
         mDialogPresence.setIcon(at.newvoice.mobicall.R.drawable.presence_n);

         mPresenceDialogAdapter = new PresenceDialogAdapter(mContext, itemsBottom, mPresenceStatusTypes);
         mDialogPresence.setAdapter(mPresenceDialogAdapter);
         mPresenceDialogAdapter.notifyDataSetChanged();
         mDialogPresence.setSpinnerAdapter(new ArrayAdapter<>(mContext, io.flic.lib.R.layout.support_simple_spinner_dropdown_item, Arrays.asList(itemsSpinner)));
         mDialogPresence.setOnItemSelectedSpinnerListener(new AdapterView.OnItemSelectedListener()
         {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
               // Android spinners also report programmatic selections such as the one made by
               // updateSpinnerStatus. This check keeps the current status from being sent back to
               // the server.
               if (!isSelectedStatusSameWithSharedPrefStatus(position))
               {
                  if (m_mobiService != null && m_mobiService.isConnectedToAnyServer())
                  {
                     m_mobiService.sendMyStatus(mPresenceStatusTypes.get(position).getNumber());
                  }
               }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}

         });

         // The current person's name is the spinner message, falling back to the "ebClientID"
         // preference when the name is empty.
         if(Utils.getCurrentPersonName().isEmpty())
            mDialogPresence.setSpinnerMessage(m_sharedPreferences.getString("ebClientID", ""));
         else
            mDialogPresence.setSpinnerMessage(Utils.getCurrentPersonName());

         mDialogPresence.show();
         // Run after show so the spinner exists when its selection is set to the current status.
         updateSpinnerStatus();

         // With no status types the dialog is shown and then immediately dismissed, and the older
         // availability menu takes over.
         if(itemsSpinner.length < 1)
         {
            mDialogPresence.dismiss();
            mOldAvailabilityMenuHandler.showMenuStatus(null);
         }
      }
      else
      {
         Toast.makeText(mContext, R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_LONG).show();
      }

   }

   private void updateSpinnerStatus()
   {
      if (mDialogPresence != null)
      {
         mDialogPresence.setSpinnerSelectedPosition(applyCurrentStatusToSpinner());
      }
   }

   /**
    * Returns false when the current status is -1, when the types are not loaded or when the
    * position is out of range, so the selection is sent. For example, with type numbers 1, 4 and 7
    * and a current status of 4, position 1 returns true and nothing is sent.
    */
   private boolean isSelectedStatusSameWithSharedPrefStatus(int position)
   {
      int status = NApplication.CONTEXT.getPresenceOwner().getCurrentStatus();
      if(status != -1 && mPresenceStatusTypes != null && mPresenceStatusTypes.size() > position)
      {
         return (mPresenceStatusTypes.get(position).getNumber() == status);
      }
      else
         return false;
   }

   /**
    * Finds the first type whose number equals the current status. With type numbers 1, 4 and 7 and
    * a status of 7 it returns 2. An unknown or unmatched status selects position 0.
    */
   private int applyCurrentStatusToSpinner()
   {
      int status = NApplication.CONTEXT.getPresenceOwner().getCurrentStatus();
      if(status != -1 && mPresenceStatusTypes != null)
      {
         for(int i = 0; i < mPresenceStatusTypes.size(); i++)
            if(mPresenceStatusTypes.get(i).getNumber() == status)
               return i;
      }

      return 0;
   }

   /**
    * Redraws the person-status rows of the last built adapter, and does nothing before the first
    * dialog.
    */
   public void notifyDataSetChangedForPresences()
   {
      if(mPresenceDialogAdapter != null)
         mPresenceDialogAdapter.notifyDataSetChanged();
   }

   @Override
   public void onPresenceStatusChanged()
   {
      updateSpinnerStatus();
   }
}
