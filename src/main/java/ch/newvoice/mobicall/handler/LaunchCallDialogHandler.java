/*
 * Shows the launch-call dialog and places the chosen call by one of three routes: a SIP call
 * through the SIPService singleton, a phone-dialer intent prefixed with a stored calling-card
 * number, or a call request sent over HTTP to the alert server. The dialog's OK button hands the
 * number straight to launchCall. Its contacts button instead pushes launchcall on the menu stack
 * and opens a two-item contact source list. The calling-card choice travels from the dialog to
 * launchCall in m_bUseCallingCard, which launchCall clears after every call attempt.
 */
package ch.newvoice.mobicall.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.LaunchCallDialog;
import at.newvoice.mobicall.net.HttpCalls;
import at.newvoice.mobicall.records.MSGSendCall;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.camera.CameraHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.menuhandler.DrawerMenu;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.Utils;

public class LaunchCallDialogHandler extends DialogHandler {
    /**
     * Set from the dialog's calling-card choice on OK or on the contacts button, read by
     * launchCall to pick the dialer route, and reset to false at the end of launchCall.
     */
    private boolean m_bUseCallingCard = false;
    private final SIPService m_SIPclient = SIPService.getInstance();

    private final CameraHandler m_CamHandler;

    private final boolean m_bSipEnabled;
    private final RequestHandler m_requestHandler;
    private final String m_alertServerAddress;
    private final String m_serverPort;
    private final String m_clientID;

    /**
     * The context must be a RecordsActivity because the camera handler is taken from it by cast;
     * any other context throws ClassCastException here. Server address, port and client ID are
     * only used to build the alert-server call request.
     */
    public LaunchCallDialogHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface naviIface,
                                   boolean sipEnabled, RequestHandler requestHandler, String alertServerAddress, String serverPort, String clientID) {
        super(context, backPress, naviIface);
        m_CamHandler = ((RecordsActivity) context).getCamHandler();
        m_bSipEnabled = sipEnabled;
        m_requestHandler = requestHandler;
        m_alertServerAddress = alertServerAddress;
        m_serverPort = serverPort;
        m_clientID = clientID;
    }

    public void showDialogLaunchCall() {
        // Opening the dialog empties the navigation menu stack, so the contacts path later starts
        // with launchcall as the only entry.
        clearMenuStack();

        final LaunchCallDialog dialog = new LaunchCallDialog(m_context);
        if(m_bSipEnabled)
            dialog.setIcon(R.drawable.web_small);
        else
            dialog.setIcon(R.drawable.call_small);

        dialog.setFrontCameraAvailable(m_CamHandler.frontCamAvailable());
        dialog.enableVoIPToggle(m_bSipEnabled);

        dialog.setTitle(getString(at.newvoice.mobilib.R.string.dialog_choose_call));
        dialog.setButton(getString(at.newvoice.mobilib.R.string.dialog_choose_call_ok), view -> {
                    // A call starts only when the service exists, is connected to at least one
                    // server and no process dialog is showing; otherwise, including when a process
                    // dialog is open, the connection error toast appears and the dialog stays
                    // open.
                    if (m_RecordsActivityInterface.getMobiService() != null && m_RecordsActivityInterface.getMobiService().isConnectedToAnyServer() && !processDialogIsShowing()) {
                        String number = dialog.getNumber();

                        if (number.equalsIgnoreCase("")) {
                            Toast.makeText(m_context, at.newvoice.mobilib.R.string.please_enter_number, Toast.LENGTH_LONG).show();
                        }
                        else {
                            dialog.dismiss();
                            // The calling-card and video choices are stored before launchCall so
                            // it can read them, while the VoIP choice is passed as an argument.
                            m_bUseCallingCard = dialog.useCallingCard();
                            m_CamHandler.setUseVideo(dialog.useVideo());
                            launchCall(dialog.getNumber(), dialog.getDialVoIP());
                        }
                    }
                    else {
                        Toast.makeText(m_context, getString(at.newvoice.mobilib.R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
                    }
                }
        );
        dialog.setButton2(getString(at.newvoice.mobilib.R.string.dialog_choose_call_abort),
                view -> dialog.dismiss()
        );
        dialog.setContactsListener(view -> {
            // The VoIP choice goes to the activity and the calling-card flag is kept, because the
            // call is launched later, after a contact is picked, not here.
            m_RecordsActivityInterface.onSIPUsageChanged(dialog.getDialVoIP());
            m_bUseCallingCard = dialog.useCallingCard();
            dialog.dismiss();

            addMenu(DrawerMenu.eMenuTypes.launchcall);
            showMenuContactSelection();
        });
        dialog.show();
    }

    public void launchCall(String number, final boolean dialVoIP)
    {
        // Video capture is started for the number before the dialing branch, so it runs whichever
        // route below is taken.
        if (m_CamHandler.UseVideo()) {
            m_CamHandler.startCameraThread(number, null);
        }

        // VoIP is used only when the caller asked for it and SIP is enabled; otherwise the
        // calling-card flag decides, and the alert server is the fallback. Dialing one's own SIP
        // extension is refused with a toast.
        if(dialVoIP && m_bSipEnabled) {
            if(m_SIPclient.isSIPAvailable() && m_SIPclient.isRegistered()) {
                if(m_SIPclient.getExtension().equalsIgnoreCase(number)) {
                    Toast.makeText(m_context, at.newvoice.mobilib.R.string.no_call_yourself, Toast.LENGTH_LONG).show();
                } else {
                    m_SIPclient.dialNumber(number);
                }
            }
            else {
                Toast.makeText(m_context, at.newvoice.mobilib.R.string.no_sip_available, Toast.LENGTH_LONG).show();
            }
        }
        else if(m_bUseCallingCard)
        {
            SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
            // Builds tel:<card number>,<digits> so the digits follow the card account after a
            // pause. For 0791234 the regex puts a comma after each digit followed only by digits
            // up to the end, giving 0,7,9,1,2,3,4; a non-digit such as a space stops the
            // lookahead, so only the trailing run of digits gets commas.
            String longNumber = "tel:" + prefs.getString("ccCallingCardNumber", "") + ',';
            // Add comma as seperator for every digit to be able to dial all numbers after the calling card account
            longNumber += number.replaceAll("(\\d)(?=(\\d{1})+$)", "$1,");

            // ACTION_DIAL only opens the dialer with the number filled in; if no activity handles
            // the intent, nothing starts and no message is shown.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(longNumber));

            if(Utils.doesThisActivityExist(m_context, callIntent))
                m_context.startActivity(callIntent);
        }
        else
        {
            // Send the call request to the alert server
            MSGSendCall msgSendCall = new MSGSendCall(m_clientID, number, m_alertServerAddress, m_serverPort);
            // The request is given m_requestHandler, whose handleMessage reacts to the call-launch
            // codes 104 and 105 with a toast.
            HttpCalls.sendCall(msgSendCall, m_requestHandler);
        }

        // Cleared on every branch so the flag never carries over into the next call.
        m_bUseCallingCard = false; // Reset in case it was true
    }

    public void showMenuContactSelection() {
        // List selection
        String[] arrayLaunchCallMenu = {
                getString(at.newvoice.mobilib.R.string.menu_contacts_internal),
                getString(at.newvoice.mobilib.R.string.menu_contacts_phone)
        };
        final ADialog dialog = new ADialog(m_context, true, m_BackPress);
        dialog.setType(ADialog.Type.list);
        dialog.setMessage("");
        dialog.setIcon(R.drawable.user_online);
        dialog.setAdapter(new DialogListAdapter(m_context, arrayLaunchCallMenu,
                new int[]{R.drawable.agenda, R.drawable.phone_green_small}));
        // Position 0 pushes contactselection on top of launchcall and opens the internal contact
        // list; position 1 only clears the menu stack. Both close the list dialog afterwards.
        dialog.setOnItemClickListener((parent, v, position, id) -> {
            switch(position) {
                case 0: // Internal contacts
                    addMenu(DrawerMenu.eMenuTypes.contactselection);
                    showContactList();
                    break;
                case 1: // Phone contacts
                    clearMenuStack();
                    break;
            }
            dialog.hide();
            dialog.dismiss();
        });
        dialog.show();
    }
}
